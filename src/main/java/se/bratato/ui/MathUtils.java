package se.bratato.ui;

public class MathUtils {
    /**
     * Clamps, or limits, the value to be between the minimum and maximum values for safety.
     *
     * @param value The value to clamp.
     * @param min The smallest allowable value of 'value'.
     * @param max The largest allowable value of 'value'.
     * @return The clamped value.
     */
    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
