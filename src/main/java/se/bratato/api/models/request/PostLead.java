/*
 * Builds a mutable lead request through setters; every field stays null until it is set.
 */
package se.bratato.api.models.request;

import com.google.gson.annotations.SerializedName;

/**
 * Class for posting leads to the API endpoint.
 */
public class PostLead {
  String accountId;
  String adId;
  String phoneNumber;
  LeadType leadType;
  String categoryId;

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public void setAdId(String adId) {
    this.adId = adId;
  }

  public void setLeadType(LeadType leadType) {
    this.leadType = leadType;
  }

  public void setCategoryId(String categoryId) {
    this.categoryId = categoryId;
  }

  public enum LeadType {
    /**
     * Gson writes INSURANCE as "insurance" because of this annotation, and the same text is kept
     * in mKey for getKey, so the two must be changed together.
     */
    @SerializedName("insurance")
    INSURANCE("insurance");

    private final String mKey;

    private LeadType(final String key) {
      mKey = key;
    }

    /**
     * Returns the key passed in the constant's declaration.
     */
    public String getKey() {
      return mKey;
    }
  }
}
