/*
 * Action that signals the market-app update link; it has no fields or parameters.
 */
package se.bratato.action;

/**
 * Update market app target.
 */
public class UpdateMarketAppTarget implements Action {

    UpdateMarketAppTarget() {
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.UPDATE_MARKET_APP;
    }

}
