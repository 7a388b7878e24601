package se.bratato.api.models.request;

import java.util.Set;

/**
 * Model representing a reply to an ad.
 */
public class Reply {

  /** The name of the person writing the reply. */
  private final String name;

  /** The body (text) of the reply. */
  private final String message;

  /** The e-mail of the person writing the reply. */
  private final String email;

  /** The phone number of the person writing the reply. */
  private final String phone;

  /** File attachments to the reply. */
  private final Set<File> files;

  public static class File {

    /** The id of the previously uploaded file. */
    private final String id;

    /** The name of the file. */
    private final String filename;

    public File(final String id, final String filename) {
      this.id = id;
      this.filename = filename;
    }

    @Override
    public boolean equals(final Object o) {
      boolean equals = true;
      if (this != o) {
        if (!(o instanceof File)) {
          equals = false;
        } else {
          final File file = (File) o;
          if (id != null ? !id.equals(file.id) : file.id != null) {
            equals = false;
          } else if (filename != null ? !filename.equals(file.filename) : file.filename != null) {
            equals = false;
          }
        }
      }
      return equals;
    }

    @Override
    public int hashCode() {
      return 31 * (id != null ? id.hashCode() : 0) + (filename != null ? filename.hashCode() : 0);
    }
  }

  /**
   * Constructor with optional files list.
   *
   * @param name The name of the person writing the reply.
   * @param message The body (text) of the reply.
   * @param email The e-mail of the person writing the reply.
   * @param phone The phone number of the person writing the reply.
   * @param files File attachments to the reply.
   */
  public Reply(final String name, final String message, final String email, final String phone, final Set<File> files) {
    this.name = name;
    this.message = message;
    this.email = email;
    this.phone = phone;
    this.files = files == null || files.isEmpty() ? null : files;
  }

  /**
   * Constructor.
   *
   * @param name The name of the person writing the reply.
   * @param message The body (text) of the reply.
   * @param email The e-mail of the person writing the reply.
   * @param phone The phone number of the person writing the reply.
   */
  public Reply(final String name, final String message, final String email, final String phone) {
    this(name, message, email, phone, null);
  }

  @Override
  public boolean equals(final Object o) {
    boolean equals = true;
    if (this != o) {
      if (!(o instanceof Reply)) {
        equals = false;
      } else {
        final Reply reply = (Reply) o;
        if (name != null ? !name.equals(reply.name) : reply.name != null) {
          equals = false;
        } else if (message != null ? !message.equals(reply.message) : reply.message != null) {
          equals = false;
        } else if (email != null ? !email.equals(reply.email) : reply.email != null) {
          equals = false;
        } else if (phone != null ? !phone.equals(reply.phone) : reply.phone != null) {
          equals = false;
        } else if (files != null ? !files.equals(reply.files) : reply.files != null) {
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
    result = 31 * result + (files != null ? files.hashCode() : 0);
    return result;
  }
}
