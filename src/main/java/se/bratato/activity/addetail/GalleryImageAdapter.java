/*
 * A pager adapter that shows an ad's gallery images, one per page. Each page is keyed by an image
 * id and loaded as a bitmap with Glide from a URL built from the images' base URI. A recycled page
 * view is reused when one is passed in. In data-saving mode a page shows a placeholder and loads
 * its image only when tapped; otherwise loading starts at once. On both paths the progress
 * indicator is hidden on success and on failure.
 */
package se.bratato.activity.addetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.efritin.R;

import se.bratato.account.SettingsManager;
import se.bratato.adlist.RecyclingPagerAdapter;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.widget.TouchImageView;

class GalleryImageAdapter extends RecyclingPagerAdapter<String> {

    private final Context context;
    private final String baseUri;

    public GalleryImageAdapter(Context context, SimpleAd.Images images) {
        // The id list becomes the adapter's items, so getItem(position) returns the image id for
        // that page.
        super(context, images.getIds());

        this.context = context;
        this.baseUri = images.getBaseUri();
    }

    @Override
    public View createView(int position, View convertView) {
        // A recycled page is reused as it is; only the views touched below are updated.
        final View rootView = convertView == null ? inflateView(R.layout.gallery_page_image) : convertView;

        final String id = getItem(position);

        final TouchImageView imageView = ((TouchImageView) rootView.findViewById(R.id.gallery_image));

        final View progress = rootView.findViewById(R.id.gallery_image_progress);

        if (SettingsManager.INSTANCE.isDataSaving()) {
            progress.setVisibility(View.GONE);

            // In data saving mode the image is only loaded after a tap.
            final View dataSavingView = rootView.findViewById(R.id.gallery_image_data_saving);
            dataSavingView.setVisibility(View.VISIBLE);

            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing the listener first makes the tap one-shot, so repeated taps cannot
                    // start more loads.
                    rootView.setOnClickListener(null);

                    dataSavingView.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);

                    Glide.with(context).load(ImageUrlBuilder.of(baseUri, id)
                            .build(ImageUsage.GALLERY))
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                                    imageView.setImageBitmap(resource);
                                    progress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // On failure only the progress indicator is hidden, and the
                                    // page stays without an image.
                                    progress.setVisibility(View.GONE);
                                }
                            });
                }
            });
        } else {
            Glide.with(context).load(ImageUrlBuilder.of(baseUri, id)
                    .build(ImageUsage.GALLERY))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                            imageView.setImageBitmap(resource);
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            progress.setVisibility(View.GONE);
                        }
                    });
        }

        return rootView;
    }

}
