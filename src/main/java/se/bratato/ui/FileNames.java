/*
 * Extracts the lower-cased text after the last dot, or the text after the last slash. Each returns
 * null when d_2.a accepts the input or the separator is absent.
 */
package se.bratato.ui;

import org.apache.a.a.d_2;

public class FileNames {

    public static String extensionOf(String fileName) {
        if (!d_2.a(fileName)) {
            int sepIndex = fileName.lastIndexOf('.');
            if (sepIndex >= 0) {
                // "photo.JPG" gives "jpg"; a trailing dot gives an empty string.
                return fileName.substring(sepIndex + 1).toLowerCase();
            }
        }
        return null;
    }

    public static String baseNameOf(String filePath) {
        if (!d_2.a(filePath)) {
            int sepIndex = filePath.lastIndexOf('/');
            if (sepIndex >= 0) {
                return filePath.substring(sepIndex + 1);
            }
        }
        return null;
    }
}
