/*
 * Safety advice dialog with a link inside its text that opens the support contact screen, a button
 * to the full safety page, and a back button that closes it. Each time the view is created, the
 * screen view is tracked.
 */
package se.bratato.activity.addetail;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.activity.ContactSupportActivity;
import se.bratato.activity.StaySafeActivity;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.resources.StringResources;
import se.bratato.ui.ClickableLinkSpan;
import org.apache.commons.lang3.StringUtils;

public class StaySafeBuyNowDialog extends BaseDialogFragment {

    public static StaySafeBuyNowDialog newInstance() {
        return new StaySafeBuyNowDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("StaySafeBuyNowDialog");

        View root = inflater.inflate(R.layout.dialog_stay_safe_buy_now, container, true);

        String word = getString(R.string.stay_safe_buy_now_wary_report);
        // The localized word is put into the report placeholder, so its position has to be
        // searched for rather than fixed.
        String text = StringResources.formatPhrase(R.string.stay_safe_buy_now_wary_text, new String[]{"report", word});

        // The formatted phrase must contain the word: for the text "Be wary and report it" and the
        // word "report", start is 12 and the span covers 12 to 18.
        int start = StringUtils.indexOf(text, word);
        SpannableString spannable = new SpannableString(text);
        ClickableLinkSpan span = new ClickableLinkSpan(getContext());
        span.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ContactSupportActivity.createIntent(getContext()));
            }
        });
        // SPAN_EXCLUSIVE_EXCLUSIVE stops the link from growing if text is inserted at either edge.
        spannable.setSpan(span, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView wary = (TextView) root.findViewById(R.id.stay_safe_buy_now_wary_text);
        wary.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass touches to the span, so the link
        // could not be clicked.
        wary.setMovementMethod(LinkMovementMethod.getInstance());

        root.findViewById(R.id.stay_safe_buy_now_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(StaySafeActivity.createIntent(getActivity()));
            }
        });

        root.findViewById(R.id.stay_safe_buy_now_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return root;
    }

}
