/*
 * Fills the market info screen with phrases in which the market name, and in one case the country,
 * replace placeholders. The last phrase embeds the contact support title and turns that substring
 * into a clickable span that opens ContactSupportActivity. Page views are reported on every
 * resume.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.resources.StringResources;
import se.bratato.ui.ClickableLinkSpan;

public class MarketActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, MarketActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        // formatPhrase takes placeholder names and their values in alternating order within the
        // array; the same formatted title fills both the action bar and the heading view.
        String title = StringResources.formatPhrase(R.string.market_title, new String[]{"market",
                StringResources.getString(R.string.market)});
        setTitle(title);
        TextView heading = (TextView) findViewById(R.id.market_title);
        heading.setText(title);
        TextView firstText = (TextView) findViewById(R.id.market_text_one);
        firstText.setText(StringResources.formatPhrase(R.string.market_text_one, new String[]{"market",
                StringResources.getString(R.string.market)}));
        TextView secondText = (TextView) findViewById(R.id.market_text_two);
        secondText.setText(StringResources.formatPhrase(R.string.market_text_two, new String[]{"market",
                StringResources.getString(R.string.market)}));
        TextView thirdText = (TextView) findViewById(R.id.market_text_three);
        // This phrase takes two pairs, market and country, so its array holds four entries.
        thirdText.setText(StringResources.formatPhrase(R.string.market_text_three, new String[]{"market",
                StringResources.getString(R.string.market), "country", StringResources
                        .getString(R.string.market_country)}));
        TextView fourthText = (TextView) findViewById(R.id.market_text_four);
        fourthText.setText(StringResources.formatPhrase(R.string.market_text_four, new String[]{"market",
                StringResources.getString(R.string.market)}));

        String linkedText = StringResources
                .getString(R.string.contact_support_action_bar_title);
        String text = StringResources.formatPhrase(R.string.market_text_five, new String[]{"contact_us",
                linkedText});
        // The span covers the first occurrence of linkedText in the formatted phrase: with text
        // "Write to Contact us" and linkedText "Contact us", start is 9 and the span ends at 19.
        // The phrase must contain linkedText, because StringUtils.indexOf returns -1 when it is
        // absent.
        int contactUsStart = StringUtils.indexOf(text, linkedText);
        SpannableString string = new SpannableString(text);
        ClickableLinkSpan linkedTextSpan = new ClickableLinkSpan(this);
        linkedTextSpan.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(ContactSupportActivity.createIntent(getContext()));
            }
        });
        string.setSpan(linkedTextSpan, contactUsStart, (contactUsStart + linkedText.length()),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView fifthText = (TextView) findViewById(R.id.market_text_five);
        fifthText.setText(string);
        // Without LinkMovementMethod the TextView does not pass touches to the clickable span, and
        // the link would not react.
        fifthText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Market");
        SnowplowTracker.trackPageView("Market");
    }
}
