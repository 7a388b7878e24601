/*
 * Search filter whose constructor fixes the type to "enum"; it carries a key and the accepted
 * values.
 */
package se.bratato.api.models.request;

import java.util.List;

/**
 * Filter for a set of enum values.
 */
public class EnumFilter extends Filter {
  private final List<String> values;

  public EnumFilter(final List<String> values, final String key) {
    this.type = "enum";
    this.key = key;
    this.values = values;
  }

  public List<String> getValues() {
    return values;
  }
}
