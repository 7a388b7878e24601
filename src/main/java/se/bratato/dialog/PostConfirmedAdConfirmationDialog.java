/*
 * Full-screen, transparent activity shown after an ad is confirmed, built from a PostAd passed as
 * JSON in the launch intent. show launches it at most once per token at a time: the token goes
 * into a static set before launch and is removed in onDestroy, so a repeated show with the same
 * token is ignored until that instance is destroyed. The note changes for job ads, and a buy-now
 * pick-up code is shown when present. Each button opens another screen and finishes this one, and
 * a touch on the background dismisses it.
 */
package se.bratato.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.efritin.R;

import java.util.HashSet;
import java.util.Set;

import se.bratato.Feature;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.BuyNowActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.api.models.response.PostAd;
import se.bratato.json.Json;
import se.bratato.ui.ViewUtils;

/**
 * Provide a dismissible dialog containing a message, buttons which finishes the activity and
 * starts activities.
 */
public class PostConfirmedAdConfirmationDialog extends BaseActivity {

    /**
     * Process-wide and shared by all instances; holds the tokens whose screen has been launched
     * but not yet destroyed.
     */
    private static final Set<String> pendingTokens = new HashSet<>();

    public static void show(final Context context, final String token, final PostAd postAd) {
        if (!pendingTokens.contains(token)) {
            pendingTokens.add(token);
            final Intent intent = new Intent(context, PostConfirmedAdConfirmationDialog.class);
            intent.putExtra("EXTRA_TOKEN", token);
            intent.putExtra("EXTRA_POST_AD", Json.toJson(postAd));
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_post_confirmed_ad);

        Window window = getWindow();
        // The transparent, full-size window lets the root view cover the screen and act as the
        // area outside the dialog.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Touches that no child button consumed reach the root, where the first ACTION_DOWN
        // finishes the activity.
        findViewById(R.id.dialog_confirmed_ad_root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                    handled = true;
                }
                return handled;
            }
        });

        Intent intent = getIntent();
        PostAd postAd = Json.fromJson(intent.getStringExtra("EXTRA_POST_AD"), PostAd.class);
        assert postAd != null;

        // The job text replaces the default note only when the ad is a job and the feature flag is
        // on.
        if (postAd.getAd().isJob() && Feature.JOB_AD_PRICE_NOTE.isEnabled()) {
            TextView pleaseNote = (TextView) findViewById(R.id.dialog_confirmed_ad_please_note);
            pleaseNote.setText(R.string.dialog_confirmed_ad_job_text);
        }

        findViewById(R.id.dialog_confirmed_ad_buy_now_track_ad).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity(MainTab.MY_ACCOUNT);
                    finish();
                }
            });

        final TextView pickUpCode = (TextView) findViewById(R.id.dialog_confirmed_ad_buy_now_pick_up_code);

        if (postAd.getAd().getFeatures().isBuyNow() && postAd.hasPickUpCode()) {
            // replace("", " ") inserts a space between every character and at both ends, and trim
            // drops the ends, so "4821" becomes "4 8 2 1".
            pickUpCode.setText(postAd.getPickUpCode().replace("", " ").trim());
        } else {
            // Without buy-now or a pick-up code, the whole buy-now section is hidden.
            ViewUtils.setVisible(findViewById(R.id.dialog_post_confirmed_buy_now_ad), false);
        }

        findViewById(R.id.dialog_confirmed_ad_buy_now_learn).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(BuyNowActivity.createIntent(PostConfirmedAdConfirmationDialog.this));
                    finish();
                }
            });

        findViewById(R.id.dialog_confirmed_ad_browse).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMainActivity(MainTab.SERP);
                    finish();

                }
            });

        findViewById(R.id.dialog_confirmed_ad_post_another_ad).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PostEditAdActivity.createIntent(PostConfirmedAdConfirmationDialog.this));
                    finish();
                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the token so a later show with it launches the screen again.
        pendingTokens.remove(getIntent().getStringExtra("EXTRA_TOKEN"));
    }
}
