/*
 * Inflates the debug information layout and adds no behaviour of its own.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.efritin.R;

public class DebugInfoActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, DebugInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_info);
    }

}
