/*
 * Mutable request body for an ad: callers fill any subset of the seven fields through setters, and
 * unset fields stay null. Value equality covers all seven fields, treating null as equal only to
 * null, and hashCode folds the same fields so equal ads hash alike. The nested BuyNowOptions wraps
 * one opt-in flag with its own value equality.
 */
package se.bratato.api.models.request;

import java.util.List;

import se.bratato.api.models.AdType;
import se.bratato.api.models.request.property.Property;

/**
 * Represents the ad being posted or edited.
 */
public class Ad {
  private AdType type;
  private Integer category;
  private Integer location;
  private List<String> images;
  private List<Property> properties;
  private ContactCard contactCard;
  private BuyNowOptions buyNowOptions;

  public void setType(final AdType type) {
    this.type = type;
  }

  public void setCategory(final Integer category) {
    this.category = category;
  }

  /**
   * Takes a primitive int, so the location is boxed into the Integer field and cannot be set back
   * to null through this setter.
   */
  public void setLocation(final int location) {
    this.location = location;
  }

  public void setImages(final List<String> images) {
    this.images = images;
  }

  public void setProperties(final List<Property> properties) {
    this.properties = properties;
  }

  public void setContactCard(final ContactCard contactCard) {
    this.contactCard = contactCard;
  }

  public void setBuyNowOptions(final BuyNowOptions buyNowOptions) {
    this.buyNowOptions = buyNowOptions;
  }

  @Override
  public boolean equals(final Object o) {
    // Starts true so the identity case returns true at once; each later branch can only flip it to
    // false, and the else-if chain stops at the first differing field.
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Ad)) {
        equals = false;
      } else {
        final Ad ad = (Ad) o;
        // Enum constants are singletons, so comparing references is enough for the type.
        if (type != ad.type) {
          equals = false;
        } else if (category != null ? !category.equals(ad.category) : ad.category != null) {
          equals = false;
        } else if (location != null ? !location.equals(ad.location) : ad.location != null) {
          equals = false;
        } else if (images != null ? !images.equals(ad.images) : ad.images != null) {
          equals = false;
        } else if (properties != null ? !properties.equals(ad.properties) : ad.properties != null) {
          equals = false;
        } else if (contactCard != null ? !contactCard.equals(ad.contactCard) : ad.contactCard != null) {
          equals = false;
        } else if (buyNowOptions != null ? !buyNowOptions.equals(ad.buyNowOptions) : ad.buyNowOptions != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Folds with the multiplier 31 in the same field order as equals; each null field adds 0, so
    // an ad with every field null hashes to 0.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (category != null ? category.hashCode() : 0);
    result = 31 * result + (location != null ? location.hashCode() : 0);
    result = 31 * result + (images != null ? images.hashCode() : 0);
    result = 31 * result + (properties != null ? properties.hashCode() : 0);
    result = 31 * result + (contactCard != null ? contactCard.hashCode() : 0);
    result = 31 * result + (buyNowOptions != null ? buyNowOptions.hashCode() : 0);
    return result;
  }

  public static class BuyNowOptions {
    private final boolean optIn;

    public BuyNowOptions(final boolean optIn) {
      this.optIn = optIn;
    }

    @Override
    public boolean equals(final Object o) {
      // Identity first, then the flag; instanceof also rejects null.
      return this == o || o instanceof BuyNowOptions && optIn == ((BuyNowOptions) o).optIn;
    }

    @Override
    public int hashCode() {
      return optIn ? 1 : 0;
    }
  }
}
