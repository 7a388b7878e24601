/*
 * Requests a password-reset token for an email address. createView builds the form from the
 * optional email, description and disable_email arguments, and onActivityCreated takes the
 * listener from the target fragment or else the activity. A submit click validates the field,
 * checks via ApiWrapper.hasAccount that the account exists, and only then requests the token,
 * notifying the listener on success. Once validation passes, every outcome (no account, token
 * sent, or any error) ends by dismissing the dialog.
 */
package se.bratato.dialog;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;

import rx.functions.Action1;
import se.bratato.BratatoApplication;
import se.bratato.api.ApiWrapper;
import se.bratato.api.LoginAccountType;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.PasswordResetToken;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.ui.UiUtils;
import se.bratato.widget.LoadingButton;

/**
 * A single onClick serves both the submit and cancel buttons and tells them apart by view id.
 */
public class ForgotPasswordDialog extends BaseDialogFragment implements OnClickListener {

  private TextInputLayout emailLayout;
  private LoadingButton submitButton;
  /**
   * Holds one entry, for the email field.
   */
  private ArrayList<Validatable> validators;
  /**
   * Resolved in onActivityCreated and may stay null; only a successful token request calls it.
   */
  private PasswordResetListener listener;

  public interface PasswordResetListener {
    void onPasswordReset();
  }

  @Override
  public View createView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_forgot_password, container, true);
    submitButton = (LoadingButton) view.findViewById(R.id.forgot_password_get_me_password);
    submitButton.setOnClickListener(this);
    emailLayout = (TextInputLayout) view.findViewById(R.id.forgot_password_input_email_layout);

    // Setup validation
    validators = new ArrayList<>(1);
    ValidatorFactory.TextInputValidators validatorFactory = ValidatorFactory
            .createTextInputValidators(emailLayout);

    // The email must be non-blank and pass the email format check; errors are collected when
    // submit is clicked.
    validators.add(new TextInputValidatable(emailLayout, validatorFactory.notBlankEmailValidator(), validatorFactory.emailValidator()));

    // An email given in the arguments pre-fills the field; null or empty leaves it as inflated.
    CharSequence initialEmail = getArgs().getCharSequence("email", null);
    if (StringUtils.isNotEmpty(initialEmail)) {
      emailLayout.getEditText().setText(initialEmail);
    }
    CharSequence description = getArgs().getCharSequence("description", null);
    // The description view is shown only when a non-empty description is given.
    if (StringUtils.isNotEmpty(description)) {
      TextView descriptionView =
              (TextView) view.findViewById(R.id.forgot_password_post_ad_description);
      descriptionView.setText(description);
      descriptionView.setVisibility(View.VISIBLE);
    }
    boolean disableEmail = getArgs().getBoolean("disable_email", false);
    // With disable_email set, the user cannot edit the field, but the pre-filled value is still
    // validated on submit.
    emailLayout.setEnabled(!disableEmail);
    view.findViewById(R.id.forgot_password_cancel).setOnClickListener(this);
    return view;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The target fragment is checked first, so it wins when both it and the activity implement the
    // listener.
    if (getTargetFragment() instanceof PasswordResetListener) {
      listener = (PasswordResetListener) getTargetFragment();
    } else if (getActivity() instanceof PasswordResetListener) {
      listener = (PasswordResetListener) getActivity();
    }
  }

  @Override
  public void onClick(final View view) {
    switch (view.getId()) {
      case R.id.forgot_password_get_me_password:
        ArrayDeque<ValidationError> errors = new ArrayDeque<ValidationError>();
        for (Validatable validator : validators) {
          validator.collectErrors(errors);
        }

        // Any collected error stops the request and shows a generic incorrect-information message.
        if (!errors.isEmpty()) {
          new Notification(getActivity())
                  .setMessageRes(R.string.default_notification_incorrect_information);
          return;
        }

        final String email = emailLayout.getEditText().getText().toString();

        submitButton.setLoading(true);
        // The sending notice appears before the account check, so it is shown even when the email
        // turns out to have no account.
        new Notification(BratatoApplication.appContext, NotificationColor.BLUE)
                .setMessageRes(R.string.password_reset_notification_sending);

        ApiWrapper.hasAccount(LoginAccountType.EMAIL, email).subscribe(
                new Action1() {
                  @Override
                  public void call(final Object o) {
                    handleAccountCheck((Boolean) o);
                  }

                  /**
                   * Handle the request to check if an account exists.
                   *
                   * @param hasAccount true if the account exists otherwise false
                   */
                  public void handleAccountCheck(final Boolean hasAccount) {
                    // A token is requested only for an existing account; otherwise an error
                    // notification is shown and the dialog closes.
                    if (hasAccount) {
                      PasswordResetToken.PasswordReset passwordReset = new PasswordResetToken.PasswordReset(email);
                      ApiWrapper.requestToken(new PasswordResetToken(passwordReset)).subscribe(
                              new Action1() {
                                @Override
                                public void call(final Object o) {
                                  handleTokenSent((Void) o);
                                }

                                /**
                                 * Handle the result of requesting a reset token
                                 * for the given email address.
                                 */
                                public void handleTokenSent(final Void nothing) {
                                  // The listener hears only about a sent token, not about missing
                                  // accounts or errors.
                                  if (listener != null) {
                                    listener.onPasswordReset();
                                  }
                                  ForgotPasswordDialog.this.dismiss();
                                }
                              }, new ErrorHandler() {
                                @Override
                                protected void onCode(int code) {
                                  // A failed token request gets ErrorHandler's default handling
                                  // and still closes the dialog.
                                  super.onCode(code);
                                  ForgotPasswordDialog.this.dismiss();
                                }
                              });
                    } else {
                      new Notification(BratatoApplication.appContext)
                              .setMessageRes(R.string.password_reset_notification_error);
                      ForgotPasswordDialog.this.dismiss();
                    }
                  }
                }, new ErrorHandler() {
                  @Override
                  protected void onCode(int code) {
                    submitButton.setLoading(false);
                    // Only codes 0 and 426 reach ErrorHandler's own handling; any other code
                    // closes the dialog without a message.
                    switch (code) {
                      case 0:
                      case 426:
                        super.onCode(code);
                        break;
                      default:
                        break;
                    }
                    ForgotPasswordDialog.this.dismiss();
                  }
                });
        break;
      case R.id.forgot_password_cancel:
        dismiss();
        break;
    }
  }

  @Override
  public void dismiss() {
    // Hides the keyboard from the email field before closing; emailLayout must already be set by
    // createView.
    UiUtils.hideKeyboardFromView(getActivity(), emailLayout.getEditText());
    super.dismiss();
  }
}
