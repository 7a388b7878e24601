/*
 * Static helpers that resolve plain strings, plurals and Phrase templates through
 * BratatoApplication.appContext, which must be set before any of them is called.
 */
package se.bratato.resources;

import com.squareup.phrase.Phrase;

import se.bratato.BratatoApplication;

public final class StringResources {

    public static String getString(int resId) {
        return BratatoApplication.appContext.getString(resId);
    }

    public static String getQuantityString(int resId, int quantity) {
        // The quantity serves both as the plural selector and as the format argument, so a "%d
        // ads" plural with 3 yields "3 ads".
        return BratatoApplication.appContext.getResources().getQuantityString(resId, quantity, quantity);
    }

    public static String formatPlural(int res, int quantity, String... keyValues) {
        Phrase phrase = Phrase.from(getQuantityString(res, quantity));
        // keyValues is read as key, value pairs: the extra i++ makes each pass use two entries. An
        // odd length makes the last read run past the end of the array.
        for (int i = 0; i < keyValues.length; i++) {
            String key = keyValues[i];
            i++;
            String value = keyValues[i];
            // putOptional ignores keys that the template lacks, so extra pairs are harmless.
            phrase.putOptional(key, value);
        }
        return phrase.format().toString();
    }

    public static String formatPhrase(int res, String... keyValues) {
        Phrase phrase = Phrase.from(BratatoApplication.appContext, res);
        for (int i = 0; i < keyValues.length; i++) {
            String key = keyValues[i];
            i++;
            String value = keyValues[i];
            phrase.putOptional(key, value);
        }
        return phrase.format().toString();
    }

    /**
     * Returns the formatted CharSequence without converting it to a String, unlike the two methods
     * above.
     */
    public static CharSequence formatOptional(int r, String key, CharSequence value) {
        Phrase phrase = Phrase.from(BratatoApplication.appContext, r);
        phrase.putOptional(key, value);
        return phrase.format();
    }

    /**
     * Computes the same result as getQuantityString.
     */
    public static String getPluralText(int textRes, int count) {
        return BratatoApplication.appContext.getResources().getQuantityString(textRes, count, count);
    }
}
