/*
 * Static stay-safe info screen that sets its title and inflates its layout; it reads no extras, so
 * createIntent needs only a context.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.efritin.R;

/**
 * Stay Safe Screen
 */
public class StaySafeActivity extends BaseActivity {

    public static Intent createIntent(final Context context) {
        return new Intent(context, StaySafeActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.stay_safe_actionbar_title));
        setContentView(R.layout.activity_stay_safe);
    }
}
