/*
 * Wraps an ad for posting or editing, with an optional accountPhoneNumbers flag. The flag stays
 * null when the one-argument constructor is used, and equality and hashing cover both fields.
 */
package se.bratato.api.models.request;

/**
 * Represents the model used when posting and editing an ad.
 */
public class PostAd {

  private final Ad ad;
  private Boolean accountPhoneNumbers;

  public PostAd(final Ad ad) {
    this.ad = ad;
  }

  public PostAd(final Ad ad, final Boolean accountPhoneNumbers) {
    this.ad = ad;
    this.accountPhoneNumbers = accountPhoneNumbers;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof PostAd)) {
        equals = false;
      } else {
        final PostAd postAd = (PostAd) o;
        // Relies on the ad's own equals; the flag is compared only after the ads match, and a null
        // flag equals only another null.
        if (ad != null ? !ad.equals(postAd.ad) : postAd.ad != null) {
          equals = false;
        } else if (accountPhoneNumbers != null ?
            !accountPhoneNumbers.equals(postAd.accountPhoneNumbers) : postAd.accountPhoneNumbers != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Takes 31 times the ad hash plus the flag hash; Boolean.TRUE hashes to 1231, FALSE to 1237,
    // and null to 0.
    return 31 * (ad != null ? ad.hashCode() : 0) + (accountPhoneNumbers != null ? accountPhoneNumbers.hashCode() : 0);
  }
}
