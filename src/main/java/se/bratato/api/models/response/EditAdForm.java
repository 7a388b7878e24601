/*
 * Pairs an ad with its edit form; getAdForm returns the editAdForm field.
 */
package se.bratato.api.models.response;

public class EditAdForm {

    private SimpleAd ad;
    private AdForm editAdForm;

    public AdForm getAdForm() {
        return editAdForm;
    }

    public SimpleAd getAd() {
        return ad;
    }
}
