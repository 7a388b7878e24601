/*
 * Shows the terms and conditions, hiding the sections of features that are switched off. onCreate
 * inflates the full layout and then hides, for each disabled Feature flag, the title and text
 * views of the paid-service, buy-now and membership sections. onResume reports a screen view each
 * time the screen comes back.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.efritin.R;

import se.bratato.Feature;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.ui.ViewUtils;

public class TermsConditionsActivity extends BaseActivity {

    public static Intent createIntent(final Context context) {
        return new Intent(context, TermsConditionsActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.terms_conditions_actionbar_title));
        setContentView(R.layout.activity_terms_conditions);

        // Each flag is checked on its own, and views are only hidden here, never shown, so the
        // flags are read once per creation.
        if (! Feature.PAID_SERVICE.isEnabled()) {
            ViewUtils.setVisibility(View.GONE,
                    findViewById(R.id.terms_conditions_paid_content_title),
                    findViewById(R.id.terms_conditions_paid_content_text_one),
                    findViewById(R.id.terms_conditions_paid_content_text_two),
                    findViewById(R.id.terms_conditions_paid_content_text_three)
            );
        }

        // The buy-now section spans ten views, including the buyer and seller undertaking texts
        // and their points.
        if (! Feature.BUY_NOW.isEnabled()) {
            ViewUtils.setVisibility(View.GONE,
                    findViewById(R.id.terms_conditions_buy_now_service_title),
                    findViewById(R.id.terms_conditions_buy_now_service_text_one),
                    findViewById(R.id.terms_conditions_buy_now_service_text_two),
                    findViewById(R.id.terms_conditions_buy_now_service_text_three),
                    findViewById(R.id.terms_conditions_buy_now_service_text_four),
                    findViewById(R.id.terms_conditions_buy_now_service_text_five),
                    findViewById(R.id.terms_conditions_buy_now_service_buyer_undertake_text),
                    findViewById(R.id.terms_conditions_buy_now_service_buyer_undertake_points),
                    findViewById(R.id.terms_conditions_buy_now_service_seller_undertake_text),
                    findViewById(R.id.terms_conditions_buy_now_service_seller_undertake_points)
            );
        }

        if (! Feature.MEMBERSHIP.isEnabled()) {
            ViewUtils.setVisibility(View.GONE,
                    findViewById(R.id.terms_conditions_membership_title),
                    findViewById(R.id.terms_conditions_membership_text_one),
                    findViewById(R.id.terms_conditions_membership_text_two),
                    findViewById(R.id.terms_conditions_membership_text_three)
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, so returning from another screen counts as a new view.
        GoogleAnalyticsTracker.sendScreenView("Terms");
        SnowplowTracker.trackPageView("Terms");
    }
}
