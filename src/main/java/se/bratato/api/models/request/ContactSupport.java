package se.bratato.api.models.request;

/**
 * Represents the model used to contact support.
 */
public class ContactSupport {
  private final SupportRequest supportRequest;

  public ContactSupport(final SupportRequest supportRequest) {
    this.supportRequest = supportRequest;
  }
}
