/*
 * Robolectric tests of the account section of the settings tab, run against the Backend rule with
 * a signed-in test account. Setup loads locations, opens a session, settles, and then opens
 * MainActivity directly on the settings tab. Backend replies arrive only when Backend.settle runs,
 * so the click helper settles after every tap and checks come afterwards. User notices are
 * gathered by the Notices rule, and each test compares them with an exact list. Teardown logs out,
 * because the session lives in the AccountManager singleton shared by all tests.
 */
package se.bratato.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.filter.LocationActivity;
import se.bratato.api.models.request.Account;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.request.Login;
import se.bratato.api.models.request.Profile;
import se.bratato.ads.query.AdFilter;
import se.bratato.json.Json;
import se.bratato.locations.LocationManager;
import se.bratato.widget.fieldview.LocationViewFieldView;
import se.bratato.notify.Notices;

/**
 * The account parts of the settings tab: profile, password, pick-up code, log out, and a 401 from any call.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    @Rule
    public Backend backend = new Backend();
    /**
     * take() is compared with complete lists, so an extra or missing notice fails the test as
     * surely as a wrong one.
     */
    @Rule
    public Notices notices = new Notices();

    private MainActivity main;

    @Before
    public void openSettingsSignedIn() {
        // Both requests are subscribed before one settle, so the locations and the session are
        // ready before the activity is built.
        LocationManager.INSTANCE.getOrFetchLocations().subscribe();
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        // createIntentForItem opens MainActivity straight on the settings tab, so the profile
        // fields exist without any navigation.
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntentForItem(RuntimeEnvironment.getApplication(), MainTab.SETTINGS)).setup().get();
        Backend.settle();
    }

    @After
    public void logOut() {
        AccountManager.INSTANCE.logout();
    }

    @Test
    public void editProfileNameAndLocation() {
        TextInputLayout name = (TextInputLayout) main.findViewById(R.id.settings_contact_panel_name_layout);
        assertEquals("Alice Seller", name.getEditText().getText().toString());
        // An empty name is refused: the field shows an error and the incorrect-information notice
        // is raised, and no update is sent.
        name.getEditText().setText("");
        click(main.findViewById(R.id.settings_contact_panel_update_button));
        assertNotNull(name.getError());

        name.getEditText().setText("Alice Svensson");
        // pickLocation also taps the update button, so this one save stores both the new name and
        // location 5.
        pickLocation(5);

        assertEquals("Alice Svensson", AccountManager.INSTANCE.getProfile().getName());
        assertEquals(Integer.valueOf(5), AccountManager.INSTANCE.getProfile().getLocation());
        assertEquals(Arrays.asList(main.getString(R.string.default_notification_incorrect_information),
                main.getString(R.string.settings_user_details_updated)), notices.take());
    }

    @Test
    public void changePasswordChecksOldOne() {
        // A confirmation that differs from the new password puts the error on the confirmation
        // field and raises the incorrect-information notice.
        change("secret1", "secret8", "secret9");
        assertNotNull(layout(R.id.settings_change_password_confirm_layout).getError());
        // A wrong current password puts the error on the current-password field and raises the
        // password error notice.
        change("wrong11", "secret8", "secret8");
        assertNotNull(layout(R.id.settings_change_password_current_layout).getError());
        change("secret1", "secret8", "secret8");
        assertEquals(Arrays.asList(main.getString(R.string.default_notification_incorrect_information),
                main.getString(R.string.settings_password_notification_error),
                main.getString(R.string.settings_password_notification_success)), notices.take());

        // Signing in again with the new password proves the server stored the change.
        AccountManager.INSTANCE.logout();
        AccountManager.INSTANCE.createSession("alice@example.com", "secret8").subscribe();
        Backend.settle();
        assertTrue(AccountManager.INSTANCE.isLoggedIn());
    }

    /** An account made by registration has no location: it signs in while the tab is open, then opens it anew. */
    @Test
    public void newAccountWithoutLocationSetsOneChangesPasswordAndLogsOut() {
        // The new account signs in while the tab is open; the drawer tap then opens the settings
        // tab again for that account.
        AccountManager.INSTANCE.logout();
        AccountManager.INSTANCE.createAccount(new CreateAccount(new Account(new Profile("Dave Doe"),
                new Login("dave@example.com", "secret9")))).subscribe();
        Backend.settle();
        click(main.findViewById(R.id.main_drawer_settings));
        assertEquals(null, ((LocationViewFieldView) main.findViewById(R.id.settings_contact_panel_location)).getView().getLocation());
        pickLocation(5);
        assertEquals(Integer.valueOf(5), AccountManager.INSTANCE.getProfile().getLocation());
        change("secret9", "secret8", "secret8");
        click(main.findViewById(R.id.settings_log_out));
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        assertEquals(Arrays.asList(main.getString(R.string.settings_user_details_updated),
                main.getString(R.string.settings_password_notification_success),
                main.getString(R.string.settings_login_notification_logged_out)), notices.take());
    }

    @Test
    public void pickUpCodeAndBuyNowLine() {
        // The pick-up code is shown as digits separated by spaces.
        assertEquals("4 8 2 9 1 3", ((TextView) main.findViewById(R.id.settings_pick_up_code)).getText().toString());
        click(main.findViewById(R.id.settings_buy_now_phone_number));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills in the dialler with the configured number; it places no call.
        assertEquals("tel:" + main.getString(R.string.buy_now_phone), dial.getDataString());
    }

    @Test
    public void logOutClearsSession() {
        click(main.findViewById(R.id.settings_log_out));
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        assertEquals(null, AccountManager.INSTANCE.getProfile());
        assertEquals(main.getString(R.string.drawer_login),
                ((TextView) main.findViewById(R.id.main_drawer_login)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.settings_log_out).getVisibility());
        assertEquals(Collections.singletonList(main.getString(R.string.settings_login_notification_logged_out)),
                notices.take());
    }

    @Test
    public void unauthorizedAnswerLogsOutWithNotice() {
        // The backend no longer knows the session: the next call is answered 401.
        AccountManager.INSTANCE.setAuthToken("expired");
        // Opening the tab makes a backend call with the expired token, and the 401 reply logs the
        // account out.
        main.findViewById(R.id.main_drawer_settings).performClick();
        Backend.settle();
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        assertEquals(Collections.singletonList(main.getString(R.string.default_notification_error_unauthorized)),
                notices.take());
    }

    /**
     * Skips the real picker: it checks that LocationActivity was requested, returns an AdFilter
     * for the given id as JSON under "extras", and then taps update to save.
     */
    private void pickLocation(int id) {
        click(((LocationViewFieldView) main.findViewById(R.id.settings_contact_panel_location)).getView());
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("extras", Json.toJson(new AdFilter.Builder(id).build())));
        click(main.findViewById(R.id.settings_contact_panel_update_button));
    }

    /**
     * Fills all three password fields before tapping change, so each call tests one whole attempt.
     */
    private void change(String current, String password, String confirmation) {
        layout(R.id.settings_change_password_current_layout).getEditText().setText(current);
        layout(R.id.settings_change_password_new_layout).getEditText().setText(password);
        layout(R.id.settings_change_password_confirm_layout).getEditText().setText(confirmation);
        click(main.findViewById(R.id.settings_change_password_button));
    }

    private TextInputLayout layout(int id) {
        return (TextInputLayout) main.findViewById(id);
    }

    /**
     * Settling after every tap lets the backend reply and any notice arrive before the caller
     * checks anything.
     */
    private static void click(View view) {
        view.performClick();
        Backend.settle();
    }
}
