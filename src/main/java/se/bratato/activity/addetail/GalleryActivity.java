/*
 * Displays an ad's images in a swipeable ViewPager and shows a "current / total" page indicator.
 * The ad and starting position arrive as intent extras from createIntent. Every page change writes
 * the shown position into the activity result, so the caller learns where the user stopped.
 * Orientation changes are handled in place through onConfigurationChanged, and only the
 * orientation value is remembered.
 */
package se.bratato.activity.addetail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import se.bratato.activity.BaseActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.response.Ad;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.json.Json;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private SimpleAd ad;

    private int orientation;

    private TextView pageIndicator;

    private int pageCount;
    private Intent resultIntent;
    /**
     * Starts at -1 so the first showPosition call always differs from it and sets the indicator
     * text.
     */
    private int currentPosition = -1;

    /**
     * Package-private factory. The "ad" and "position" keys must match those read in loadAd and
     * onCreate.
     */
    static Intent createIntent(Context context, SimpleAd ad, int position) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("ad", Json.toBundle(ad));
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("AdGallery");
        SnowplowTracker.trackPageView("AdGallery");
    }

    private SimpleAd loadAd() {
        if (ad == null) {
            // Reads the bundle once and caches it in the field. The bundle is deserialized as Ad,
            // which is assigned to a SimpleAd.
            ad = Json.fromBundle(getIntent().getBundleExtra("ad"), Ad.class);
        }
        return ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.image_gallery_title);
        ScreenTracker.trackScreen("AdGallery");
        setContentView(R.layout.activity_ad_image_gallery);

        // Defaults to the first image when no position was passed.
        final int position = getIntent().getIntExtra("position", 0);
        ad = loadAd();
        resultIntent = new Intent();

        final SimpleAd.Images images = ad.getImages();
        // The page total comes from the number of image ids and is used only for the indicator
        // text.
        pageCount = images.getIds().size();
        pageIndicator = (TextView) findViewById(R.id.txt_page);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        final GalleryImageAdapter adapter = new GalleryImageAdapter(getContext(), images);
        adapter.notifyDataSetChanged();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // setCurrentItem runs after the listener is set, so the page callbacks may fire.
        // showPosition is still called explicitly below, so the indicator and result are set even
        // if they do not.
        viewPager.setCurrentItem(position);

        applyOrientation(getResources().getConfiguration());
        showPosition(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    /**
     * Shows the specified {@code position} and stores it in the activity result.
     *
     * @param position The position to show.
     */
    private void showPosition(final int position) {
        if (position != currentPosition) {
            // Positions are zero-based, so position 2 of 7 images shows "3 / 7". The text is
            // rewritten only when the position changes.
            pageIndicator.setText(String.format("%d / %d", position + 1, pageCount));
            currentPosition = position;
        }
        // The result is refreshed on every call, even when the position is unchanged, so the
        // latest position is what the caller receives when the gallery closes.
        setResult(RESULT_OK, resultIntent.putExtra("position", position));
    }

    /**
     * Remembers the orientation of the new configuration if it differs from the stored one.
     *
     * @param configuration New configuration.
     */
    private void applyOrientation(final Configuration configuration) {
        // The field starts at 0, so the first call from onCreate stores any non-zero orientation.
        if (configuration.orientation != orientation) {
            orientation = configuration.orientation;
            switch (orientation) {
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Rounding position plus offset moves the indicator to the next page once a swipe passes
        // halfway. For example, position 2 with offset 0.6 gives round(2.6) = 3, shown as "4 / N".
        showPosition(Math.round(position + positionOffset));
    }

    @Override
    public void onPageSelected(final int position) {
        showPosition(position);
    }
}
