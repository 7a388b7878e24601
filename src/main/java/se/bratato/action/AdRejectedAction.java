package se.bratato.action;

import se.bratato.api.models.response.SimpleAd;

/**
 * Rejected ad target: the user's ad that was rejected.
 */
public class AdRejectedAction implements Action {

    private final SimpleAd ad;

    AdRejectedAction(final SimpleAd ad) {
        this.ad = ad;
    }

    public SimpleAd getAd() {
        return ad;
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.AD_REJECTED;
    }

}
