package se.bratato;

/**
 * The languages the app is offered in: locale tags and, at the same index, each language's name
 * in that language. The first is the default.
 */
public final class Locales {

    public static final String[] localeCodes = {"en_US", "sv_SE"};

    public static final String[] languageNames = {"English", "Svenska"};

    private Locales() {
    }
}
