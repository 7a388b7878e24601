/*
 * Shows a static licenses page with a localized action bar title and reports a page view to both
 * analytics trackers.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.efritin.R;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;

public class LicensesActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, LicensesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.licenses_actionbar_title));
        setContentView(R.layout.activity_licenses);
    }

    @Override
    protected void onResume() {
        // Tracking sits in onResume, so each return to this screen counts as another view.
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Licenses");
        SnowplowTracker.trackPageView("Licenses");
    }
}
