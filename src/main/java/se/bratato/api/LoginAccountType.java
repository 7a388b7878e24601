package se.bratato.api;

public enum LoginAccountType {

    EMAIL,
    PHONE,
    FACEBOOK;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
