package se.bratato.models;

import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.util.Random;

public class AdImage {
    private String mId;
    private final String mUriString;

    public AdImage(String uri) {
        mUriString = uri;

        mId = String.valueOf(new Random().nextInt());
    }

    public String getId() {
        return mId;
    }

    /**
     * Set the identifier of an image.
     * @param id The identifier.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Request the path of the image.
     * @return The path or null if the image is not stored anywhere.
     */
    public Uri getUri() {
        return mUriString != null ? Uri.parse(mUriString) : null;
    }

    /**
     * Request the image as a file.
     * @return The file or null if the image is not stored anywhere locally.
     */
    public File getFile() {
        return mUriString != null ? new File(Uri.parse(mUriString).getPath()) : null;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdImage)) return false;

        AdImage adImage = (AdImage) o;

        if (mUriString != null ? !mUriString.equals(adImage.mUriString) : adImage.mUriString != null)
            return false;
        if (mId != null ? !mId.equals(adImage.mId) : adImage.mId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mUriString != null ? mUriString.hashCode() : 0;
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }
}
