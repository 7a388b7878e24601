/*
 * Covers registration reached from the sign-in dialog, and the register form's validation. The
 * first test goes from Main's drawer into the dialog, through its register mode to
 * RegisterActivity, and fills the form. It then passes RegisterActivity's result back to Main,
 * which closes the dialog. The second test builds RegisterActivity alone and submits it empty,
 * then with a bad email and mismatched passwords, then with an email the backend already knows. It
 * checks each field's error and the notices the Notices rule collected. click settles the backend
 * after each press, and logOut resets the account singleton.
 */
package se.bratato.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.efritin.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.main.MainActivity;
import se.bratato.notify.Notices;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public Backend backend = new Backend();
    @Rule
    public Notices notices = new Notices();

    @After
    public void logOut() {
        AccountManager.INSTANCE.logout();
    }

    @Test
    public void registerFromSignInDialogSignsIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        Backend.settle();
        click(main.findViewById(R.id.main_drawer_login));
        View form = dialog(main).getView();
        click(form.findViewById(R.id.sign_in_register_button));
        // Register mode hides the email field and shows a sign-up-with-email button in its place.
        assertEquals(View.GONE, form.findViewById(R.id.sign_in_email_layout).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.sign_in_sign_up_email_button).getVisibility());
        click(form.findViewById(R.id.sign_in_sign_up_email_button));
        // The register screen is started for a result, so its outcome goes back to Main.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());

        Activity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        fill(register, "Dave Doe", "dave@example.com", "secret9", "secret9");
        click(register.findViewById(R.id.register_register_button));

        // A successful registration signs in at once and finishes with RESULT_FIRST_USER. It also
        // has the server create a verification token for the address, and shows one success
        // notice.
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(register).getResultCode());
        assertEquals("dave@example.com", AccountManager.INSTANCE.getLogin().getEmail());
        assertNotNull(backend.server.verificationToken("dave@example.com"));
        assertEquals(Collections.singletonList(main.getString(R.string.register_notification_success)), notices.take());
        // Delivering that result code to Main makes it drop the sign-in dialog.
        shadowOf(main).receiveResult(started, Activity.RESULT_FIRST_USER, new Intent());
        Backend.settle();
        assertNull(dialog(main));
    }

    @Test
    public void registerFormRulesAndAlreadyRegistered() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // An empty submit puts an error on all four fields.
        click(register.findViewById(R.id.register_register_button));
        for (int id : new int[]{R.id.register_name_input_layout, R.id.register_email_input_layout,
                R.id.register_password_layout, R.id.register_password_confirm_layout}) {
            assertNotNull(layout(register, id).getError());
        }

        // Traced: an address with no dot after the @ fails, and secret1 against secret2 fails the
        // confirmation, while the password itself passes.
        fill(register, "Alice", "alice@example", "secret1", "secret2");
        click(register.findViewById(R.id.register_register_button));
        assertNotNull(layout(register, R.id.register_email_input_layout).getError());
        assertNotNull(layout(register, R.id.register_password_confirm_layout).getError());
        assertNull(layout(register, R.id.register_password_layout).getError());

        // A valid form for an address the server already has keeps the screen open, and the user
        // stays logged out.
        fill(register, "Alice", "alice@example.com", "secret1", "secret1");
        click(register.findViewById(R.id.register_register_button));
        assertFalse(register.isFinishing());
        assertFalse(AccountManager.INSTANCE.isLoggedIn());
        String incorrect = register.getString(R.string.default_notification_incorrect_information);
        // Each of the two refused submits adds an incorrect-information notice, and the server's
        // refusal adds the already-registered one, in that order.
        assertEquals(Arrays.asList(incorrect, incorrect,
                register.getString(R.string.register_notification_error_already_registered)), notices.take());
    }

    private static DialogFragment dialog(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sign_in_dialog");
    }

    private static void fill(Activity register, String name, String email, String password, String confirmation) {
        layout(register, R.id.register_name_input_layout).getEditText().setText(name);
        layout(register, R.id.register_email_input_layout).getEditText().setText(email);
        layout(register, R.id.register_password_layout).getEditText().setText(password);
        layout(register, R.id.register_password_confirm_layout).getEditText().setText(confirmation);
    }

    private static TextInputLayout layout(Activity activity, int id) {
        return (TextInputLayout) activity.findViewById(id);
    }

    /**
     * Settling after each press lets the backend calls started by the click finish before the next
     * check.
     */
    private static void click(View view) {
        view.performClick();
        Backend.settle();
    }
}
