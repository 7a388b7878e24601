/*
 * Dialog body asking the user to apply for a job at an external address. It shows the job title
 * inside a localized phrase and the address below it, both taken from the Bundle filled by
 * newInstance.
 */
package se.bratato.activity.addetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.resources.StringResources;

public class JobUrlFragment extends BaseDialogFragment {

    private static final String ARG_JOB_TITLE = "ARG_JOB_TITLE";
    private static final String ARG_URL = "ARG_URL";

    public static JobUrlFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString(ARG_JOB_TITLE, title);
        args.putString(ARG_URL, url);

        JobUrlFragment fragment = new JobUrlFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        View root = inflater.inflate(R.layout.dialog_apply_job_url, container, true);

        TextView series = (TextView) root.findViewById(R.id.apply_job_url_text);
        // The pair fills the phrase's job_title placeholder with the stored title.
        series.setText(StringResources.formatPhrase(R.string.ad_detailed_job_apply_popup_url_text,
                new String[]{"job_title", getArguments().getString(ARG_JOB_TITLE)}));

        TextView url = (TextView) root.findViewById(R.id.apply_job_url_url);
        url.setText(getArguments().getString(ARG_URL));

        return root;
    }

}
