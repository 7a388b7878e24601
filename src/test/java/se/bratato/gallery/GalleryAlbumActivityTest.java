/*
 * Checks that GalleryAlbumActivity lists the images found in the media store, keeps to the pick
 * limit passed in its intent, and returns the chosen paths with RESULT_OK. Images is registered
 * under the MediaStore authority, so the activity's query returns three fixed paths.
 */
package se.bratato.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.efritin.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryAlbumActivityTest {

    /** The device's media store, holding three images. */
    public static class Images extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri, projection, selection or order, returns the same
            // three rows in a single DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg"}) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picksDeviceImagesUpToTheLimitAndReturnsTheirPaths() {
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        Activity album = Robolectric.buildActivity(GalleryAlbumActivity.class,
                GalleryAlbumActivity.createIntent(RuntimeEnvironment.getApplication(), 2)).setup().get();

        GridView grid = album.findViewById(R.id.gallery_album_grid);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // With a limit of 2, tapping a and b selects both, and tapping c is over the limit, so
            // it is not added. Tapping a again deselects it, leaving only b.
            grid.performItemClick(null, i, i);
        }
        grid.performItemClick(null, 0, 0);
        album.findViewById(R.id.gallery_album_done).performClick();

        // Done finishes the activity with what remains selected, under the imagesPath extra.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(Arrays.asList("/sdcard/DCIM/b.jpg"),
                shadowOf(album).getResultIntent().getStringArrayListExtra("imagesPath"));
    }
}
