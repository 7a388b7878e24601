package se.bratato.action;

import se.bratato.api.models.response.GetAd;

/**
 * Ad detail target: the ad the link points at, already fetched.
 */
public class AdDetailAction implements Action {

    private final GetAd ad;

    AdDetailAction(final GetAd ad) {
        this.ad = ad;
    }

    public GetAd getAd() {
        return ad;
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.AD_DETAIL_VIEW;
    }

}
