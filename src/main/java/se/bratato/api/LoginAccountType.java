/*
 * Login account kinds; toString gives the lowercase name, e.g. "email".
 */
package se.bratato.api;

import java.util.Locale;

public enum LoginAccountType {

    EMAIL,
    PHONE,
    FACEBOOK;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
