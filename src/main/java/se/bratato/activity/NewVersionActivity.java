/*
 * Announces a newer app version and links to its store page. start launches the screen at most
 * once while an instance exists: the static isLaunched flag is set on launch and cleared in
 * onDestroy. A required update replaces the whole task and hides the Later button, while a
 * recommended update can be dismissed with Later.
 */
package se.bratato.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.resources.StringResources;

public class NewVersionActivity extends BaseActivity {

    /**
     * Static, so it is shared by every caller in the process and is not kept across process
     * restarts.
     */
    private static boolean isLaunched;
    private static final String EXTRA_REQUIRED = "EXTRA_REQUIRED";

    public static void start(Context context, boolean required) {
        if (!isLaunched) {
            Intent intent = new Intent(context, NewVersionActivity.class);
            if (required) {
                // NEW_TASK together with CLEAR_TASK removes every activity already in the task,
                // leaving this screen as its only one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            intent.putExtra(EXTRA_REQUIRED, required);
            context.startActivity(intent);
            isLaunched = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.market));
        setContentView(R.layout.activity_new_version);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
        }

        // getExtras is non-null only because start always puts EXTRA_REQUIRED; launching this
        // activity any other way would make this line throw.
        boolean required = getIntent().getExtras().getBoolean(EXTRA_REQUIRED);
        if (required) {
            ((TextView) findViewById(R.id.new_version_text)).setText(StringResources
                    .formatPhrase(R.string.new_version_required_text_swap, new String[] {"app_name",
                            getString(R.string.app_name)}));
            findViewById(R.id.new_version_later).setVisibility(View.GONE);
        } else {
            // If this activity was started we know a recommended version of the app was available.
            ((TextView) findViewById(R.id.new_version_text))
                    .setText(StringResources.formatPhrase(
                            R.string.new_version_recommended_available_swap, new String[] {"app_name",
                            getString(R.string.app_name)}));
            findViewById(R.id.new_version_later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        findViewById(R.id.new_version_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme targets the store app; when no app handles it,
                    // ActivityNotFoundException leads to opening the same page over http in a
                    // browser.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.marketplace")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.example.marketplace")));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isLaunched = false;
    }
}
