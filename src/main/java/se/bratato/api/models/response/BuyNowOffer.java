/*
 * Wraps a buy-now offer and exposes only its id and price. The Offer object itself stays private,
 * and equality and hashing pass straight through to it.
 */
package se.bratato.api.models.response;

public class BuyNowOffer {

    private Offer offer;

    /**
     * Null-safe: returns null when there is no offer instead of throwing.
     */
    public String getOfferId() {
        return offer == null ?  null : offer.getId();
    }

    /**
     * Same null guard. A present offer may still have a null price, so callers unboxing it to int
     * must check first.
     */
    public Integer getAdPrice() {
        return offer == null ? null : offer.getPrice();
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof BuyNowOffer)) {
            result = false;
        } else {
            final BuyNowOffer that = (BuyNowOffer)o;
            if (offer != null ? !offer.equals(that.offer) : that.offer != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return offer != null ? offer.hashCode() : 0;
    }

    /**
     * Private static nested class, so only BuyNowOffer can name it; its fields are read through
     * the getters below.
     */
    private static class Offer {

        private String id;
        private Integer price;

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                // getClass is compared rather than instanceof, so only an object of exactly the
                // same runtime class matches; null is ruled out first in the same test.
                result = false;
            } else {
                final Offer offer = (Offer)o;
                if (id != null ? !id.equals(offer.id) : offer.id != null) {
                    result = false;
                } else if (price != null ? !price.equals(offer.price) : offer.price != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (price != null ? price.hashCode() : 0);
            return result;
        }

        public String getId() {
            return id;
        }

        public Integer getPrice() {
            return price;
        }
    }
}
