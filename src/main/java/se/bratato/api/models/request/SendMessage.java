package se.bratato.api.models.request;

/**
 * Wrapper for a message to send.
 */
public class SendMessage {
  /** Message to send. */
  private final Message message;

  /**
   * Constructor.
   *
   * @param message The message to send.
   */
  public SendMessage(final Message message) {
    this.message = message;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof SendMessage)) {
        equals = false;
      } else {
        final SendMessage that = (SendMessage) o;
        if (message != null ? !message.equals(that.message) : that.message != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    return message != null ? message.hashCode() : 0;
  }

  /** Model of the message to send. */
  public static class Message {
    /** The name of the person writing the message. */
    private final String name;

    /** The text of the message. */
    private final String message;

    /** Optional email of the person writing the reply. */
    private final String email;

    /** Optional phone number of the person writing the reply. */
    private final String phone;

    /**
     * Constructor.
     *
     * @param name The name of the person writing the message.
     * @param message The text of the message.
     * @param email Optional email of the person writing the reply.
     * @param phone Optional phone number of the person writing the reply.
     */
    public Message(final String name, final String message, final String email, final String phone) {
      this.name = name;
      this.message = message;
      this.email = email;
      this.phone = phone;
    }

    @Override
    public boolean equals(final Object o) {
      boolean equals = true;
      if (this != o) {
        if (!(o instanceof Message)) {
          equals = false;
        } else {
          final Message message1 = (Message) o;
          if (name != null ? !name.equals(message1.name) : message1.name != null) {
            equals = false;
          } else if (message != null ? !message.equals(message1.message) : message1.message != null) {
            equals = false;
          } else if (email != null ? !email.equals(message1.email) : message1.email != null) {
            equals = false;
          } else if (phone != null ? !phone.equals(message1.phone) : message1.phone != null) {
            equals = false;
          }
        }
      }
      return equals;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (message != null ? message.hashCode() : 0);
      result = 31 * result + (email != null ? email.hashCode() : 0);
      result = 31 * result + (phone != null ? phone.hashCode() : 0);
      return result;
    }
  }
}
