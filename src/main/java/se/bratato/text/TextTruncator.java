/*
 * Upper-cases the characters from start to end and appends the rest unchanged; returns null for
 * null or empty input.
 */
package se.bratato.text;

public class TextTruncator {

    public static CharSequence truncateUpper(CharSequence input, int start, int end) {
        if (input == null || input.length() == 0) {
            return null;
        }

        // An end past the length becomes length minus one, so "abc" with end 5 gives "ABc".
        if (input.length() < end) {
            end = input.length() - 1;
        }

        final String stringValue = input.toString();
        String uppercaseFirst = stringValue.substring(start, end).toUpperCase();

        if (end < input.length()) {
            uppercaseFirst = uppercaseFirst + stringValue.subSequence(end, input.length());
        }

        return uppercaseFirst;
    }
}
