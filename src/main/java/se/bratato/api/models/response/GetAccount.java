/*
 * Wraps a single Account behind a getter; two wrappers are equal and hash alike when their
 * accounts are equal or both null, and a null account hashes to 0.
 */
package se.bratato.api.models.response;

public class GetAccount {

    private Account account;

    public Account getAccount() {
        return account;
    }

    //region Equality and hashcode
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof GetAccount)) { return false; }

        GetAccount that = (GetAccount)o;

        return !(account != null ? !account.equals(that.account) : that.account != null);

    }

    @Override
    public int hashCode() {
        return account != null ? account.hashCode() : 0;
    }
    //endregion
}
