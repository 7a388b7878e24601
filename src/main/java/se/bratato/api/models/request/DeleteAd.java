package se.bratato.api.models.request;

import com.efritin.R;

/**
 * Represents the model sent when deleting an ad.
 */
public class DeleteAd {
  private final Ad ad;

  public DeleteAd(final Ad ad) {
    this.ad = ad;
  }

  public static class Ad {
    /** Key of the reason the ad is deleted. */
    private final String reason;

    public Ad(final String reason) {
      this.reason = reason;
    }

    /**
     * The reasons one may give for deleting an ad.
     */
    public enum Reason {
      SOLD_HERE("sold_here", R.string.delete_reason_sold_here),
      SOLD_ELSEWHERE("sold_elsewhere", R.string.delete_reason_sold_elsewhere),
      NOT_SELLING("not_selling", R.string.delete_reason_not_selling),
      OTHER("other", R.string.delete_reason_other);

      private final String key;
      private final int stringId;

      Reason(final String key, final int stringId) {
        this.key = key;
        this.stringId = stringId;
      }

      public String getKey() {
        return key;
      }

      public int getStringId() {
        return stringId;
      }
    }
  }
}
