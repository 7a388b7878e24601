/*
 * Safety advice dialog whose text depends on whether the ad is a job. Job ads get job-specific
 * main and watch texts; others get a general main text, and the watch text keeps its layout value.
 * A button opens the full safety page, and the screen view is tracked on each view creation.
 */
package se.bratato.activity.addetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.activity.StaySafeActivity;
import se.bratato.fragment.base.BaseDialogFragment;

public class StaySafeDialog extends BaseDialogFragment {

    private static final String ARGUMENT_IS_JOB = "ARGUMENT_IS_JOB";

    public static StaySafeDialog newInstance(boolean isJob) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_IS_JOB, isJob);
        StaySafeDialog dialog = new StaySafeDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("StaySafeDialog");

        // With attachToRoot true the returned view is the container itself, so the lookups below
        // search within it.
        View root = inflater.inflate(R.layout.dialog_stay_safe, container, true);

        if (getArguments().getBoolean(ARGUMENT_IS_JOB)) {
            ((TextView) root.findViewById(R.id.stay_safe_text)).setText(R.string.stay_safe_job_text);
            ((TextView) root.findViewById(R.id.stay_safe_watch_text)).setText(R.string.stay_safe_job_watch_text);
        } else {
            ((TextView) root.findViewById(R.id.stay_safe_text)).setText(R.string.stay_safe_main_text_non_buy_now);
        }

        // Opens the safety page on top without dismissing this dialog.
        root.findViewById(R.id.stay_safe_more_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(StaySafeActivity.createIntent(getActivity()));
            }
        });

        return root;
    }

}
