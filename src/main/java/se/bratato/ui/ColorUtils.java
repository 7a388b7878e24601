/*
 * Replaces the top (alpha) byte of an ARGB colour int and keeps the RGB bytes.
 */
package se.bratato.ui;

public class ColorUtils {

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
