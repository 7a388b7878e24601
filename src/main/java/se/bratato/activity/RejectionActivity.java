/*
 * Shows why an ad was rejected and sends the user on to edit it. The ad arrives as a JSON string
 * in the intent and onCreate decodes it. If there is no rejection to show, it goes straight to the
 * editor; otherwise it lists the rejection and waits for the edit button. Both paths end in
 * openPostEdit.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.json.Json;
import se.bratato.ui.RejectionViews;

public class RejectionActivity extends BaseActivity {

    private SimpleAd simpleAd;

    public static Intent createIntent(final Context context, final SimpleAd simpleAd) {
        Intent intent = new Intent(context, RejectionActivity.class);
        // The extra key must match the one onCreate reads back, or the decoded ad is missing.
        intent.putExtra("EXTRA_SIMPLE_AD", Json.toJson(simpleAd));
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.rejection_screen_title);

        setContentView(R.layout.activity_rejection);

        simpleAd = Json.fromJson(getIntent().getStringExtra("EXTRA_SIMPLE_AD"), SimpleAd.class);

        // && binds tighter than ||, so the editor opens when the rejection is null, or when it has
        // no reasons and no other text; no reasons but a non-empty other text still shows the
        // panel.
        if (simpleAd.getRejection() == null
                || simpleAd.getRejection().getReasons().isEmpty()
                && StringUtils.isEmpty(simpleAd.getRejection().getOther())) {

            openPostEdit();
        } else {
            RejectionViews.showRejections(this, (LinearLayout) findViewById(R.id.activity_rejection_panel),
                    simpleAd.getRejection());

            findViewById(R.id.activity_rejection_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openPostEdit();
                }
            });
        }
    }

    private void openPostEdit() {
        // Finishing before starting the editor takes this screen off the back stack, so back from
        // the editor does not return here.
        finish();
        startActivity(PostEditAdActivity.createIntent(this, simpleAd.getId()));
    }
}
