/*
 * Shows one ad image full screen in a zoomable TouchImageView. createIntent stores a base URL and
 * an image ID as extras. onCreate reads them back, builds the gallery-size URL with
 * ImageUrlBuilder and loads it as a bitmap through Glide. In data-saving mode the download waits
 * for a tap on a placeholder view; otherwise it starts at once. In both cases the progress view is
 * hidden when the bitmap arrives.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.efritin.R;

import se.bratato.account.SettingsManager;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.widget.TouchImageView;

public class ImageZoomActivity extends BaseActivity {

    public static Intent createIntent(final Context context, final String baseUrl, final String imageId) {
        final Intent intent = new Intent(context, ImageZoomActivity.class);
        // These two extra keys must match the getStringExtra calls in onCreate.
        intent.putExtra("ImageZoomBaseURL", baseUrl);
        intent.putExtra("ImageZoomImageId", imageId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_zoom);

        final String baseUrl = getIntent().getStringExtra("ImageZoomBaseURL");
        final String imageId = getIntent().getStringExtra("ImageZoomImageId");

        final TouchImageView imageView = (TouchImageView) findViewById(R.id.image_zoom);
        final View progress = findViewById(R.id.zoom_image_progress);

        // With data saving on, the progress view is swapped for a tap-to-load view, so nothing is
        // downloaded until the user taps it.
        if (SettingsManager.INSTANCE.isDataSaving()) {
            progress.setVisibility(View.GONE);
            final View dataSavingView = findViewById(R.id.zoom_image_data_saving);
            dataSavingView.setVisibility(View.VISIBLE);
            dataSavingView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    dataSavingView.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // Inside the click listener, ImageZoomActivity.this is needed because a plain
                    // this would refer to the listener rather than the activity that Glide binds
                    // the request to.
                    Glide.with(ImageZoomActivity.this)
                               .load(ImageUrlBuilder.of(baseUrl, imageId).build(ImageUsage.GALLERY))
                               .asBitmap()
                               .into(new SimpleTarget<Bitmap>() {

                                   @Override
                                   public void onResourceReady(final Bitmap resource, final GlideAnimation<? super Bitmap> arg1) {
                                       imageView.setImageBitmap(resource);
                                       progress.setVisibility(View.GONE);
                                   }
                               });
                }
            });
        }
        else {
            // Without data saving, the same gallery URL is requested immediately, and the bitmap
            // replaces the progress view once it is decoded.
            Glide.with(this)
                       .load(ImageUrlBuilder.of(baseUrl, imageId).build(ImageUsage.GALLERY))
                       .asBitmap()
                       .into(new SimpleTarget<Bitmap>() {

                           @Override
                           public void onResourceReady(final Bitmap resource, final GlideAnimation<? super Bitmap> arg1) {
                               imageView.setImageBitmap(resource);
                               progress.setVisibility(View.GONE);
                           }
                       });
        }
    }
}
