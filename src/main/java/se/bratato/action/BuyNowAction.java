package se.bratato.action;

/**
 * Buy now target.
 */
public class BuyNowAction implements Action {

    BuyNowAction() {
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.BUY_NOW;
    }

}
