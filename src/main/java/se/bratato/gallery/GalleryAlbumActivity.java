/*
 * Picks images from the device's albums: a grid of every image the media store knows, newest
 * first. A tap picks or unpicks an image, up to the given number; "done" returns RESULT_OK with
 * the absolute paths of the picked files, in the order picked, under "imagesPath".
 */
package se.bratato.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.efritin.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.bratato.activity.BaseActivity;

public class GalleryAlbumActivity extends BaseActivity {

    /**
     * Paths of every image found, in the cursor's newest-first order; grid positions index
     * straight into this list.
     */
    private final List<String> imagePaths = new ArrayList<>();
    /**
     * Picked paths in the order tapped; declared as an ArrayList because putStringArrayListExtra
     * needs one.
     */
    private final ArrayList<String> pickedPaths = new ArrayList<>();
    private int maxImages;

    public static Intent createIntent(Context context, int maxImages) {
        Intent intent = new Intent(context, GalleryAlbumActivity.class);
        intent.putExtra("maxImages", maxImages);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_album);
        setTitle(R.string.label_btn_choose_from_gallery);
        // Falls back to 1 when the caller left out the extra.
        maxImages = getIntent().getIntExtra("maxImages", 1);

        // Only the DATA column is asked for, so column 0 of each row holds a file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty and the grid blank.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                imagePaths.add(cursor.getString(0));
            }
            cursor.close();
        }

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public String getItem(int position) {
                return imagePaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when one is given and inflates a new one only
                // otherwise.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = (ImageView) getLayoutInflater().inflate(R.layout.gallery_album_item, parent, false);
                }
                // A picked image is framed in the accent colour.
                view.setBackgroundColor(ContextCompat.getColor(getContext(),
                        pickedPaths.contains(getItem(position)) ? R.color.accent : R.color.transparent));
                // Glide loads straight from the file path and crops the image to fill the square
                // cell.
                Glide.with(getContext()).load(new File(getItem(position))).centerCrop().into(view);
                return view;
            }
        };
        GridView grid = (GridView) findViewById(R.id.gallery_album_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imagePaths.get(position);
                // contains and remove compare strings with equals, so tapping a picked image a
                // second time unpicks it.
                if (pickedPaths.contains(path)) {
                    pickedPaths.remove(path);
                } else if (pickedPaths.size() < maxImages) {
                    pickedPaths.add(path);
                }
                // Redraws the visible cells so each frame matches the current picks.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.gallery_album_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // If nothing was picked, an empty list still comes back with RESULT_OK.
                data.putStringArrayListExtra("imagesPath", pickedPaths);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
