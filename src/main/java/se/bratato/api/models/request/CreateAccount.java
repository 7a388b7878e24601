package se.bratato.api.models.request;

/**
 * Represents the model used to create an account.
 */
public class CreateAccount {
  private final Account account;

  public CreateAccount(final Account account) {
    this.account = account;
  }

  public Account getAccount() {
    return account;
  }
}
