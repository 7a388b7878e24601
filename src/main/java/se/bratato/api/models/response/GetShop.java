/*
 * Response wrapper holding one full shop, read through its getter.
 */
package se.bratato.api.models.response;

public class GetShop {

    private Shop shop;

    public Shop getShop() {
        return shop;
    }
}
