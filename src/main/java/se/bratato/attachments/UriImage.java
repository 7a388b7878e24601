/*
 * Reads the image behind a Uri into memory through an Observable that emits one UriImage and
 * completes, or signals onError when reading fails. fetch derives whichever of MIME type and
 * extension is missing from the other, reads all bytes, and when they exceed the limit decodes the
 * image again at a reduced sample size, applies EXIF rotation and recompresses it as JPEG until it
 * fits. It then takes the display name from the content resolver, falling back to the base name of
 * the Uri path. The work runs on each subscription, on the subscribing thread unless a scheduler
 * is applied.
 */
package se.bratato.attachments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import okio.Okio;

import rx.Observable;
import rx.Subscriber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

import se.bratato.ui.FileNames;

public class UriImage {

    private final byte[] data;
    private final String name;
    private final String mimeType;
    private final String extension;

    private UriImage(byte[] data, String name, String mimeType, String extension) {
        this.data = data;
        this.name = name;
        this.mimeType = mimeType;
        this.extension = extension;
    }

    /**
     * Integer.MAX_VALUE means the byte count can never exceed the limit, so no recompression
     * happens.
     */
    public static Observable<UriImage> load(Uri uri, Context context) {
        return fetch(uri, context, Integer.MAX_VALUE);
    }

    public static Observable<UriImage> loadLimited(Uri uri, Context context, int limit) {
        return fetch(uri, context, limit);
    }

    private static Observable<UriImage> fetch(final Uri uri, final Context context, final int limit) {
        return Observable.create(new Observable.OnSubscribe<UriImage>() {

            @Override
            public void call(Subscriber<? super UriImage> subscriber) {
                String mimeType = context.getContentResolver().getType(uri);
                String extension = FileNames.extensionOf(uri.getPath());

                // Lookups go through MimeTypeMap; when both the MIME type and the extension are
                // missing, both stay null.
                if (mimeType == null && extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                } else if (mimeType != null && extension == null) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }

                byte[] data;

                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        try {
                            data = Okio.buffer(Okio.source(inputStream)).readByteArray();
                            if (data.length > limit) {
                                // A second stream is opened because the first one has already been
                                // read to the end; the recompressed bytes replace the original
                                // ones.
                                data = compressToLimit(context.getContentResolver().openInputStream(uri), limit, uri.getPath());
                            }
                        } finally {
                            inputStream.close();
                        }
                    } else {
                        // With no stream available, the emitted image carries null data.
                        data = null;
                    }
                } catch (IOException|OutOfMemoryError e) {
                    subscriber.onError(e);
                    return;
                }

                String name = null;

                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1 && cursor.moveToFirst()) {
                        name = cursor.getString(index);
                    }
                    cursor.close();

                    // A display name without an extension of its own gets the resolved one
                    // appended, e.g. "photo" with extension "jpg" becomes "photo.jpg".
                    if (StringUtils.isNotEmpty(name) && extension != null && FileNames.extensionOf(name) == null) {
                        name = name + "." + extension;
                    }
                }

                // Also covers a null cursor, an empty cursor and a missing DISPLAY_NAME column.
                if (name == null) {
                    name = FileNames.baseNameOf(uri.getPath());
                }

                subscriber.onNext(new UriImage(data, name, mimeType, extension));
                subscriber.onCompleted();
            }
        });
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public boolean exceedsSize(int size) {
        return data.length > size;
    }

    /**
     * Decodes at a quarter of the width and height (inSampleSize 4), rotates by the EXIF angle and
     * writes JPEG at quality 75. If the output is still over the limit it recurses on those JPEG
     * bytes with a null path, so the rotation is not applied twice; each pass shrinks each side to
     * about a quarter, e.g. 4000x3000 becomes about 1000x750, then about 250x187.
     */
    private static byte[] compressToLimit(InputStream inputStream, int limit, String path) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        options.inSampleSize = 4;

        Bitmap bitmap;

        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // decodeStream returns null for data it cannot decode; the IOException carries that case
        // to onError.
        if (bitmap == null) {
            throw new IOException("Unable to decode image");
        }

        int rotation = getExifRotation(path);

        if (rotation != 0) {
            bitmap = rotate(bitmap, rotation);
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);

        try {
            if (outputStream.toByteArray().length > limit) {
                return compressToLimit(new ByteArrayInputStream(outputStream.toByteArray()), limit, null);
            } else {
                return outputStream.toByteArray();
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * Maps the EXIF orientation tag of the file at the path to degrees; any other orientation
     * value, a null path or unreadable EXIF data gives 0.
     */
    private static int getExifRotation(String path) {
        int rotation = 0;

        if (path != null) {
            ExifInterface exif = null;

            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                // unreadable EXIF data: no rotation is applied
            }

            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            }
        }

        return rotation;
    }

    private static Bitmap rotate(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.preRotate(rotation);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
