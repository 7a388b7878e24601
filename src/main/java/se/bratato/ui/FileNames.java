/*
 * Extracts the lower-cased text after the last dot, or the text after the last slash. Each returns
 * null when StringUtils.isEmpty accepts the input or the separator is absent.
 */
package se.bratato.ui;

import org.apache.commons.lang3.StringUtils;

public class FileNames {

    public static String extensionOf(String fileName) {
        if (!StringUtils.isEmpty(fileName)) {
            int sepIndex = fileName.lastIndexOf('.');
            if (sepIndex >= 0) {
                // "photo.JPG" gives "jpg"; a trailing dot gives an empty string.
                return fileName.substring(sepIndex + 1).toLowerCase();
            }
        }
        return null;
    }

    public static String baseNameOf(String filePath) {
        if (!StringUtils.isEmpty(filePath)) {
            int sepIndex = filePath.lastIndexOf('/');
            if (sepIndex >= 0) {
                return filePath.substring(sepIndex + 1);
            }
        }
        return null;
    }
}
