/*
 * Shows a static buy-now promotion screen with a horizontally tiled cloud background and a link
 * that opens the localized "/buy-now?promo=0" web page through an ACTION_VIEW intent. The screen
 * is tracked through ScreenTracker each time it is created, and again through Google Analytics and
 * Snowplow on every resume.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;

public class BuyNowActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, BuyNowActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenTracker.trackScreen("BuyNow");

        setTitle(StringResources.getString(R.string.buy_now_actionbar_title));
        setContentView(R.layout.activity_buy_now);

        BitmapDrawable cloud = (BitmapDrawable) findViewById(R.id.buy_now_cloud).getBackground();
        // mutate gives this drawable its own state, so changing the tile mode does not affect
        // other users of the same background resource.
        cloud.mutate();
        cloud.setTileModeX(Shader.TileMode.REPEAT);

        View more = findViewById(R.id.buy_now_read_more);
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.buildLocalizedUrl("/buy-now?promo=0"))));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs when the user returns to the screen, so these two trackers can record
        // more views than the onCreate tracking.
        GoogleAnalyticsTracker.sendScreenView("BuyNow");
        SnowplowTracker.trackPageView("BuyNow");
    }

}
