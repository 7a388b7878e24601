/*
 * A phone number and whether it has been verified, with getters only.
 */
package se.bratato.api.models.response;

public class PhoneNumber {

    private String number;
    private boolean verified;

    public String getNumber() {
        return number;
    }

    public boolean isVerified() {
        return verified;
    }
}
