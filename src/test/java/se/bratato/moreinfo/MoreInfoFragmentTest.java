/*
 * Opens MainActivity, moves to the more-info and settings screens, and checks that each info page
 * starts and shows text. The open helper taps an entry, checks the started intent's target, builds
 * that activity from the intent and requires more than 100 characters of text in its content. The
 * debug checks read DebugInfoFragment's static request delay after typing, and the last test reads
 * the clipboard after repeated taps.
 */
package se.bratato.moreinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.efritin.R;

import se.bratato.Backend;
import se.bratato.activity.BannerActivity;
import se.bratato.activity.ContactSupportActivity;
import se.bratato.activity.DebugInfoActivity;
import se.bratato.activity.LicensesActivity;
import se.bratato.activity.MarketActivity;
import se.bratato.activity.PrivacyPolicyActivity;
import se.bratato.activity.TermsConditionsActivity;
import se.bratato.activity.WebViewActivity;
import se.bratato.activity.main.MainActivity;
import se.bratato.fragment.DebugInfoFragment;

@RunWith(RobolectricTestRunner.class)
public class MoreInfoFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private MainActivity main;

    /** Taps a more-info entry and opens the page it starts. */
    private Activity open(int entryId, Class<? extends Activity> page) {
        main.findViewById(entryId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        // text gathers every TextView's text under the content view, so a page passes even with
        // its text spread over many views; the page's simple name is the failure message.
        assertTrue(page.getSimpleName(), text(activity.findViewById(android.R.id.content)).length() > 100);
        return activity;
    }

    /**
     * Works depth first: a view's own text comes first, then its children's in order. Non-text
     * views add nothing, and for a leaf the loop ends at once because the instanceof check fails.
     */
    private static String text(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void everyInfoPageOpensWithItsText() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        Backend.settle();
        main.findViewById(R.id.main_drawer_more).performClick();
        Backend.settle();

        Activity market = open(R.id.more_info_market, MarketActivity.class);
        TextView contactUs = (TextView) market.findViewById(R.id.market_text_five);
        ((Spanned) contactUs.getText()).getSpans(0, contactUs.length(), ClickableSpan.class)[0].onClick(contactUs);
        assertEquals(ContactSupportActivity.class.getName(),
                shadowOf(market).getNextStartedActivity().getComponent().getClassName());
        open(R.id.more_info_terms, TermsConditionsActivity.class);
        open(R.id.more_info_privacy, PrivacyPolicyActivity.class);
        open(R.id.more_info_licenses, LicensesActivity.class);
        Activity banner = open(R.id.more_info_advertising, BannerActivity.class);
        banner.findViewById(R.id.banner_read_more).performClick();
        assertTrue(shadowOf(banner).getNextStartedActivity().getDataString().endsWith("/advertising"));

        // The debug page: build info, a request delay typed in, and any URL opened in the web view.
        Activity debug = open(R.id.more_info_debug_info, DebugInfoActivity.class);
        assertEquals("1.1.04", ((TextView) debug.findViewById(R.id.debug_version_name)).getText().toString());
        ((EditText) debug.findViewById(R.id.debug_delay)).setText("2");
        // The sleep gives the typed delay time to take effect before getRequestDelay is read;
        // clearing the field brings the delay back to 0.
        Thread.sleep(1000);
        assertEquals(2, DebugInfoFragment.getRequestDelay());
        ((EditText) debug.findViewById(R.id.debug_delay)).setText("");
        Thread.sleep(1000);
        assertEquals(0, DebugInfoFragment.getRequestDelay());
        ((EditText) debug.findViewById(R.id.debug_web_url)).setText("https://classifieds.example/help");
        debug.findViewById(R.id.debug_load_url).performClick();
        Intent web = shadowOf(debug).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://classifieds.example/help", web.getStringExtra("webUrl"));
    }

    @Test
    public void settingsTitleTappedSevenTimesCopiesBuildInfo() {
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        main.findViewById(R.id.main_drawer_settings).performClick();
        Backend.settle();
        // The seventh tap copies the build text; the clipboard's first item must match it exactly,
        // as two lines split by a newline.
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.settings_settings_title).performClick();
        }
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("efritin-release-c8ad00a\n1.1.04/104 2017-09-27T13:01Z",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
