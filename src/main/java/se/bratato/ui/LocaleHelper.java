/*
 * Handles app locales. It keeps an ordered table of the supported locale tags and their display
 * names, and it converts between Locale objects and "language_COUNTRY" tags. It also switches the
 * app locale, which updates both the shared HTTP Accept-Language header and the application
 * resources' configuration.
 */
package se.bratato.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.bratato.Locales;
import se.bratato.BratatoApplication;
import se.bratato.api.HttpHeader;
import se.bratato.api.http.HttpRequest;

public final class LocaleHelper {

    /**
     * Insertion order follows Locales.localeCodes, so the first key is the first code in that
     * array.
     */
    private static final Map<String, CharSequence> localeNames = new LinkedHashMap<>();
    static {
        // Each code is paired with the language name at the same index, so languageNames must be
        // at least as long as localeCodes.
        for (int i = 0; i < Locales.localeCodes.length; i++) {
            final String languageString = Locales.languageNames[i];
            localeNames.put(Locales.localeCodes[i], languageString);
        }
    }

    public static Map<String, CharSequence> getLocaleNames() {
        // Returns the shared map itself, so a change made by a caller is seen by every other user.
        return localeNames;
    }

    public static String firstLocaleOr(String defaultValue) {
        final Set<String> locales = getLocaleNames().keySet();
        return locales.isEmpty() ? defaultValue : locales.iterator().next();
    }

    public static boolean setAppLocale(Locale locale) {
        // Set Accept-Language header
        HttpRequest.HEADERS.put(HttpHeader.ACCEPT_LANGUAGE, toLocaleTag(locale));

        // Set app context Locale
        boolean localeChanged = false;

        Context context = BratatoApplication.appContext;
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();

        // The resources are rebuilt only when the locale differs or no locale is set. The header
        // above is written on every call.
        if (conf == null || conf.locale == null || !locale.equals(conf.locale)) {
            localeChanged = true;

            if (conf == null) {
                conf = new Configuration();
            } else {
                // A copy is changed and then passed to updateConfiguration, so the object returned
                // by getConfiguration is not edited in place.
                conf = new Configuration(conf);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(locale);
            } else {
                conf.locale = locale;
            }
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }

        return localeChanged;
    }

    public static Locale parseLocale(String localeTag) {

        // For example, "sv" gives Locale("sv"), "sv_SE" gives language and country, and "a_b_c"
        // adds a variant. A tag with four or more parts keeps only its first part.
        String[] split = localeTag.split("_");

        final Locale locale;

        switch (split.length) {
            case 2:
                locale = new Locale(split[0], split[1]);
                break;
            case 3:
                locale = new Locale(split[0], split[1], split[2]);
                break;
            default:
                locale = new Locale(split[0]);
                break;
        }

        return locale;
    }

    public static String toLocaleTag(Locale locale) {
        // A locale without a country gives a tag that ends in "_", such as "sv_".
        return locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toUpperCase();
    }

    public static Map<String, CharSequence> getLocaleNamesExcept(Locale excludeLocale) {
        // Copies the shared map, so the exclusion does not change it. If no key matches the tag,
        // the copy is returned whole.
        Map<String, CharSequence> localeNames = new LinkedHashMap<>(LocaleHelper.localeNames);
        localeNames.remove(toLocaleTag(excludeLocale));
        return localeNames;
    }
}
