/*
 * A singleton that names photo files TakenPhoto<n>.jpg with a running counter. It uses an app
 * cache folder under external files and the shared Pictures folder. newCacheFile returns the first
 * unused name in Pictures. clearCache deletes numbered files from the cache folder in order until
 * one is missing. The first use of INSTANCE runs clearCache.
 */
package se.bratato.ui;

import android.os.Environment;
import android.util.Log;

import java.io.File;

import se.bratato.BratatoApplication;

public enum PhotoFiles {

    INSTANCE;

    /**
     * Shared by cache and Pictures naming. clearCache resets it to 0, while newCacheFile only ever
     * raises it.
     */
    private int counter = 0;

    PhotoFiles() {
        // Clear cached photos when first used
        clearCache();
    }

    public void clearCache() {
        File file = null;
        do {
            if (file != null) {
                if (!file.delete()) {
                    // Log delete error
                    Log.e(PhotoFiles.class.getSimpleName(), "Unable to delete cached file: " + file.getPath());
                }
            }
            // With TakenPhoto0.jpg and TakenPhoto1.jpg present, both are deleted and the loop
            // stops at the missing TakenPhoto2.jpg. A gap at TakenPhoto1 leaves later files in
            // place.
            file = cacheFile(CAMERA_PHOTO_NAME + counter++ + CAMERA_PHOTO_EXT);
        } while (file != null && file.exists());
        counter = 0;
    }

    public File newCacheFile() {
        File file;
        do {
            // Skips names already taken and keeps the counter rising between calls. Returns null
            // when Pictures is unavailable.
            file = pictureFile(CAMERA_PHOTO_NAME + counter++ + CAMERA_PHOTO_EXT);
        } while (file != null && file.exists());
        return file;
    }

    private static final String CAMERA_PHOTO_NAME = "TakenPhoto";

    private static final String CAMERA_PHOTO_EXT = ".jpg";

    public File cacheDir() {
        File cacheDir = null;
        File rootCache = BratatoApplication.appContext.getExternalFilesDir(null);
        if (rootCache != null) {
            final String cacheDirectoryPath = String.format("%s%s", rootCache.toString(), "/Examplesoft/Cache/");
            cacheDir = new File(cacheDirectoryPath);
            // mkdirs returns false for an existing folder, so isDirectory decides; the result is
            // null when neither holds.
            if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
                cacheDir = null;
            }
        }
        return cacheDir;
    }

    public File cacheFile(String filename) {
        File cacheDir = cacheDir();
        // Null when there is no usable cache folder, which ends the loops in clearCache and
        // newCacheFile.
        return (cacheDir != null && cacheDir.isDirectory()) ?
                new File(cacheDir.getPath(), filename) : null;
    }

    public File picturesDir() {
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Same rule as cacheDir: the folder is returned only if it was created or already exists
        // as a directory.
        return (picturesDir != null &&
                (picturesDir.mkdirs() || picturesDir.isDirectory())) ?
                picturesDir : null;
    }

    public File pictureFile(String filename) {
        File cacheDir = picturesDir();
        return (cacheDir != null && cacheDir.isDirectory()) ?
                new File(cacheDir.getPath(), filename) : null;
    }
}
