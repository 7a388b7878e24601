/*
 * Full-screen, transparent activity shown when a posted ad is not published, built from a PostAd
 * passed as JSON in the launch intent. The show and onDestroy pair below lets it be launched at
 * most once per token at a time. A listing-fee ad with a payment URL gets a pay-now layout, and an
 * account over its subscription limit gets a warning naming this month and next. Otherwise the
 * layout stays as inflated. Buttons open another screen and finish this one, and a touch on the
 * background dismisses it.
 */
package se.bratato.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.efritin.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import se.bratato.activity.BaseActivity;
import se.bratato.activity.MembershipActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.api.models.response.PostAd;
import se.bratato.json.Json;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;

/**
 * Provide a dismissible dialog containing a message, buttons which finishes the activity and
 * starts activities.
 */
public class UnpublishedAdConfirmationDialog extends BaseActivity {

    /**
     * Static, so shared across instances in the process; a token stays here from show until that
     * activity's onDestroy.
     */
    private static final Set<String> pendingTokens = new HashSet<>();

    public static void show(final Context context, final String token, final PostAd postAd) {
        // A second call with a token already present does nothing.
        if (!pendingTokens.contains(token)) {
            pendingTokens.add(token);
            final Intent intent = new Intent(context, UnpublishedAdConfirmationDialog.class);
            intent.putExtra("EXTRA_TOKEN", token);
            intent.putExtra("EXTRA_POST_AD", Json.toJson(postAd));
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since window features can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_post_unpublished_ad);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        final PostAd postAd = Json.fromJson(getIntent().getStringExtra("EXTRA_POST_AD"), PostAd.class);

        View root = findViewById(R.id.dialog_unpublished_ad_root);
        // Touches that no child consumed reach the root, and the first ACTION_DOWN dismisses the
        // screen.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                    handled = true;
                }
                return handled;
            }
        });

        final View learnMembership = findViewById(R.id.dialog_unpublished_ad_learn_membership);
        learnMembership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(MembershipActivity.createIntent(getContext()));
                finish();
            }
        });


        final View postAnotherAd = findViewById(R.id.dialog_unpublished_ad_post_another_ad);
        postAnotherAd.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(PostEditAdActivity.createIntent(getContext()));
                    finish();
                }
            });

        final View browse = findViewById(R.id.dialog_unpublished_ad_browse);
        browse.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startMainActivity(MainTab.SERP);
                    finish();
                }
            });

        final View payNowButton = findViewById(R.id.dialog_unpublished_ad_pay_now_btn);
        payNowButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the payment URL in whatever app handles ACTION_VIEW for it; postAd is
                    // final so that this handler can read it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(postAd.getPaymentUrl())));
                    finish();
                }
            });

        final TextView pleaseNote = (TextView) findViewById(R.id.dialog_unpublished_ad_please_note);
        final View divider = findViewById(R.id.dialog_unpublished_ad_divider);
        final View paymentLogo = findViewById(R.id.dialog_unpublished_ad_payment_logo);
        final View acceptCard = findViewById(R.id.dialog_unpublished_ad_accept_card);
        final View otherOptions = findViewById(R.id.dialog_unpublished_ad_other_options);

        // Both conditions are needed: the listing-fee flag without a payment URL falls through to
        // the subscription check.
        boolean isListingFeeAd = postAd.getAd().getFeatures().isListingFee() && postAd.hasPaymentUrl();
        if (isListingFeeAd) {
            // Shows the payment controls and hides the divider and the post-another and browse
            // buttons, leaving pay now as the main action.
            ViewUtils.setVisibility(View.VISIBLE, payNowButton, paymentLogo, acceptCard, otherOptions);
            ViewUtils.setVisibility(View.GONE, divider, postAnotherAd, browse);
            pleaseNote.setText(R.string.dialog_unpublished_ad_text_pay_now);
        } else if (postAd.getSubscription().getStatus() == PostAd.Status.OVER_LIMIT) {
            final Calendar c = Calendar.getInstance();
            // Full month names in the default locale.
            final SimpleDateFormat format = new SimpleDateFormat("MMMM");
            final String currentMonth = format.format(c.getTime());
            // Adding one month rolls the year when needed, so December is followed by January.
            c.add(Calendar.MONTH, 1);
            final String nextMonth = format.format(c.getTime());

            ((ImageView) findViewById(R.id.dialog_unpublished_ad_icon)).setImageResource(R.drawable.icon_warning_large_red);
            ((TextView) findViewById(R.id.dialog_unpublished_ad_title)).setText(R.string.dialog_unpublished_ad_title_over_limit);
            // Fills the named placeholders current_month, market and next_month in the over-limit
            // text.
            pleaseNote.setText(
                StringResources.formatPhrase(
                    R.string.dialog_unpublished_ad_text_over_limit,
                    "current_month", currentMonth,
                    "market", StringResources.getString(R.string.market),
                    "next_month", nextMonth));

            // The membership link takes the place of the post-another button.
            ViewUtils.setVisible(learnMembership, true);
            ViewUtils.setVisibility(View.GONE, postAnotherAd, divider);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the token so a later show with it launches the screen again.
        pendingTokens.remove(getIntent().getStringExtra("EXTRA_TOKEN"));
    }
}
