package se.bratato.api.models.request;

/**
 * Model of reply to be passed to ad reply/messaging endpoints.
 */
public class SendReply {

  /** Contains reply properties. */
  private final Reply reply;

  /**
   * Constructor.
   *
   * @param reply Properties of the reply to be sent.
   */
  public SendReply(final Reply reply) {
    this.reply = reply;
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof SendReply)) {
        equals = false;
      } else {
        final SendReply sendReply = (SendReply) o;
        if (reply != null ? !reply.equals(sendReply.reply) : sendReply.reply != null) {
          equals = false;
        }
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    return reply != null ? reply.hashCode() : 0;
  }
}
