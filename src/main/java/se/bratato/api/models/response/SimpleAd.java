/*
 * Holds one advertisement as a plain data object covering identity, classification, location,
 * pricing, images, owner, job details, promotions and rejection data, with nested types for the
 * structured parts. Apart from mInTopAdList, which setInTopAdList assigns, no field is assigned
 * inside the class, so values reach it from outside. Wrapped Boolean flags are read through
 * helpers that treat null as false. getPriceInNumber derives a digits-only price string from
 * Money. Each class declared here defines equals and hashCode field by field with null-safe
 * comparisons, so instances compare by content rather than identity.
 */
package se.bratato.api.models.response;

import com.efritin.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.bratato.api.models.AdType;
import se.bratato.api.models.Location;

/**
 * Most fields may be null: plain getters pass null through unchanged, while the has and is helpers
 * turn a missing value into false.
 */
public class SimpleAd {

  private String id;
  private String slug;
  private AdType type;
  private Status status;
  private Location area;
  private Location location;
  private Category category;
  private Promotions promotions;
  private String info;
  private List<String> details;
  private Images images;
  private Account account;
  private ContactCard contactCard;
  private SimpleShop shop;
  private String title;
  private String url;
  private Money money;
  /**
   * Dates are kept as raw strings and nothing here parses or validates them.
   */
  private String date;
  private String expires;
  private Rejection rejection;
  private Job job;
  private Features features;
  private BuyNowOptions buyNowOptions;
  /**
   * A wrapped Boolean that may be null; isByPayingMember reads null as false.
   */
  private Boolean byPayingMember;
  private Layouts layouts;
  private Statistics statistics;
  /**
   * The only field with a setter; as a primitive it stays false until setInTopAdList is called.
   */
  private boolean mInTopAdList;

  /**
   * Returns this so the call can be chained. The flag takes part in equals and hashCode. If an ad
   * is already a key in a hash-based set or map, changing the flag leaves it stored under the old
   * hash, and lookups stop finding it.
   */
  public SimpleAd setInTopAdList(boolean inTopAdList) {
    mInTopAdList = inTopAdList;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getSlug() {
    return slug;
  }

  public AdType getType() {
    return type;
  }

  public Status getStatus() {
    return status;
  }

  public Location getArea() {
    return area;
  }

  public Location getLocation() {
    return location;
  }

  public Category getCategory() {
    return category;
  }

  public Promotions getPromotions() {
    return promotions;
  }

  public String getInfo() {
    return info;
  }

  public List<String> getDetails() {
    return details;
  }

  public Images getImages() {
    return images;
  }

  /**
   * True whenever an Images object is present, even if its id list is null or empty, so this check
   * alone does not make Images.getFirstId safe to call.
   */
  public boolean hasImages() {
    return this.images != null;
  }

  public Account getAccount() {
    return account;
  }

  public ContactCard getContactCard() {
    return contactCard;
  }

  public SimpleShop getShop() {
    return shop;
  }

  public boolean hasShop() {
    return shop != null;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public Money getMoney() {
    return money;
  }

  /**
   * Splits the amount on every run of characters other than digits and commas, keeps the last
   * non-empty piece and strips its commas. For example, "1,250 kr" splits to ["1,250"] and yields
   * "1250". Returns an empty string when money is null or the amount holds no digits or commas.
   */
  public String getPriceInNumber() {
    String price = "";
    // Money.getAmount trims the amount and turns null into an empty string, so the split always
    // receives a string; an empty amount splits to a single empty piece and price stays empty.
    if (money != null && money.getAmount() != null) {
      // A leading separator produces an empty first piece, e.g. "kr 1,250" splits to ["",
      // "1,250"], which is why each piece is checked for emptiness.
      String[] priceInNumber = money.getAmount().split("[^\\d,]+");
      // Each non-empty piece overwrites price, so when several numbers appear the last one wins:
      // "from 100 to 200" yields "200".
      for (String s : priceInNumber) {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(s)) {
          // Commas are deleted rather than read as decimal marks, so "1,5" becomes "15".
          price = org.apache.commons.lang3.StringUtils.replace(s, ",", "");
        }
      }

    }
    return price;
  }

  public String getDate() {
    return date;
  }

  public String getExpires() {
    return expires;
  }

  public Rejection getRejection() {
    return rejection;
  }

  public Job getJob() {
    return job;
  }

  public boolean isJob() {
    return job != null;
  }

  public boolean isInTopAdList() {
    return mInTopAdList;
  }

  public Features getFeatures() {
    return features;
  }

  public BuyNowOptions getBuyNowOptions() {
    return buyNowOptions;
  }

  public boolean hasBuyNowOptions() {
    return buyNowOptions != null;
  }

  /**
   * Declared to return a Boolean wrapper but never returns null, because a missing value reads as
   * false.
   */
  public Boolean isByPayingMember() {
    return byPayingMember != null && byPayingMember;
  }

  public Layouts getLayouts() {
    return layouts;
  }

  public Statistics getStatistics() {
    return statistics;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof also rejects null and accepts subclasses of SimpleAd.
    if (!(o instanceof SimpleAd)) return false;

    SimpleAd ad = (SimpleAd) o;

    // Compares every field, including the top-list flag. type and status are compared with ==,
    // which for the Status enum is value equality. All other fields use null-safe equals, so two
    // ads whose fields are all null are equal.
    return mInTopAdList == ad.mInTopAdList &&
      (id != null ? id.equals(ad.id) : ad.id == null) &&
      (slug != null ? slug.equals(ad.slug) : ad.slug == null) &&
      type == ad.type &&
      status == ad.status &&
      (area != null ? area.equals(ad.area) : ad.area == null) &&
      (location != null ? location.equals(ad.location) : ad.location == null) &&
      (category != null ? category.equals(ad.category) : ad.category == null) &&
      (promotions != null ? promotions.equals(ad.promotions) : ad.promotions == null) &&
      (info != null ? info.equals(ad.info) : ad.info == null) &&
      (details != null ? details.equals(ad.details) : ad.details == null) &&
      (images != null ? images.equals(ad.images) : ad.images == null) &&
      (account != null ? account.equals(ad.account) : ad.account == null) &&
      (contactCard != null ? contactCard.equals(ad.contactCard) : ad.contactCard == null) &&
      (shop != null ? shop.equals(ad.shop) : ad.shop == null) &&
      (title != null ? title.equals(ad.title) : ad.title == null) &&
      (url != null ? url.equals(ad.url) : ad.url == null) &&
      (money != null ? money.equals(ad.money) : ad.money == null) &&
      (date != null ? date.equals(ad.date) : ad.date == null) &&
      (expires != null ? expires.equals(ad.expires) : ad.expires == null) &&
      (rejection != null ? rejection.equals(ad.rejection) : ad.rejection == null) &&
      (job != null ? job.equals(ad.job) : ad.job == null) &&
      (features != null ? features.equals(ad.features) : ad.features == null) &&
      (buyNowOptions != null ? buyNowOptions.equals(ad.buyNowOptions)
        : ad.buyNowOptions == null) &&
      (byPayingMember != null ? byPayingMember.equals(ad.byPayingMember)
        : ad.byPayingMember == null) &&
      (layouts != null ? layouts.equals(ad.layouts) : ad.layouts == null) &&
      (statistics != null ? statistics.equals(ad.statistics) : ad.statistics == null);

  }

  /**
   * Folds the same fields as equals with the multiply-by-31 pattern, counting null as 0 and the
   * top-list flag as 1 or 0, so ads that are equal hash equally.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (slug != null ? slug.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (status != null ? status.hashCode() : 0);
    result = 31 * result + (area != null ? area.hashCode() : 0);
    result = 31 * result + (location != null ? location.hashCode() : 0);
    result = 31 * result + (category != null ? category.hashCode() : 0);
    result = 31 * result + (promotions != null ? promotions.hashCode() : 0);
    result = 31 * result + (info != null ? info.hashCode() : 0);
    result = 31 * result + (details != null ? details.hashCode() : 0);
    result = 31 * result + (images != null ? images.hashCode() : 0);
    result = 31 * result + (account != null ? account.hashCode() : 0);
    result = 31 * result + (contactCard != null ? contactCard.hashCode() : 0);
    result = 31 * result + (shop != null ? shop.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (money != null ? money.hashCode() : 0);
    result = 31 * result + (date != null ? date.hashCode() : 0);
    result = 31 * result + (expires != null ? expires.hashCode() : 0);
    result = 31 * result + (rejection != null ? rejection.hashCode() : 0);
    result = 31 * result + (job != null ? job.hashCode() : 0);
    result = 31 * result + (features != null ? features.hashCode() : 0);
    result = 31 * result + (buyNowOptions != null ? buyNowOptions.hashCode() : 0);
    result = 31 * result + (byPayingMember != null ? byPayingMember.hashCode() : 0);
    result = 31 * result + (layouts != null ? layouts.hashCode() : 0);
    result = 31 * result + (statistics != null ? statistics.hashCode() : 0);
    result = 31 * result + (mInTopAdList ? 1 : 0);
    return result;
  }

  /**
   * Each constant pairs with a string key returned by getKey; no lookup from a key back to a
   * constant is defined in this class.
   */
  public enum Status {
    PUBLISHED("published"), PENDING("pending"), UNCONFIRMED("unconfirmed"),
    REJECTED("rejected"), DEACTIVATED("deactivated"), PENDING_PAYMENT("pending_payment"), UN_KNOWN("un_known");

    private final String mKey;

    Status(String key) {
      mKey = key;
    }

    public String getKey() {
      return mKey;
    }
  }

  /**
   * Unlike its siblings this is a non-static inner class, so each instance belongs to an enclosing
   * SimpleAd. Both getters read a null flag as false.
   */
  public class Promotions {

    private Boolean bumpUp;
    private Boolean topAd;

    public boolean isBumpUp() {
      return bumpUp != null && bumpUp;
    }

    public boolean isTopAd() {
      return topAd != null && topAd;
    }

    /**
     * Compares the raw Boolean fields, so null and false count as different here even though
     * isBumpUp and isTopAd report both as false.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Promotions)) return false;

      Promotions that = (Promotions) o;

      return (bumpUp != null ? bumpUp.equals(that.bumpUp) : that.bumpUp == null) &&
        (topAd != null ? topAd.equals(that.topAd) : that.topAd == null);

    }

    @Override
    public int hashCode() {
      int result = bumpUp != null ? bumpUp.hashCode() : 0;
      result = 31 * result + (topAd != null ? topAd.hashCode() : 0);
      return result;
    }
  }

  /**
   * Keeps image ids, a base URI and optional per-image metadata. getFirstMetaData tolerates
   * missing metadata, while getFirstId does not tolerate missing ids.
   */
  public static class Images {

    private List<String> ids;
    private String baseUri;
    private List<MetaData> metadata;

    public List<String> getIds() {
      return ids;
    }

    /**
     * Precondition: ids must be non-null and non-empty; otherwise List access throws
     * NullPointerException or IndexOutOfBoundsException.
     */
    public String getFirstId() {
      return ids.get(0);
    }

    /**
     * Returns null instead of throwing when metadata is null or empty.
     */
    public MetaData getFirstMetaData() {
      return metadata != null && !metadata.isEmpty() ? metadata.get(0) : null;
    }

    public String getBaseUri() {
      return baseUri;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Images)) return false;

      Images images = (Images) o;

      return (ids != null ? ids.equals(images.ids) : images.ids == null) &&
        (baseUri != null ? baseUri.equals(images.baseUri) : images.baseUri == null) &&
        (metadata != null ? metadata.equals(images.metadata) : images.metadata == null);

    }

    @Override
    public int hashCode() {
      int result = ids != null ? ids.hashCode() : 0;
      result = 31 * result + (baseUri != null ? baseUri.hashCode() : 0);
      result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
      return result;
    }
  }

  /**
   * Width and height are primitives, so they read 0 when unset; equality compares them together
   * with the id.
   */
  public static class MetaData {

    private String id;
    private int width;
    private int height;

    public String getId() {
      return id;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof MetaData)) return false;

      MetaData metaData = (MetaData) o;

      return width == metaData.width && height == metaData.height &&
        (id != null ? id.equals(metaData.id) : metaData.id == null);

    }

    @Override
    public int hashCode() {
      int result = id != null ? id.hashCode() : 0;
      result = 31 * result + width;
      result = 31 * result + height;
      return result;
    }
  }

  /**
   * An account id plus optional Traits; both Traits getters read null as false.
   */
  public static class Account {

    private String id;
    private Traits traits;

    public String getId() {
      return id;
    }

    public Traits getTraits() {
      return traits;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Account)) return false;

      Account account = (Account) o;

      return (id != null ? id.equals(account.id) : account.id == null) &&
        (traits != null ? traits.equals(account.traits) : account.traits == null);

    }

    @Override
    public int hashCode() {
      int result = id != null ? id.hashCode() : 0;
      result = 31 * result + (traits != null ? traits.hashCode() : 0);
      return result;
    }

    public static class Traits {

      private Boolean member;
      private Boolean verified;

      public boolean isMember() {
        return member != null && member;
      }

      public boolean isVerified() {
        return verified != null && verified;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Traits)) return false;

        Traits traits = (Traits) o;

        return (member != null ? member.equals(traits.member) : traits.member == null) &&
          (verified != null ? verified.equals(traits.verified) : traits.verified == null);

      }

      @Override
      public int hashCode() {
        int result = member != null ? member.hashCode() : 0;
        result = 31 * result + (verified != null ? verified.hashCode() : 0);
        return result;
      }
    }
  }

  /**
   * The getters trim and turn null into an empty string, but equals, hashCode and toString use the
   * raw fields. So " 5" and "5" give the same getAmount yet unequal Money objects, and toString
   * prints null for a missing part.
   */
  public static class Money {

    private String label;
    private String amount;
    private String negotiable;

    public String getLabel() {
      return StringUtils.trimToEmpty(label);
    }

    public String getAmount() {
      return StringUtils.trimToEmpty(amount);
    }

    public String getNegotiable() {
      return StringUtils.trimToEmpty(negotiable);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Money)) return false;

      Money money = (Money) o;

      return (amount != null ? amount.equals(money.amount) : money.amount == null) &&
        (label != null ? label.equals(money.label) : money.label == null) &&
        (negotiable != null ? negotiable.equals(money.negotiable) : money.negotiable == null);

    }

    @Override
    public int hashCode() {
      int result = label != null ? label.hashCode() : 0;
      result = 31 * result + (amount != null ? amount.hashCode() : 0);
      result = 31 * result + (negotiable != null ? negotiable.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "Money{"
          + "label='"
          + label
          + '\''
          + ", amount='"
          + amount
          + '\''
          + ", negotiable='"
          + negotiable
          + '\''
          + '}';
    }
  }

  /**
   * A list of Reason constants plus two free-text strings; all three getters return the stored
   * values, which may be null.
   */
  public static class Rejection {

    private List<Reason> reasons;
    private String other;
    private String note;

    public List<Reason> getReasons() {
      return reasons;
    }

    public String getOther() {
      return other;
    }

    public String getNote() {
      return note;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Rejection)) return false;

      Rejection rejection = (Rejection) o;

      return (note != null ? note.equals(rejection.note) : rejection.note == null) &&
        (other != null ? other.equals(rejection.other) : rejection.other == null) &&
        (reasons != null ? reasons.equals(rejection.reasons) : rejection.reasons == null);

    }

    @Override
    public int hashCode() {
      int result = reasons != null ? reasons.hashCode() : 0;
      result = 31 * result + (other != null ? other.hashCode() : 0);
      result = 31 * result + (note != null ? note.hashCode() : 0);
      return result;
    }

    /**
     * Each constant pairs the key that SimpleAdRejectionReasonDeserializer matches when reading
     * and writes when serializing with a title id and a text id from R.string. Any string that
     * matches no key becomes UN_KNOWN, so a new constant is recognised only if its key equals the
     * incoming string exactly.
     */
    public enum Reason {

      INVALID_PHONE_NUMBER("invalid_phone_number",
        R.string.rejection_invalid_phone_number_title,
        R.string.rejection_invalid_phone_number_text),
      UNREALISTIC_OFFER("unrealistic_offer", R.string.rejection_unrealistic_offer_title,
        R.string.rejection_unrealistic_offer_text),
      WRONG_CATEGORY("wrong_category", R.string.rejection_wrong_category_title,
        R.string.rejection_wrong_category_text),
      MULTIPLE_AD_TYPES("multiple_ad_types", R.string.rejection_multiple_ad_types_title,
        R.string.rejection_multiple_ad_types_text),
      MULTIPLE_ITEMS("multiple_items", R.string.rejection_multiple_items_title,
        R.string.rejection_multiple_items_text),
      ILLEGAL("illegal", R.string.rejection_illegal_title, R.string.rejection_illegal_text),
      OUTSIDE_MARKET("outside_market", R.string.rejection_outside_market_title,
        R.string.rejection_outside_market_text),
      TOO_VAGUE("too_vague", R.string.rejection_too_vague_title, R.string.rejection_too_vague_text),
      WORK_FROM_HOME_JOB("work_from_home_job", R.string.rejection_work_from_home_job_title,
        R.string.rejection_work_from_home_job_text),
      MISSING_DETAILS("missing_details", R.string.rejection_missing_details_title,
        R.string.rejection_missing_details_text),
      MARKETING("marketing", R.string.rejection_marketing_title, R.string.rejection_marketing_text),
      OVER_LIMIT("over_limit", R.string.rejection_over_limit_title,
        R.string.rejection_over_limit_text),
      UNVERIFIED_ACCOUNT("unverified_account", R.string.rejection_unverified_account_title,
        R.string.rejection_unverified_account_text),
      UN_KNOWN("un_known", R.string.rejection_other_title, R.string.rejection_other_title);

      private final String mKey;
      private final int mTitleResourceId;
      private final int mTextResourceId;

      Reason(String key, int mTitleResourceId, int mTextResourceId) {
        mKey = key;
        this.mTitleResourceId = mTitleResourceId;
        this.mTextResourceId = mTextResourceId;
      }

      public String getKey() {
        return mKey;
      }

      public int getTextResourceId() {
        return mTextResourceId;
      }

      public int getTitleResourceId() {
        return mTitleResourceId;
      }
    }
  }

  /**
   * Holds application options, a deadline string, per-section lists of missing attributes and an
   * int version that reads 0 when unset; equality covers all four.
   */
  public static class Job {

    private ApplyVia applyVia;
    private String deadline;
    private List<MissingJobSeekerAttributes> missingJobSeekerAttributes;
    private int version;

    public ApplyVia getApplyVia() {
      return applyVia;
    }

    public String getDeadline() {
      return deadline;
    }

    public List<MissingJobSeekerAttributes> getMissingJobSeekerAttributes() {
      return missingJobSeekerAttributes;
    }

    public int getVersion() {
      return version;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Job)) return false;

      Job job = (Job) o;

      return version == job.version &&
        (applyVia != null ? applyVia.equals(job.applyVia) : job.applyVia == null) &&
        (deadline != null ? deadline.equals(job.deadline) : job.deadline == null) &&
        (missingJobSeekerAttributes != null ? missingJobSeekerAttributes.equals(
          job.missingJobSeekerAttributes
        ) : job.missingJobSeekerAttributes == null);

    }

    @Override
    public int hashCode() {
      int result = applyVia != null ? applyVia.hashCode() : 0;
      result = 31 * result + (deadline != null ? deadline.hashCode() : 0);
      result = 31 * result + (missingJobSeekerAttributes != null ? missingJobSeekerAttributes
        .hashCode() : 0);
      result = 31 * result + version;
      return result;
    }

    public static class ApplyVia {

      private Boolean email;
      private String phoneNumber;
      private String url;
      private Boolean dashboard;

      /**
       * Returns the raw Boolean, so the result can be null, unlike getDashboard, which reads null
       * as false.
       */
      public Boolean getEmail() {
        return email;
      }

      public String getPhoneNumber() {
        return phoneNumber;
      }

      public String getUrl() {
        return url;
      }

      public boolean getDashboard() {
        return dashboard != null && dashboard;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplyVia)) return false;

        ApplyVia applyVia = (ApplyVia) o;

        return (email != null ? email.equals(applyVia.email) : applyVia.email == null) &&
          (phoneNumber != null ? phoneNumber.equals(applyVia.phoneNumber)
            : applyVia.phoneNumber == null) &&
          (url != null ? url.equals(applyVia.url) : applyVia.url == null) &&
          (dashboard != null ? dashboard.equals(applyVia.dashboard) : applyVia.dashboard == null);

      }

      @Override
      public int hashCode() {
        int result = email != null ? email.hashCode() : 0;
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (dashboard != null ? dashboard.hashCode() : 0);
        return result;
      }
    }

    /**
     * A section string with the list of attribute strings that belongs to it; both may be null.
     */
    public static class MissingJobSeekerAttributes {

      private String section;
      private List<String> attributes;

      public String getSection() {
        return section;
      }

      public List<String> getAttributes() {
        return attributes;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MissingJobSeekerAttributes)) return false;

        MissingJobSeekerAttributes that = (MissingJobSeekerAttributes) o;

        return (section != null ? section.equals(that.section) : that.section == null) &&
          (attributes != null ? attributes.equals(that.attributes) : that.attributes == null);

      }

      @Override
      public int hashCode() {
        int result = section != null ? section.hashCode() : 0;
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
      }
    }
  }

  /**
   * getOptIn reads null as false, while equals and hashCode keep null and false distinct.
   */
  public static class BuyNowOptions {

    private Boolean optIn;

    public boolean getOptIn() {
      return optIn != null && optIn;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof BuyNowOptions)) return false;

      BuyNowOptions that = (BuyNowOptions) o;

      return optIn != null ? optIn.equals(that.optIn) : that.optIn == null;

    }

    @Override
    public int hashCode() {
      return optIn != null ? optIn.hashCode() : 0;
    }
  }

  /**
   * Counts are kept as Integer, so missing values stay null. The getters pass null through, so
   * callers must check before unboxing to int.
   */
  public static class Statistics {

    private Integer views;
    private Integer leads;

    public Integer getViews() {
      return views;
    }

    public Integer getLeads() {
      return leads;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Statistics)) return false;

      Statistics that = (Statistics) o;

      return (views != null ? views.equals(that.views) : that.views == null) &&
        (leads != null ? leads.equals(that.leads) : that.leads == null);

    }

    @Override
    public int hashCode() {
      int result = views != null ? views.hashCode() : 0;
      result = 31 * result + (leads != null ? leads.hashCode() : 0);
      return result;
    }
  }
}
