/*
 * Resize modes, whose value strings become one segment of image URLs.
 */
package se.bratato.imageurl;

enum ResizeMode {

    FITTED("fitted"),
    CROPPED("cropped"),
    LIMITED("limited");

    final String value;

    ResizeMode(String value) {
        this.value = value;
    }
}
