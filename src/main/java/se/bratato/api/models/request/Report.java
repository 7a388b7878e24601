package se.bratato.api.models.request;

import com.efritin.R;
import com.google.gson.annotations.SerializedName;

/**
 * Model representing a report an inappropriate ad.
 */
public class Report {
  /** The type of report. */
  private final String reason;

  /** Who is writing the report. */
  private final String email;

  /** The optional message. */
  private final String message;

  /**
   * Constructor.
   *
   * @param reason The type of report.
   * @param email Who is writing the report?
   * @param message The optional message.
   */
  public Report(final Reason reason, final String email, final String message) {
    this.reason = reason.getKey();
    this.email = email;
    this.message = message;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Report)) {
        equals = false;
      } else {
        final Report report = (Report) o;
        if (email != null ? !email.equals(report.email) : report.email != null) {
          equals = false;
        } else if (message != null ? !message.equals(report.message) : report.message != null) {
          equals = false;
        } else if (reason != report.reason) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    int result = reason != null ? reason.hashCode() : 0;
    result = 31 * result + (email != null ? email.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    return result;
  }

  /**
   * Represents the different reasons one may report an ad.
   *
   */
  public enum Reason {
    @SerializedName("unavailable")
    UNAVAILABLE,

    @SerializedName("fraud")
    FRAUD,

    @SerializedName("duplicate")
    DUPLICATE,

    @SerializedName("spam")
    SPAM,

    @SerializedName("category")
    CATEGORY,

    @SerializedName("offensive")
    OFFENSIVE,

    @SerializedName("other")
    OTHER;

    /**
     * Gives the key matching the report's type.
     *
     * @return key
     */
    public String getKey() {
      String type = null;
      switch(this){
        case UNAVAILABLE:
          type = "unavailable";
          break;
        case FRAUD:
          type = "fraud";
          break;
        case DUPLICATE:
          type = "duplicate";
          break;
        case SPAM:
          type = "spam";
          break;
        case CATEGORY:
          type = "category";
          break;
        case OFFENSIVE:
          type = "offensive";
          break;
        case OTHER:
          type = "other";
          break;
      }
      return type;
    }

    /**
     * Returns a matching string id for the report reason
     * @return String resource id
     */
    public int getStringId() {
      int reason = 0;
      switch (this) {
        case UNAVAILABLE:
          reason = R.string.report_reason_unavailable;
          break;
        case FRAUD:
          reason = R.string.report_reason_fraud;
          break;
        case DUPLICATE:
          reason = R.string.report_reason_duplicate;
          break;
        case SPAM:
          reason = R.string.report_reason_spam;
          break;
        case CATEGORY:
          reason = R.string.report_reason_wrong_category;
          break;
        case OFFENSIVE:
          reason = R.string.report_reason_offensive;
          break;
        case OTHER:
          reason = R.string.report_reason_other;
          break;
      }
      return reason;
    }
  }
}
