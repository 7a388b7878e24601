/*
 * Response wrapper that holds one ad form, read through its getter.
 */
package se.bratato.api.models.response;

public class PostAdForm {

    private AdForm adForm;

    public AdForm getAdForm() {
        return adForm;
    }
}
