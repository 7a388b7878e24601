/*
 * Holds an immutable pair of a numeric index and a string value for Google Analytics custom
 * dimensions. Each factory fixes the index by kind, from 1 to 5, and turns int values into strings
 * with String.valueOf. GoogleAnalyticsTracker reads both fields through the package-private
 * getters.
 */
package se.bratato.analytics;

public final class CustomDimension {

    public static CustomDimension stringDimension(final String value)  {
        return new CustomDimension(1,value);
    }

    public static CustomDimension intDimension(final int value) {
        return new CustomDimension(2, String.valueOf(value));
    }

    public static CustomDimension intMetric(final int value) {
        return new CustomDimension(3, String.valueOf(value));

    }

    public static CustomDimension stringMetric(final String value) {
        return new CustomDimension(4,value);
    }

    public static CustomDimension textMetric(final String value) {
        return new CustomDimension(5,value);
    }

    /**
     * The index is the custom dimension slot passed to setCustomDimension, chosen only by which
     * factory built the object.
     */
    private final int index;
    private final String value;

    private CustomDimension(final int index, final String value) {
        this.index = index;
        this.value = value;
    }

    int getIndex() {
        return index;
    }

    String getValue() {
        return value;
    }
}
