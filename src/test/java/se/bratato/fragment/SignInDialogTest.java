/*
 * Exercises the sign-in dialog of MainActivity against the test backend. It covers email sign-in,
 * the form's validation and error notices, and Facebook sign-in through the test account hook on
 * LoginManager. It also covers the follow-up step that asks for an email or phone, and the
 * forgotten-password dialog. Each test starts from openSignIn, which builds MainActivity, lets the
 * backend settle and opens the dialog from the drawer. Dialogs are found by fragment tag, so a
 * null lookup means the dialog was dismissed. The click helper settles the backend after every
 * tap, and logOut clears both the shared account state and the Facebook test account.
 */
package se.bratato.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.main.MainActivity;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.models.response.Session;
import se.bratato.cache.ObjectCache;
import se.bratato.notify.Notices;

@RunWith(RobolectricTestRunner.class)
public class SignInDialogTest {
    @Rule
    public Backend backend = new Backend();
    @Rule
    public Notices notices = new Notices();

    private MainActivity main;

    @Before
    public void openSignIn() {
        main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(
                org.robolectric.RuntimeEnvironment.getApplication())).setup().get();
        Backend.settle();
        click(main.findViewById(R.id.main_drawer_login));
    }

    @After
    public void logOut() {
        AccountManager.INSTANCE.logout();
        LoginManager.testAccount = null;
    }

    @Test
    public void signInWithEmailKeepsSessionAndToken() {
        View form = dialog("sign_in_dialog").getView();
        type(form, R.id.sign_in_email_layout, "alice@example.com");
        type(form, R.id.sign_in_password_layout, "secret1");
        click(form.findViewById(R.id.sign_in_sign_in_button));

        assertTrue(AccountManager.INSTANCE.isLoggedIn());
        assertNull(dialog("sign_in_dialog"));
        assertEquals("alice@example.com", AccountManager.INSTANCE.getLogin().getEmail());
        assertEquals("Alice Seller", ((TextView) main.findViewById(R.id.main_drawer_login)).getText().toString());
        // What the next start reads back: the stored session, whose token is the bearer sent now.
        Session stored = new ObjectCache<Session>("session", Session.class).getValue();
        // HttpRequest.HEADERS is reached statically, so the Authorization entry carries the bearer
        // of whichever session was set last, here the stored one.
        assertEquals("Bearer " + stored.getToken(), HttpRequest.HEADERS.get("Authorization"));
    }

    @Test
    public void signInFormRules() {
        View form = dialog("sign_in_dialog").getView();
        // An empty form puts an error on both fields. A malformed address keeps the email error
        // and never signs in. A well-formed address with a wrong password reaches the backend and
        // fails with a single notice.
        click(form.findViewById(R.id.sign_in_sign_in_button));
        assertNotNull(layout(form, R.id.sign_in_email_layout).getError());
        assertNotNull(layout(form, R.id.sign_in_password_layout).getError());

        type(form, R.id.sign_in_email_layout, "alice@example");
        type(form, R.id.sign_in_password_layout, "secret1");
        click(form.findViewById(R.id.sign_in_sign_in_button));
        assertNotNull(layout(form, R.id.sign_in_email_layout).getError());
        assertFalse(AccountManager.INSTANCE.isLoggedIn());

        type(form, R.id.sign_in_email_layout, "alice@example.com");
        type(form, R.id.sign_in_password_layout, "wrong1");
        click(form.findViewById(R.id.sign_in_sign_in_button));
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        assertEquals(Collections.singletonList(main.getString(R.string.login_notification_error)), notices.take());
    }

    @Test
    public void facebookSignInCancelledOrSessionForExistingOrNewAccount() throws Exception {
        // With no Facebook test account set, the tap ends without a session and the sign-in dialog
        // stays open.
        click(dialog("sign_in_dialog").getView().findViewById(R.id.sign_in_facebook_login_button));
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        assertNotNull(dialog("sign_in_dialog"));

        // Signed in to Facebook, but its Graph gives no profile for the token.
        LoginManager.testAccount = new LoginManager.Account(new AccessToken("token-fb-2004", "app", "fb-2004"),
                new JSONObject().put("id", "fb-2004"));
        dialog("sign_in_dialog").getView().findViewById(R.id.sign_in_facebook_login_button).performClick();
        LoginManager.testAccount = null;
        Backend.settle();
        assertEquals(Collections.singletonList(main.getString(R.string.sign_in_facebook_detail_error)), notices.take());
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        assertNotNull(dialog("sign_in_dialog"));

        // This Facebook user gives no email or phone yet signs straight in with a stored phone, so
        // the backend already links this Facebook id to an account.
        facebook("fb-1003", null, null);
        assertEquals("+46700000003", AccountManager.INSTANCE.getLogin().getPhoneNumber());
        assertNull(dialog("sign_in_dialog"));

        AccountManager.INSTANCE.logout();
        click(main.findViewById(R.id.main_drawer_login));
        // For a new Facebook user, the account takes the email and phone from the profile; the
        // stored phone is the profile's number with its leading +88 removed.
        facebook("fb-2001", "carol@example.com", "+8801711000001");
        assertEquals("carol@example.com", AccountManager.INSTANCE.getLogin().getEmail());
        assertEquals("01711000001", AccountManager.INSTANCE.getLogin().getPhoneNumber());
    }

    @Test
    public void facebookWithoutEmailOrPhoneAsksForOne() throws Exception {
        // A Facebook user with neither email nor phone gets the email-or-phone step in place of
        // the sign-in dialog, and is signed in once a phone is entered there.
        facebook("fb-2002", null, null);
        assertNull(dialog("sign_in_dialog"));
        View step = dialog("email_phone_dialog").getView();
        type(step, R.id.email_phone_field_layout, "01711000003");
        click(step.findViewById(R.id.email_or_phone_proceed));
        assertEquals("01711000003", AccountManager.INSTANCE.getLogin().getPhoneNumber());

        AccountManager.INSTANCE.logout();
        click(main.findViewById(R.id.main_drawer_login));
        // The second such user tries the phone the first one just claimed, which is rejected with
        // a notice. Entering an existing account's email then reveals a password field, and the
        // right password signs into that account and closes the step.
        facebook("fb-2003", null, null);
        step = dialog("email_phone_dialog").getView();
        type(step, R.id.email_phone_field_layout, "01711000003");
        click(step.findViewById(R.id.email_or_phone_proceed));
        assertEquals(Collections.singletonList(main.getString(R.string.error_phone_already_in_use)), notices.take());

        type(step, R.id.email_phone_field_layout, "alice@example.com");
        click(step.findViewById(R.id.email_or_phone_proceed));
        assertEquals(View.VISIBLE, step.findViewById(R.id.email_or_phone_password_layout).getVisibility());
        type(step, R.id.email_or_phone_password_layout, "secret1");
        click(step.findViewById(R.id.email_or_phone_verify_password));
        assertEquals("alice@example.com", AccountManager.INSTANCE.getLogin().getEmail());
        assertNull(dialog("email_phone_dialog"));
    }

    @Test
    public void forgotPasswordSendsResetLinkToKnownAccount() {
        click(dialog("sign_in_dialog").getView().findViewById(R.id.sign_in_forgot_password));
        assertNull(dialog("sign_in_dialog"));
        View form = dialog("forgot_password_dialog").getView();
        type(form, R.id.forgot_password_input_email_layout, "nobody@example.com");
        click(form.findViewById(R.id.forgot_password_get_me_password));
        // The error is expected as the second of the notices taken, not as the only one.
        assertEquals(main.getString(R.string.password_reset_notification_error), notices.take().get(1));

        click(main.findViewById(R.id.main_drawer_login));
        click(dialog("sign_in_dialog").getView().findViewById(R.id.sign_in_forgot_password));
        form = dialog("forgot_password_dialog").getView();
        type(form, R.id.forgot_password_input_email_layout, "alice@example.com");
        click(form.findViewById(R.id.forgot_password_get_me_password));
        // Success is checked on the server side: the backend must now hold a reset token for that
        // address.
        assertNotNull(backend.server.passwordResetToken("alice@example.com"));
        assertNull(dialog("forgot_password_dialog"));
    }

    /**
     * Signs in with Facebook, from the open sign-in dialog, as the given Facebook user.
     */
    private void facebook(String userId, String email, String phone) throws Exception {
        // putOpt leaves out a null email or phone, so the profile lacks those fields rather than
        // holding nulls; the access token string is built from the user id.
        LoginManager.testAccount = new LoginManager.Account(new AccessToken("token-" + userId, "app", userId),
                new JSONObject().put("id", userId).put("name", "Facebook User").putOpt("email", email)
                        .putOpt("verified_mobile_phone", phone));
        click(dialog("sign_in_dialog").getView().findViewById(R.id.sign_in_facebook_login_button));
    }

    /**
     * Returns null once no fragment with that tag is attached.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static TextInputLayout layout(View root, int id) {
        return (TextInputLayout) root.findViewById(id);
    }

    static void type(View root, int layoutId, String text) {
        layout(root, layoutId).getEditText().setText(text);
    }

    /**
     * Settling after each tap lets the backend calls the tap starts complete before the test
     * asserts.
     */
    static void click(View view) {
        view.performClick();
        Backend.settle();
    }
}
