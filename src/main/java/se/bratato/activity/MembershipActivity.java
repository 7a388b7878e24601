/*
 * Shows the membership info screen, with the market name filled into its title, heading and body
 * text, and a read-more button that opens a localized web page through an ACTION_VIEW intent. The
 * cloud background is set to repeat horizontally, and page views are reported on each resume.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;

public class MembershipActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, MembershipActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("Membership");

        // Set the ActionBar title.
        String market = getString(R.string.market);
        setTitle(StringResources.formatPhrase(R.string.membership_actionbar_title, new String[]{"market", market}));

        setContentView(R.layout.activity_membership);

        // The cloud view's background must be a BitmapDrawable, or this cast throws.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) findViewById(R.id.membership_cloud).getBackground();
        // mutate gives this view its own drawable state, so changing the tile mode does not alter
        // other views that load the same background resource.
        bitmapDrawable.mutate();
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);

        TextView tv = (TextView) findViewById(R.id.membership_title);
        tv.setText(StringResources.formatPhrase(R.string.membership_title, new String[]{"market", market}));

        tv = (TextView) findViewById(R.id.membership_text);
        tv.setText(StringResources.formatPhrase(R.string.membership_text, new String[]{"market", market}));

        findViewById(R.id.membership_read_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from UiUtils.buildLocalizedUrl for the membership path and goes to
                // whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.buildLocalizedUrl("/membership")));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Membership");
        SnowplowTracker.trackPageView("Membership");
    }
}
