/*
 * Full-screen view of a longer text: the title goes to the activity's title bar and the full
 * description below it, both passed as arguments.
 */
package se.bratato.activity.addetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.fragment.base.BaseFragment;

public class SeeMoreFragment extends BaseFragment {

    public static SeeMoreFragment newInstance(String title, String description) {
        SeeMoreFragment fragment = new SeeMoreFragment();
        Bundle bundle = new Bundle();
        // Plain string keys; createView reads the same keys back.
        bundle.putString("title", title);
        bundle.putString("description", description);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast ties this fragment to AdDetailActivity; any other host throws
        // ClassCastException.
        AdDetailActivity activity = (AdDetailActivity) getActivity();

        activity.setTitle(getArguments().getString("title"));

        View view = inflater.inflate(R.layout.fragment_see_more, container, false);

        TextView description = (TextView) view.findViewById(R.id.see_more_description);
        description.setText(getArguments().getString("description"));

        return view;
    }

}
