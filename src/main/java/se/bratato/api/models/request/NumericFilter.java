/*
 * Describes a numeric-range filter with optional Double bounds. It is tagged with type "numeric"
 * and a key given by the caller, both stored on the inherited Filter fields, and is compared by
 * value over its bounds.
 */
package se.bratato.api.models.request;

/**
 * Filter for numeric values.
 */
public class NumericFilter extends Filter {
  private final Double minimum;
  private final Double maximum;

  public NumericFilter(final Double minimum, final Double maximum, final String key) {
    this.type = "numeric";
    this.key = key;
    this.minimum = minimum;
    this.maximum = maximum;
  }

  public Double getMinimum() {
    return minimum;
  }

  public Double getMaximum() {
    return maximum;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof NumericFilter)) {
        equals = false;
      } else {
        final NumericFilter that = (NumericFilter) o;
        // Uses Double.equals rather than ==, so 0.0 and -0.0 are not equal, while NaN equals NaN.
        if (maximum != null ? !maximum.equals(that.maximum) : that.maximum != null) {
          equals = false;
        } else if (minimum != null ? !minimum.equals(that.minimum) : that.minimum != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Takes 31 times the minimum hash plus the maximum hash, with null bounds counting as 0.
    return 31 * (minimum != null ? minimum.hashCode() : 0) + (maximum != null ? maximum.hashCode() : 0);
  }
}
