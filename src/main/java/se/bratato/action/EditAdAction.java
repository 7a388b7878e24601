package se.bratato.action;

import se.bratato.api.models.response.SimpleAd;

/**
 * Edit ad target: the user's ad to edit.
 */
public class EditAdAction implements Action {

    private final SimpleAd ad;

    EditAdAction(final SimpleAd ad) {
        this.ad = ad;
    }

    public SimpleAd getAd() {
        return ad;
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.EDIT_AD;
    }

}
