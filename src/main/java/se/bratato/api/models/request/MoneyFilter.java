/*
 * Describes a money-range filter with optional integer bounds and a currency. Each instance is
 * tagged with type "money" and a key given by the caller, both stored on the inherited Filter
 * fields. Equality and hashing are by value over the bounds and currency.
 */
package se.bratato.api.models.request;

/**
 * Filter for money.
 */
public class MoneyFilter extends Filter {
  private final Integer minimum;
  private final Integer maximum;
  private final String currency;

  public MoneyFilter(final Integer minimum, final Integer maximum, final String currency, final String key) {
    // Sets the inherited type tag to "money" for every instance, so callers supply only the key.
    this.type = "money";
    this.key = key;
    this.minimum = minimum;
    this.maximum = maximum;
    this.currency = currency;
  }

  public Integer getMinimum() {
    return minimum;
  }

  public Integer getMaximum() {
    return maximum;
  }

  public String getCurrency() {
    return currency;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof MoneyFilter)) {
        equals = false;
      } else {
        final MoneyFilter that = (MoneyFilter) o;

        // Compares currency, then maximum, then minimum, stopping at the first mismatch; in each
        // comparison two nulls count as equal.
        if (currency != null ? !currency.equals(that.currency) : that.currency != null) {
          equals = false;
        } else if (maximum != null ? !maximum.equals(that.maximum) : that.maximum != null) {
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
    // Folds minimum, maximum and currency with multiplier 31, counting null as 0; for example,
    // minimum 1, maximum 2 and a null currency give (31*1+2)*31+0 = 1023.
    int result = minimum != null ? minimum.hashCode() : 0;
    result = 31 * result + (maximum != null ? maximum.hashCode() : 0);
    result = 31 * result + (currency != null ? currency.hashCode() : 0);
    return result;
  }
}
