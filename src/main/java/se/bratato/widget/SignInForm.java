/*
 * Runs a sign-in and sign-up screen with two routes: email and password, and Facebook. Email
 * sign-in checks the fields against validators built in bindViews, then asks AccountManager for a
 * session. The Facebook route runs from onClick to the SDK callback, then a Graph "me" request,
 * then account lookups in handleFacebookUser, and ends in registerAccount or an email/phone
 * dialog. Every success reaches the optional SignInListener, and each failure clears the matching
 * button's loading state. The Activity must be a BaseActivity, because the Facebook and dialog
 * paths cast it to reach the callback and fragment managers.
 */
package se.bratato.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.TermsConditionsActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.LoginAccountType;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.FacebookUserDetail;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.dialog.EmailOrPhoneDialog;
import se.bratato.dialog.ForgotPasswordDialog;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.validation.ValidatorFactory.TextInputValidators;
import se.bratato.json.Json;
import se.bratato.notify.Notification;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;

/**
 * One click handler serves the Facebook, email sign-in and forgot-password views, dispatching on
 * view id. Subclasses get the constructor, and the static factories build ActivityViewHelper.
 */
public abstract class SignInForm implements View.OnClickListener {

    private LoadingButton facebookButton;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private LoadingButton signInButton;
    private SignInListener listener;
    /**
     * Filled once in bindViews; submitEmailSignIn asks every entry for its errors on each submit.
     */
    private final List<Validatable> validators = new ArrayList<>();
    /**
     * Built in bindViews and registered again on every Facebook button click, so the same instance
     * handles each login attempt.
     */
    private FacebookCallback<LoginResult> facebookCallback;
    /**
     * Cast to BaseActivity wherever a CallbackManager or FragmentManager is needed, so it must be
     * one.
     */
    private final Activity activity;
    private TextView registerText;
    private TextView registerButton;
    private TextView loginButton;
    private TextView forgotPasswordText;
    private LoadingButton signUpEmailButton;
    private TextView termsText;

    /**
     * Views are bound before the listener is set. The listener may be null, and every callback
     * checks for that before using it.
     */
    protected SignInForm(final Activity activity, final View view, final SignInListener listener) {
        this.activity = activity;
        bindViews(view);
        setListener(listener);
    }

    /**
     * All lookups assume the layout holds every sign_in_* id with the cast types; a missing view
     * fails here or on first use.
     */
    private void bindViews(final View view) {
        emailLayout = (TextInputLayout) view.findViewById(R.id.sign_in_email_layout);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.sign_in_password_layout);
        signInButton = (LoadingButton) view.findViewById(R.id.sign_in_sign_in_button);
        signInButton.addDependentViews(emailLayout, passwordLayout);
        signInButton.setOnClickListener(this);

        // The email is checked twice, once for not being blank and once for format.
        final TextInputValidators emailInputValidators = ValidatorFactory.createTextInputValidators(emailLayout);
        validators.add(new TextInputValidatable(
                emailLayout,
                emailInputValidators.notBlankEmailValidator(),
                emailInputValidators.emailValidator()));

        // The password must be present and 5 to 20 characters long; a 4-character entry fails the
        // minimum-length check.
        final TextInputValidators passwordInputValidators = ValidatorFactory.createTextInputValidators(passwordLayout);
        validators.add(new TextInputValidatable(
                passwordLayout,
                passwordInputValidators.requiredTextValidator(5),
                passwordInputValidators.minLengthValidator(5),
                passwordInputValidators.maxLengthValidator(20)
        ));

        termsText = (TextView) view.findViewById(R.id.sign_in_terms);
        setupTermsText(termsText);

        facebookButton = (LoadingButton) view.findViewById(R.id.sign_in_facebook_login_button);
        facebookButton.setOnClickListener(this);

        registerText = (TextView) view.findViewById(R.id.sign_in_register_text);
        registerButton = (TextView) view.findViewById(R.id.sign_in_register_button);
        loginButton = (TextView) view.findViewById(R.id.sign_in_login_button);

        forgotPasswordText = (TextView) view.findViewById(R.id.sign_in_forgot_password);
        signUpEmailButton = (LoadingButton) view.findViewById(R.id.sign_in_sign_up_email_button);

        forgotPasswordText.setOnClickListener(this);

        // On success the button is not reset here, because the profile request and account lookups
        // keep it loading until they finish or fail.
        facebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                requestFacebookProfile(token);
            }

            @Override
            public void onCancel() {
                facebookButton.setLoading(false);
            }

            @Override
            public void onError(final FacebookException error) {
                facebookButton.setLoading(false);
                new Notification(BratatoApplication.appContext).setMessageRes(R.string.sign_in_facebook_detail_error);
            }

        };
    }

    /**
     * Asks for id, name, email and verified_mobile_phone only. When the Graph call yields no JSON
     * object, the button is reset and an error shown instead of continuing.
     */
    protected void requestFacebookProfile(final AccessToken token) {
        final GraphRequest request = GraphRequest.newMeRequest(token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, final GraphResponse response) {
                        if (object == null) {
                            facebookButton.setLoading(false);
                            new Notification(BratatoApplication.appContext).setMessageRes(R.string.sign_in_facebook_detail_error);
                            return;
                        }
                        handleFacebookUser(object, token);
                    }
                });
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,verified_mobile_phone");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Picks which email and phone to send to createFacebookSession, based on whether the Facebook
     * id and the local phone already have accounts.
     */
    protected void handleFacebookUser(final JSONObject object, final AccessToken token) {
        facebookButton.setLoading(true);

        final String userId = token.getUserId();
        final String accessToken = token.getToken();
        final String appId = token.getApplicationId();

        // Maps the Graph JSON onto FacebookUserDetail, so its getters reflect only the requested
        // fields.
        final FacebookUserDetail userDetail = Json.fromJson(object.toString(), FacebookUserDetail.class);
        // Null when there is no verified phone or it lacks the app's country code, which sends the
        // flow to the Facebook-only lookup below.
        final String phone = toLocalPhone(userDetail.getVerifiedMobilePhone());
        // A failed account check leaves the Facebook button ready for another try.
        final ErrorHandler hasAccountFailed = new ErrorHandler() {
            @Override
            protected void onCode(final int code) {
                facebookButton.setLoading(false);
                super.onCode(code);
            }
        };

        // With a usable phone, both lookups run together and the zip function receives both
        // answers at once.
        if (!StringUtils.isEmpty(phone)) {
            Observable.zip(ApiWrapper.hasAccount(LoginAccountType.FACEBOOK, userId), ApiWrapper.hasAccount(LoginAccountType.PHONE, phone), new Func2<Boolean, Boolean, Void>() {
                @Override
                public Void call(final Boolean facebookAccount, final Boolean phoneAccount) {
                    // Decision table: a known Facebook account signs in with no email, and with
                    // the phone only if that phone is unused. If neither is known, both are sent.
                    // If only the phone is taken, the email alone is sent if present. Otherwise
                    // the dialog asks. Example: Facebook false, phone true and an empty email
                    // opens the dialog and calls onAccountNeeded.
                    if (facebookAccount) {
                        registerAccount(userId, accessToken, appId, null, phoneAccount ? null : phone);
                    } else if (!phoneAccount) {
                        registerAccount(userId, accessToken, appId, userDetail.getEmail(), phone);
                    } else if (!StringUtils.isEmpty(userDetail.getEmail())) {
                        registerAccount(userId, accessToken, appId, userDetail.getEmail(), null);
                    } else {
                        showEmailPhoneDialog(userDetail.getName(), userId, accessToken, appId);
                        if (listener != null) {
                            listener.onAccountNeeded();
                        }
                    }
                    return null;
                }
            }).subscribe(new Action1<Void>() {
                @Override
                public void call(final Void aVoid) {

                }
            }, hasAccountFailed);
        } else {
            // Without a phone, only the Facebook id is looked up: a known id signs in directly, a
            // present email registers with it, and otherwise the dialog asks.
            ApiWrapper.hasAccount(LoginAccountType.FACEBOOK, userId).subscribe(new Action1<Boolean>() {
                @Override
                public void call(final Boolean hasAccount) {
                    if (hasAccount) {
                        registerAccount(userId, accessToken, appId, null, null);
                    } else if (!StringUtils.isEmpty(userDetail.getEmail())) {
                        registerAccount(userId, accessToken, appId, userDetail.getEmail(), null);
                    } else {
                        showEmailPhoneDialog(userDetail.getName(), userId, accessToken, appId);
                        if (listener != null) {
                            listener.onAccountNeeded();
                        }
                    }
                }
            }, hasAccountFailed);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.sign_in_facebook_login_button:
                // Logging out first clears any cached Facebook token, so each click starts a fresh
                // login instead of reusing an old one.
                LoginManager.getInstance().logOut();
                // Results come back through the activity's CallbackManager into facebookCallback.
                LoginManager.getInstance().registerCallback(((BaseActivity) activity).getCallbackManager(), facebookCallback);
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_mobile_phone"));
                break;
            case R.id.sign_in_sign_in_button:
                submitEmailSignIn();
                break;
            case R.id.sign_in_forgot_password:
                // Opening this dialog also counts as needing an account, so the listener hears
                // onAccountNeeded.
                new ForgotPasswordDialog().show(((BaseActivity) activity).getSupportFragmentManager(), "forgot_password_dialog");
                if (listener != null) {
                    listener.onAccountNeeded();
                }
                break;
        }
    }

    /**
     * All validators add their errors to one queue, so every field is checked even after the first
     * fails. Any error means no request is sent.
     */
    private void submitEmailSignIn() {
        final Queue<ValidationError> errors = new ArrayDeque<>();
        for (final Validatable validator : validators) {
            validator.collectErrors(errors);
        }

        if (errors.isEmpty()) {
            final String email = emailLayout.getEditText().getText().toString();
            final String password = passwordLayout.getEditText().getText().toString();

            signInButton.setLoading(true);

            // The button stays loading until the session call succeeds or fails, and both branches
            // reset it.
            AccountManager.INSTANCE.createSession(email, password).subscribe(new Action1<SessionAccount>() {
                @Override
                public void call(final SessionAccount sessionAccount) {
                    signInButton.setLoading(false);

                    if (listener != null) {
                        listener.onSignedIn(sessionAccount);
                    }
                }
            }, new ErrorHandler() {
                @Override
                protected void onCode(final int code) {
                    signInButton.setLoading(false);
                    // Codes 0 and 426 go to the base ErrorHandler's handling. Any other code, such
                    // as 401, shows the generic login error.
                    switch (code) {
                        case 0:
                        case 426:
                            super.onCode(code);
                            break;
                        default:
                            new Notification(signInButton.getContext()).setMessageRes(R.string.login_notification_error);
                    }
                }
            });
        }
    }

    /**
     * Shared final step of every Facebook path; email and phone may each be null, as chosen by
     * handleFacebookUser.
     */
    private void registerAccount(final String userId, final String accessToken, final String appId, final String email, final String phone) {
        facebookButton.setLoading(true);
        AccountManager.INSTANCE.createFacebookSession(userId, accessToken, appId, email, phone).subscribe(new Action1<SessionAccount>() {
            @Override
            public void call(final SessionAccount sessionAccount) {
                if (listener != null) {
                    listener.onSignedIn(sessionAccount);
                }
                facebookButton.setLoading(false);
            }
        }, new ErrorHandler() {
            @Override
            protected void onCode(final int code) {
                facebookButton.setLoading(false);
                // Codes 0 and 426 get the base handling, 409 shows the already-registered message,
                // and any other code shows the Facebook login failure.
                switch (code) {
                    case 0:
                    case 426:
                        super.onCode(code);
                        break;
                    case 409:
                        new Notification(BratatoApplication.appContext).setMessageRes(R.string.register_notification_error_already_registered);
                        break;
                    default:
                        new Notification(BratatoApplication.appContext).setMessageRes(R.string.error_facebook_login_fail);
                }
            }
        });
    }

    /**
     * Clears loading because control passes to the dialog, which reports a created session through
     * its ResultListener. Cancelling does nothing further.
     */
    private void showEmailPhoneDialog(final String userName, final String userId, final String token, final String appId) {
        facebookButton.setLoading(false);
        new EmailOrPhoneDialog.Builder()
                .setUserName(userName)
                .setUserId(userId)
                .setAccessToken(token)
                .setAppId(appId)
                .setListener(new EmailOrPhoneDialog.ResultListener() {
                    @Override
                    public void onSuccess(final SessionAccount account) {
                        if (listener != null) {
                            listener.onSignedIn(account);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // empty
                    }
                })
                .build()
                .show(((BaseActivity) activity).getSupportFragmentManager(), "email_phone_dialog");
    }

    /**
     * Swaps the country code prefix for a leading 0. For example, with a country code of +99,
     * "+99123" becomes "0123"; null or any other prefix returns null.
     */
    private String toLocalPhone(final String phone) {
        final String countryCode = activity.getString(R.string.country_code);
        return phone != null && phone.startsWith(countryCode) ? phone.replace(countryCode, "0") : null;
    }

    public void setListener(final SignInListener listener) {
        this.listener = listener;
    }

    /**
     * The listener stays null until setListener is called.
     */
    public static ActivityViewHelper createForm(final Activity activity, final View view) {
        return new ActivityViewHelper(activity, view);
    }

    public static ActivityViewHelper createForm(final Activity activity, final View view, final SignInListener listener) {
        return new ActivityViewHelper(activity, view, listener);
    }

    /**
     * Puts the terms phrase into the agree sentence, then colours and links just that phrase. The
     * formatted sentence must contain termsNConditions, or indexOf gives -1 and setSpan rejects
     * the range.
     */
    private void setupTermsText(final TextView termsText) {
        final String termsNConditions = activity.getString(R.string.sign_in_terms_n_condition);
        final String wholeTerms = StringResources.formatPhrase(R.string.sign_in_agree_text, new String[]{"terms_n_conditions", termsNConditions});
        final SpannableString termWithLink = new SpannableString(wholeTerms);

        final int coloredTextStartIndex = wholeTerms.indexOf(termsNConditions);
        final int coloredTextEndIndex = coloredTextStartIndex + termsNConditions.length();
        termWithLink.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.primary_green)), coloredTextStartIndex, coloredTextEndIndex, 0);

        // Tapping the span opens the terms activity; updateDrawState keeps the link colour but
        // drops the underline.
        termWithLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                activity.startActivity(TermsConditionsActivity.createIntent(activity));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, coloredTextStartIndex, coloredTextEndIndex, 0);

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(termWithLink);
    }

    /**
     * Sign-in and sign-up modes show complementary view sets. This one shows the email fields,
     * sign-in button, forgot-password link and register button.
     */
    public void showSignInMode() {
        registerText.setText(R.string.sign_in_dont_have_an_account);
        ViewUtils.setVisibility(View.GONE, signUpEmailButton, termsText, loginButton);
        ViewUtils.setVisibility(View.VISIBLE, emailLayout, passwordLayout, signInButton, forgotPasswordText, registerButton);
    }

    /**
     * Hides the email form and shows the email sign-up button, the terms text and the login link.
     */
    public void showSignUpMode() {
        registerText.setText(R.string.sign_in_have_an_account);
        ViewUtils.setVisibility(View.GONE, emailLayout, passwordLayout, signInButton, forgotPasswordText, registerButton);
        ViewUtils.setVisibility(View.VISIBLE, signUpEmailButton, termsText, loginButton);
    }

    /**
     * onSignedIn receives the session from every route; onAccountNeeded fires when a dialog opens
     * to collect more details.
     */
    public interface SignInListener {

        void onSignedIn(SessionAccount account);

        void onAccountNeeded();
    }

}
