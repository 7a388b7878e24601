package se.bratato.action;

import se.bratato.api.models.response.SimpleAd;

/**
 * Delete ad target: the user's ad to delete.
 */
public class DeleteAdAction implements Action {

    private final SimpleAd ad;

    DeleteAdAction(final SimpleAd ad) {
        this.ad = ad;
    }

    public SimpleAd getAd() {
        return ad;
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.DELETE_AD;
    }

}
