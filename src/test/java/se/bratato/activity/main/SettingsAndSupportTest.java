/*
 * Drives the main screen's settings and support tabs and the contact support form under
 * Robolectric, against the test backend that the Backend rule provides. Each test goes through
 * open(), which first loads categories, locations and memberships and then builds MainActivity on
 * the requested tab. Every asynchronous step is followed by Backend.settle(), so that responses
 * arrive before anything is asserted. The managers are INSTANCE singletons whose state the tests
 * change, and tearDown puts login, data saving and language back after each test so that the next
 * test starts from the same point.
 */
package se.bratato.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.TextView;

import com.efritin.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.activity.ContactSupportActivity;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.memberships.MembershipManager;
import se.bratato.widget.RadioTabStrip;

/** The settings tab, the FAQ in the support tab and the support contact form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSupportTest {
    /**
     * The rule's server also records the requests the app sends, and the contact test reads them
     * back through backend.server.received.
     */
    @Rule
    public Backend backend = new Backend();

    @After
    public void tearDown() {
        // Logging out matters only after the contact test signs in, but it is harmless for the
        // others.
        AccountManager.INSTANCE.logout();
        // Data saving goes back off because the settings test switches it on, and that test
        // expects its click to turn the switch on from off.
        SettingsManager.INSTANCE.setDataSaving(false);
        // The settings test switches the strip to its second language, so the next test would
        // otherwise get reference data in that language.
        SettingsManager.INSTANCE.setLanguage("en_US");
    }

    /**
     * Reference data is fetched before the activity exists so the tab finds it already loaded.
     * subscribe() only starts each request; the settle that follows delivers them.
     */
    private static MainActivity open(MainTab tab) {
        CategoryManager.INSTANCE.fetchCategories().subscribe();
        LocationManager.INSTANCE.getOrFetchLocations().subscribe();
        MembershipManager.INSTANCE.requestMemberships().subscribe();
        Backend.settle();
        // createIntentForItem selects the tab to start on, and setup() takes the activity through
        // creation up to visible. The second settle answers any requests the activity itself sent
        // while starting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntentForItem(RuntimeEnvironment.getApplication(), tab)).setup().get();
        Backend.settle();
        return main;
    }

    @Test
    public void settingsKeepTogglesAndLanguageReloadsReferenceData() {
        // Each click flips a switch. Data saving starts off because of tearDown, so it ends up on;
        // chat messages starts on, as the later unchecked assertion shows.
        MainActivity main = open(MainTab.SETTINGS);
        main.findViewById(R.id.settings_settings_data_saving_switch).performClick();
        main.findViewById(R.id.settings_notifications_switch_chat_messages).performClick();
        assertTrue(SettingsManager.INSTANCE.isDataSaving());
        // Category 2 and the first membership show English names before the switch, which gives a
        // baseline for the reload below.
        assertEquals("Cars", CategoryManager.INSTANCE.getCategory(2).getName());
        assertEquals("Vehicles", MembershipManager.INSTANCE.getMemberships().get(0).getName());
        ((RadioTabStrip) main.findViewById(R.id.settings_settings_language_radio_strip)).setSelectedPosition(1);
        Backend.settle();
        assertEquals("Bilar", CategoryManager.INSTANCE.getCategory(2).getName());
        assertEquals("Fordon", MembershipManager.INSTANCE.getMemberships().get(0).getName());

        // A second, fresh activity reads the switches back from the stored settings. The my-ads
        // switch was never touched, so it shows that switch's stored state, which is on.
        MainActivity again = open(MainTab.SETTINGS);
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_settings_data_saving_switch)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.settings_notifications_switch_chat_messages)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_notifications_switch_my_ads)).isChecked());
    }

    @Test
    public void faqPageContactLinkOpensTheContactForm() {
        MainActivity main = open(MainTab.SUPPORT);
        // The support tab shows the FAQ page in this WebView, and the shadow reports the last URL
        // it was told to load.
        WebView faq = (WebView) main.findViewById(R.id.support_webview);
        assertEquals("https://classifieds.example/en/android/faq", shadowOf(faq).getLastLoadedUrl());
        // A return of false lets the WebView load an ordinary help page itself.
        assertFalse(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "https://classifieds.example/en/stay-safe"));
        // A return of true means the app handles the contact page itself, by starting
        // ContactSupportActivity instead of loading it.
        assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "https://classifieds.example/en/help/contact"));
        assertEquals(ContactSupportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactSupportIsPrefilledWhenSignedInAndSent() {
        // Signing in first gives the form an account to fill the name and email from.
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        ContactSupportActivity contact = Robolectric.buildActivity(ContactSupportActivity.class).setup().get();
        assertEquals("Alice Seller", field(contact, R.id.contact_support_name_input_layout).getText().toString());
        assertEquals("alice@example.com", field(contact, R.id.contact_support_email_input_layout).getText().toString());
        field(contact, R.id.contact_support_message_input_layout).setText("My ad is gone");
        contact.findViewById(R.id.contact_support_send).performClick();
        // Sending is asynchronous, so the request reaches the server only after this settle.
        Backend.settle();
        List<JsonObject> sent = backend.server.received("support_requests");
        // Exactly one request is expected, so a double send would also fail here.
        assertEquals(1, sent.size());
        assertEquals("My ad is gone", sent.get(0).get("message").getAsString());
        // The helpline button starts a dial intent whose data is "tel:" followed by the
        // support_phone string resource.
        contact.findViewById(R.id.contact_support_helpline_call).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals("tel:" + contact.getString(R.string.support_phone), dial.getDataString());
    }

    /**
     * The contact form's inputs are TextInputLayouts; the text lives in the EditText that
     * getEditText returns.
     */
    private static TextView field(ContactSupportActivity activity, int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getEditText();
    }
}
