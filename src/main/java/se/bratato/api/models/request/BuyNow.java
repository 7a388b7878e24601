/*
 * Immutable order request naming an ad by id and a buyer; the nested Buyer holds name, phone and
 * address, all fixed at construction and without getters.
 */
package se.bratato.api.models.request;

/**
 * Represents an order of an ad through buy-now.
 */
public class BuyNow {
  private final String adId;
  private final Buyer buyer;

  public BuyNow(final String adId, final Buyer buyer) {
    this.adId = adId;
    this.buyer = buyer;
  }

  public static class Buyer {
    private final String name;
    private final String phone;
    private final String address;

    public Buyer(final String name, final String phone, final String address) {
      this.name = name;
      this.phone = phone;
      this.address = address;
    }
  }
}
