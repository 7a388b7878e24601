/*
 * Lets a user choose a password in one of two modes, stored as JSON in the arguments. In reset
 * mode a token is also stored; in register mode a serialized account request is. createView builds
 * two text validators and adapts the labels to the mode. A submit click validates both fields,
 * then either changes the password under the token or creates the account with the new password.
 * Success and error handling both end the loading state, and most outcomes dismiss the dialog.
 */
package se.bratato.dialog;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.ChangePassword;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.json.Json;
import se.bratato.json.JsonSerializable;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;
import se.bratato.widget.LoadingButton;

public class ChoosePasswordDialog extends BaseDialogFragment implements View.OnClickListener {

    public interface Callback {
        void onSuccess();

        void onError(Throwable throwable);
    }

    public enum Mode implements JsonSerializable {
        REGISTER,
        RESET_PASSWORD;
    }

    /**
     * These are the argument Bundle keys written in create and read back in createView.
     */
    private static final String MODE = "mode";
    private static final String TOKEN = "token";
    private static final String CREATE_ACCOUNT = "create_account";

    private ArrayList<Validatable> validators;
    private Mode mode;
    private CreateAccount createAccount;
    private Callback listener;
    private LoadingButton submitButton;
    private TextInputLayout passwordLayout;
    private String token;

    public static ChoosePasswordDialog newInstance(final String token) {
        // Reset mode never carries an account request.
        return create(Mode.RESET_PASSWORD, token, null);
    }

    private static ChoosePasswordDialog create(final Mode mode, final String token, final CreateAccount createAccount) {
        final ChoosePasswordDialog dialog = new ChoosePasswordDialog();
        final Bundle arguments = new Bundle();
        // The mode is stored as a JSON string and decoded with Json.fromJson in createView.
        arguments.putString(MODE, Json.toJson(mode));
        // A null or empty token is not stored, so getString(TOKEN) later returns null.
        if (!TextUtils.isEmpty(token)) {
            arguments.putString(TOKEN, token);
        }
        if (createAccount != null) {
            arguments.putString(CREATE_ACCOUNT, Json.toJson(createAccount));
        }

        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported on every resume, not only the first.
        GoogleAnalyticsTracker.sendScreenView("PasswordReset");
        SnowplowTracker.trackPageView("PasswordReset");
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ScreenTracker.trackScreen("PasswordReset");
        // With attachToRoot true, inflate returns the container when one is given, and the lookups
        // below search it.
        final View view = inflater.inflate(R.layout.dialog_choose_password, container, true);

        submitButton = (LoadingButton) view.findViewById(R.id.choose_password_dialog_submit);
        submitButton.setOnClickListener(this);

        passwordLayout = (TextInputLayout) view.findViewById(R.id.choose_password_dialog_password_layout);
        final EditText confirmText = (EditText) view.findViewById(R.id.choose_password_dialog_password_confirm);
        TextInputLayout confirmLayout = (TextInputLayout) view.findViewById(R.id.choose_password_dialog_password_confirm_layout);

        // Both fields get the same required, minimum (5) and maximum (20) length checks. The
        // confirm field must also match the password field, so "secret1" and "secret2" pass the
        // length checks but fail the match check.
        validators = new ArrayList<>(2);
        ValidatorFactory.TextInputValidators textValidators = ValidatorFactory.createTextInputValidators(passwordLayout);
        validators.add(new TextInputValidatable(passwordLayout,
                textValidators.requiredTextValidator(5),
                textValidators.minLengthValidator(5),
                textValidators.maxLengthValidator(20)));

        textValidators = ValidatorFactory.createTextInputValidators(confirmLayout);
        validators.add(new TextInputValidatable(confirmLayout,
                textValidators.requiredTextValidator(5),
                textValidators.minLengthValidator(5),
                textValidators.maxLengthValidator(20),
                textValidators.sameTextValidator(passwordLayout)));

        submitButton.addDependentViews(passwordLayout, confirmLayout);

        view.findViewById(R.id.choose_password_dialog_cancel).setOnClickListener(this);

        mode = Json.fromJson(getArguments().getString(MODE), Mode.class);
        // Reset mode swaps the title and description and hides the header and its text. Any other
        // mode fills the header phrase's "market" placeholder with the market string.
        if (Mode.RESET_PASSWORD == mode) {
            ((TextView) view.findViewById(R.id.choose_password_dialog_title)).setText(R.string.reset_password_title);
            ((TextView) view.findViewById(R.id.choose_password_dialog_description)).setText(R.string.reset_password_description);
            view.findViewById(R.id.choose_password_dialog_text_header).setVisibility(View.GONE);
            view.findViewById(R.id.choose_password_dialog_text).setVisibility(View.GONE);
        } else {
            TextView textHeader = (TextView) view.findViewById(R.id.choose_password_dialog_text_header);
            textHeader.setText(StringResources.formatPhrase(R.string.secure_ad_register_text_header, new String[]{
                    "market", getString(R.string.market)
            }));
        }

        token = getArguments().getString(TOKEN);
        // In reset mode no account JSON was stored, so this value is only needed on the register
        // path.
        createAccount = Json.fromJson(getArguments().getString(CREATE_ACCOUNT), CreateAccount.class);

        return view;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.choose_password_dialog_submit:
                final String password = passwordLayout.getEditText().getText().toString();
                // Loading starts before validation, so every early exit below must turn it off
                // again.
                submitButton.setLoading(true);

                switch (mode) {
                    case RESET_PASSWORD:
                        // Errors from both validators are gathered into one deque, and any single
                        // error stops the submit.
                        final ArrayDeque<ValidationError> validationErrors = new ArrayDeque<>();
                        for (final Validatable validator : validators) {
                            validator.collectErrors(validationErrors);
                        }

                        if (!validationErrors.isEmpty()) {
                            final Notification notification = new Notification(getActivity());
                            notification.setMessageRes(R.string.default_notification_incorrect_information);
                            submitButton.setLoading(false);
                            // This break leaves only the inner switch on mode; the outer case then
                            // ends at its own break.
                            break;
                        }

                        // Order: any current session is logged out, then the token from the
                        // arguments is set, and only then is the change-password request
                        // subscribed.
                        AccountManager.INSTANCE.logout();
                        AccountManager.INSTANCE.setAuthToken(token);
                        // The raw Action1 receives an Object, which is cast to SessionAccount
                        // here.
                        AccountManager.INSTANCE.changePassword(new ChangePassword(password)).subscribe(new rx.functions.Action1() {
                            @Override
                            public void call(final Object o) {
                                handleSuccess((SessionAccount) o);
                            }

                            public void handleSuccess(final SessionAccount sessionAccount) {
                                submitButton.setLoading(false);

                                // The application context is used because the dialog is dismissed
                                // right after creating the notification.
                                new Notification(BratatoApplication.appContext, NotificationColor.YELLOW)
                                        .setMessageRes(R.string.password_change_notification_success);
                                dismiss();
                            }
                        }, new ErrorHandler() {
                            @Override
                            protected void onCode(final int code) {
                                // A failed change logs out again before the code is handled.
                                submitButton.setLoading(false);
                                AccountManager.INSTANCE.logout();

                                // For codes 0 and 426 the dialog stays open and the base handler
                                // deals with the code. Any other code, for example 401, dismisses
                                // the dialog first and then goes to the base handler.
                                switch (code) {
                                    case 0:
                                    case 426:
                                        super.onCode(code);
                                        break;
                                    default:
                                        ChoosePasswordDialog.this.dismiss();
                                        super.onCode(code);
                                        break;
                                }
                            }
                        });
                        break;
                    case REGISTER:
                        final ArrayDeque<ValidationError> validationErrors1 = new ArrayDeque<>();
                        for (final Validatable validator : validators) {
                            validator.collectErrors(validationErrors1);
                        }

                        if (!validationErrors1.isEmpty()) {
                            final Notification notification = new Notification(getActivity());
                            notification.setMessageRes(R.string.default_notification_incorrect_information);
                            submitButton.setLoading(false);
                            break;
                        }

                        // The chosen password is written into the stored account request before
                        // that request is sent.
                        createAccount.getAccount().getLogin().setPassword(password);

                        AccountManager.INSTANCE.createAccount(createAccount).subscribe(new rx.functions.Action1() {
                            @Override
                            public void call(final Object o) {
                                handleSuccess((SessionAccount) o);
                            }

                            public void handleSuccess(final SessionAccount sessionAccount) {
                                submitButton.setLoading(false);
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                                dismiss();
                            }
                        }, new ErrorHandler() {
                            // On the register path every error code dismisses the dialog before
                            // the base handling.
                            @Override
                            protected void onCode(final int code) {
                                submitButton.setLoading(false);
                                ChoosePasswordDialog.this.dismiss();
                                super.onCode(code);
                            }

                            @Override
                            public void call(final Throwable throwable) {
                                super.call(throwable);

                                if (listener != null) {
                                    listener.onError(throwable);
                                }
                            }
                        });
                }
                break;
            case R.id.choose_password_dialog_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal, including those from the request handlers, passes through here, so the
        // keyboard opened for the password field is hidden each time.
        UiUtils.hideKeyboardFromView(getActivity(), passwordLayout.getEditText());
        super.dismiss();
    }
}
