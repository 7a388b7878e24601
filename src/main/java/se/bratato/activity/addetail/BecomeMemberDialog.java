/*
 * Shows a full-screen dialog explaining how to become a member. It fills three texts with the
 * localized market name and a membership phone number, and opens the localized /membership web
 * page when the "more" text is tapped.
 */
package se.bratato.activity.addetail;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

/**
 * Dialog fragment that tells the user about becoming a member.
 */
public class BecomeMemberDialog extends BaseDialogWindowFragment {

    public static BecomeMemberDialog newInstance() {
        // Takes no arguments, so nothing is stored in the fragment's arguments.
        final BecomeMemberDialog fragment = new BecomeMemberDialog();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Window window = getDialog().getWindow();
        // ColorDrawable(0) is a fully transparent color, so only the inflated layout is visible.
        // This runs in onActivityCreated, when getDialog() already has a window.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // MATCH_PARENT in both directions stretches the dialog window over the whole screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("BecomeMemberDialog");

        // With attachToRoot set to true, inflate returns the container itself rather than the
        // inflated layout. The lookups below and the returned view therefore start from the
        // container.
        final View root = inflater.inflate(R.layout.dialog_become_member, container, true);
        final TextView aboutTextView = (TextView) root.findViewById(R.id.dialog_become_member_about_text);
        final TextView howTextView = (TextView) root.findViewById(R.id.dialog_become_member_how_text);
        final TextView moreOnTextView = (TextView) root.findViewById(R.id.dialog_become_member_more);
        String market = getString(R.string.market);
        aboutTextView.setText(
                StringResources.formatPhrase(R.string.dialog_become_member_about_text, new String[]{"market", market})
        );
        howTextView.setText(
                StringResources.formatPhrase(R.string.dialog_become_member_how_text, new String[]{"market", market,
                        "membership_phone", getString(R.string.membership_phone)})
        );
        moreOnTextView.setText(
                StringResources.formatPhrase(R.string.dialog_become_member_more, new String[]{"market", market})
        );
        moreOnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsTracker.sendTap("BecomeMemberDialog", "More");
                // buildLocalizedUrl turns the "/membership" path into a full URL, which
                // ACTION_VIEW hands to whichever app handles web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UiUtils.buildLocalizedUrl("/membership"))));
            }
        });
        return root;
    }
}
