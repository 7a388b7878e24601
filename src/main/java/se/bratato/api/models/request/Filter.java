package se.bratato.api.models.request;

/**
 * Base of the search filters sent with a query, told apart by their type.
 */
public abstract class Filter {
  protected String type;
  protected String key;

  public String getKey() {
    return key;
  }
}
