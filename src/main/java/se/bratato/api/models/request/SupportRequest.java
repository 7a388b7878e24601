/*
 * Carries a name, email and message for a support request, compared and hashed by value over all
 * three fields.
 */
package se.bratato.api.models.request;

/**
 * Support request sent to the API endpoint.
 */
public class SupportRequest {

  /** Name */
  private String name;

  /** Email */
  private String email;

  /** Message to support */
  private String message;

  /**
   * Performs no validation, so any argument may be null.
   */
  public SupportRequest(final String name, final String email, final String message) {
    this.name = name;
    this.email = email;
    this.message = message;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof SupportRequest)) {
        equals = false;
      } else {
        final SupportRequest request = (SupportRequest) o;
        // Checks email, then message, then name, stopping at the first mismatch; the order differs
        // from hashCode's, but both cover the same three fields.
        if (email != null ? !email.equals(request.email) : request.email != null) {
          equals = false;
        } else if (message != null ? !message.equals(request.message) : request.message != null) {
          equals = false;
        } else if (name != null ? !name.equals(request.name) : request.name != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    // Folds name, email and message with multiplier 31, counting null as 0, so a request with all
    // three null hashes to 0.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (email != null ? email.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    return result;
  }
}
