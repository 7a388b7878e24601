package se.bratato.json;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Scanner;

import se.bratato.BratatoApplication;

/**
 * Utility class for storing/reading a file as json in either application or cache directory.
 */
public final class JsonFile {

    private final File file;

    public JsonFile(String filename) {
        this(filename, StorageLocation.APPLICATION);
    }

    public JsonFile(String filename, StorageLocation storageLocation) {
        File folder = storageLocation == StorageLocation.CACHE ? BratatoApplication.appContext.getCacheDir() : BratatoApplication.appContext.getFilesDir();
        this.file = new File(folder, filename);
    }

    /**
     * Deserialize the file as T.
     *
     * @throws Json.JsonParseException if the file was not a valid T.
     */
    public <T> T read(Class<T> clz) {
        try {
            return Json.fromJson(readText(), clz);
        } catch (Json.JsonParseException e) {
            writeObject(null);
            throw e;
        }
    }

    /**
     * Read the file as text.
     */
    public String readText() {
        Scanner scanner = null;
        try {
            scanner = new Scanner(file, "UTF-8");
            return scanner.useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (scanner != null) scanner.close();
        }
    }

    /**
     * Serialize the given object to the file, null will reset the file.
     */
    public void writeObject(Object obj) {
        writeText(obj == null ? null : Json.toJson(obj));
    }

    /**
     * Write the given text as file, null will reset the file.
     */
    public void writeText(String text) {
        if (text == null) {
            file.delete();
            return;
        }

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(text.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    public enum StorageLocation {
        APPLICATION,
        CACHE
    }
}
