/*
 * Opens MainActivity with VIEW intents for the password-reset and account-verification links. It
 * checks what each link does to the session and to the tokens backend.server holds. A reset link
 * shows a change-password dialog whose two fields must match before the password changes. A
 * verification link signs in the account it verifies, replacing another session. Each test reads
 * its token from backend.server right after asking for it, and logOut clears the persisting
 * account singleton afterwards.
 */
package se.bratato.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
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

import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.request.Account;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.request.Login;
import se.bratato.api.models.request.PasswordResetToken;
import se.bratato.api.models.request.Profile;
import se.bratato.notify.Notices;

/**
 * The e-mailed links that MainActivity opens: password reset and account verification.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLinksTest {
    @Rule
    public Backend backend = new Backend();
    @Rule
    public Notices notices = new Notices();

    @After
    public void logOut() {
        AccountManager.INSTANCE.logout();
    }

    @Test
    public void resetLinkSetsChosenPassword() {
        // Asks for a reset token, which backend.server then exposes so the test can append it to
        // the link path.
        ApiWrapper.requestToken(new PasswordResetToken(new PasswordResetToken.PasswordReset("alice@example.com")))
                .subscribe();
        Backend.settle();
        MainActivity main = open("https://classifieds.example/en/password-resets/"
                + backend.server.passwordResetToken("alice@example.com"));
        View form = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("change_password_dialog")).getView();
        type(form, R.id.choose_password_dialog_password_layout, "newpass1");
        // A confirmation that differs from the password must set an error on the confirm field and
        // leave the user signed out.
        type(form, R.id.choose_password_dialog_password_confirm_layout, "newpass2");
        click(form.findViewById(R.id.choose_password_dialog_submit));
        assertNotNull(((TextInputLayout) form.findViewById(R.id.choose_password_dialog_password_confirm_layout)).getError());
        assertFalse(AccountManager.INSTANCE.isLoggedIn());

        type(form, R.id.choose_password_dialog_password_confirm_layout, "newpass1");
        click(form.findViewById(R.id.choose_password_dialog_submit));
        // No take() runs between the two submits, so this one list covers both attempts, in order.
        assertEquals(Arrays.asList(main.getString(R.string.default_notification_incorrect_information),
                main.getString(R.string.password_change_notification_success)), notices.take());
        // Success signs in as the reset address, closes the dialog and uses up the token.
        assertEquals("alice@example.com", AccountManager.INSTANCE.getLogin().getEmail());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("change_password_dialog"));
        assertNull(backend.server.passwordResetToken("alice@example.com"));

        // Signing in afresh with the new password shows the change reached the server.
        AccountManager.INSTANCE.logout();
        AccountManager.INSTANCE.createSession("alice@example.com", "newpass1").subscribe();
        Backend.settle();
        assertTrue(AccountManager.INSTANCE.isLoggedIn());
    }

    @Test
    public void verificationLinkSignsInVerifiedAccountOnMyAccount() {
        // Creates a second account, then signs in as a different user; one settle covers both
        // requests.
        ApiWrapper.createAccount(new CreateAccount(new Account(new Profile("Dave Doe"),
                new Login("dave@example.com", "secret9")))).subscribe();
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();

        MainActivity main = open("https://classifieds.example/en/account-verifications/"
                + backend.server.verificationToken("dave@example.com"));
        // The link replaces that session with the verified account, shows the my-account screen
        // and uses up the token.
        assertEquals("dave@example.com", AccountManager.INSTANCE.getLogin().getEmail());
        assertTrue(main.currentFragment instanceof MyAccountFragment);
        assertNull(backend.server.verificationToken("dave@example.com"));
        assertEquals(Collections.singletonList(main.getString(R.string.account_ads_notification_account_confirmed)),
                notices.take());
    }

    /**
     * Builds MainActivity with a VIEW intent carrying the link, the way a tapped link arrives, and
     * settles its start-up requests.
     */
    private static MainActivity open(String link) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Backend.settle();
        return main;
    }

    private static void type(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    /**
     * Clicks and settles, so a submit's request has finished before the next assertion.
     */
    private static void click(View view) {
        view.performClick();
        Backend.settle();
    }
}
