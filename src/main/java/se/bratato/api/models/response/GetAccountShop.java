/*
 * Wraps one SimpleShop; equality and hash code depend only on that shop, with two null shops
 * counting as equal and hashing to 0.
 */
package se.bratato.api.models.response;

public class GetAccountShop {

    SimpleShop shop;

    public SimpleShop getShop() {
        return shop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof GetAccountShop)) { return false; }

        GetAccountShop that = (GetAccountShop)o;

        return shop != null ? shop.equals(that.shop) : that.shop == null;
    }

    @Override
    public int hashCode() {
        return shop != null ? shop.hashCode() : 0;
    }
}
