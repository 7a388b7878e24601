/*
 * Collects an email address or local phone number after a Facebook sign-in and turns the Facebook
 * credentials into a session carrying that contact. The Builder packs the user name, id, token and
 * app id into the arguments, which createView reads back before wiring three click handlers.
 * Proceed validates the input, sorts it into phone or email, asks ApiWrapper.hasAccount whether it
 * is taken, and then either creates the Facebook session or, for an existing email, swaps the
 * layout to a password step. Verify logs in with that email and password, then creates the
 * Facebook session with the email only. The email and phone fields are shared between the
 * handlers, so verify relies on proceed having set email first.
 */
package se.bratato.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;

import rx.functions.Action1;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.api.ApiWrapper;
import se.bratato.api.LoginAccountType;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.CreateSession;
import se.bratato.api.models.request.Session;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.CompositeValidator;
import se.bratato.validation.EmailValidator;
import se.bratato.validation.LocalPhoneNumberValidator;
import se.bratato.validation.ValidatorFactory;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.notify.Notification;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.BetterEditText;
import se.bratato.widget.LoadingButton;

/**
 * This dialog is used after signin up using Facebook in order to get the user to attach an email
 * or phone number to his account.
 */
public class EmailOrPhoneDialog extends BaseDialogFragment {
  /**
   * Facebook identity values read from the arguments in createView; they are passed unchanged to
   * every createFacebookSession call.
   */
  private String userId;
  private String accessToken;
  private String appId;
  /**
   * Set by the proceed handler: after a valid entry exactly one of email and phone holds the input
   * and the other is null.
   */
  private String email;
  private String phone;
  /**
   * Kept as fields so dismiss() and the asynchronous callbacks can reach them; they are only set
   * once createView has run.
   */
  private TextInputLayout emailLayout;
  private TextInputLayout passwordLayout;
  /**
   * Assigned only by Builder.build, not stored in the arguments, so it may be null and every use
   * checks for that.
   */
  private ResultListener listener;
  /**
   * Checks the single email-or-phone field when proceed is clicked.
   */
  private CompositeValidator inputValidator;
  /**
   * Holds only the password rules, collected when verify is clicked.
   */
  private ArrayList<Validatable> fieldValidators;

  public interface ResultListener {
    void onSuccess(SessionAccount result);
    void onCancelled();
  }

  /**
   * The dialog is created when the Builder is, so repeated build() calls return the same instance
   * with the latest arguments.
   */
  public static class Builder {
    final EmailOrPhoneDialog dialog = new EmailOrPhoneDialog();
    final Bundle arguments = new Bundle();
    ResultListener listener;

    public Builder setUserName(final CharSequence userName) {
      arguments.putCharSequence("user_name", userName);
      return this;
    }

    public Builder setUserId(final String userId) {
      arguments.putCharSequence("user_id", userId);
      return this;
    }

    public Builder setAccessToken(final String accessToken) {
      arguments.putCharSequence("access_token", accessToken);
      return this;
    }

    public Builder setAppId(final String appId) {
      arguments.putCharSequence("app_id", appId);
      return this;
    }

    public Builder setListener(final ResultListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * A null listener leaves any listener already on the dialog in place.
     */
    public EmailOrPhoneDialog build() {
      dialog.setArguments(arguments);
      if (listener != null) {
        dialog.listener = listener;
      }
      return dialog;
    }
  }

  @Override
  @SuppressWarnings("checkstyle:AnonInnerLength")
  public View createView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {

    // With attachToRoot true, inflate returns the container when one is given, and the lookups
    // below search within it.
    View view = inflater.inflate(R.layout.dialog_mandatory_email_or_phone, container, true);

    final LoadingButton proceedButton = (LoadingButton) view.findViewById(R.id.email_or_phone_proceed);
    final LoadingButton verifyPasswordButton = (LoadingButton) view.findViewById(R.id.email_or_phone_verify_password);
    // Both buttons start disabled; the text watchers below enable each one once its field has
    // text.
    proceedButton.setEnabled(false);
    verifyPasswordButton.setEnabled(false);
    emailLayout = (TextInputLayout) view.findViewById(R.id.email_phone_field_layout);
    passwordLayout = (TextInputLayout) view.findViewById(R.id.email_or_phone_password_layout);
    userId = getArgs().getString("user_id");
    accessToken = getArgs().getString("access_token");
    appId = getArgs().getString("app_id");

    fieldValidators = new ArrayList<>();

    // Both validators share one message, so the user sees the same error whichever check fails.
    String errorMessage = StringResources.getString(R.string.error_no_phone_email);
    inputValidator = new CompositeValidator(
            new EmailValidator(errorMessage), new LocalPhoneNumberValidator(errorMessage)
    );

    ValidatorFactory.TextInputValidators validatorFactory =
            ValidatorFactory.createTextInputValidators(passwordLayout);

    // The password must pass the factory's min-length, required and max-length rules built with 5,
    // 5 and 20; these only run in the verify handler.
    fieldValidators.add(new TextInputValidatable(passwordLayout, validatorFactory.minLengthValidator(5), validatorFactory.requiredTextValidator(5), validatorFactory.maxLengthValidator(20)));
    ((BetterEditText) emailLayout.getEditText()).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

      }

      @Override
      public void afterTextChanged(final Editable s) {
        // Enabling depends only on non-empty text; real validation happens on click.
        proceedButton.setEnabled(s.length() > 0);
      }
    });

    ((BetterEditText) passwordLayout.getEditText()).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

      }

      @Override
      public void afterTextChanged(final Editable s) {
        verifyPasswordButton.setEnabled(s.length() > 0);
      }
    });

    // Falls back to "User" when the builder set no user name.
    final String userName = getArgs().getCharSequence("user_name", "User").toString();
    final TextView helloView = (TextView) view.findViewById(R.id.email_or_phone_hello_user);
    final TextView descriptionView = (TextView) view.findViewById(R.id.email_or_phone_description);
    final TextView lastStepDetailView = (TextView) view.findViewById(R.id.email_or_phone_last_step_detail);
    final View goBackView = view.findViewById(R.id.email_or_phone_go_back);
    helloView.setText(StringResources.formatPhrase(R.string.sign_in_facebook_hello,
            new String[]{"name", userName}));

    proceedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Validation gates the whole flow; on failure the generic no-phone-or-email notification
        // is shown instead.
        if (inputValidator.validate(emailLayout)) {
          final String inputValue = emailLayout.getEditText().getText().toString();
          // Input that counts as a local phone number is treated as a phone and anything else as
          // an email; nulling the other field stops a value from an earlier attempt leaking into
          // createFacebookSession.
          if (LocalPhoneNumberValidator.isLocalPhoneNumber(inputValue)) {
            phone = inputValue;
            email = null;
          } else {
            email = inputValue;
            phone = null;
          }
          // The button stays loading until a callback resets it; every error path below calls
          // setLoading(false) first.
          proceedButton.setLoading(true);

          if (!StringUtils.isEmpty(email)) {
            ApiWrapper.hasAccount(LoginAccountType.EMAIL, email).subscribe(
                    new Action1() {
                      @Override
                      public void call(final Object o) {
                        handleAccountCheck((Boolean) o);
                      }

                      public void handleAccountCheck(final Boolean hasAccount) {
                        // An existing email account is not linked straight away: the layout
                        // switches to the password step, and email keeps its value for the verify
                        // handler.
                        if (hasAccount) {
                          // If the account exists, ask for the password for
                          // verification
                          proceedButton.setLoading(false);
                          helloView.setText(R.string.sign_in_facebook_welcome_back);
                          descriptionView.setText(StringResources.getString(
                                  R.string.account_facebook_email_exists));
                          ViewUtils.setVisibility(View.GONE, new View[]{emailLayout, proceedButton, lastStepDetailView});
                          ViewUtils.setVisibility(View.VISIBLE, new View[]{passwordLayout, verifyPasswordButton, goBackView});
                        } else {
                          // No account uses this email, so the Facebook session is created with
                          // the email and a null phone.
                          AccountManager.INSTANCE.createFacebookSession(userId, accessToken, appId, email, phone)
                                  .subscribe(
                                          new Action1() {
                                            @Override
                                            public void call(final Object o) {
                                              onSessionResult((SessionAccount) o);
                                            }

                                            public void onSessionResult(final SessionAccount sessionAccount) {
                                              // On success the listener, if any, receives the
                                              // session, and the dialog then closes through
                                              // dismiss(), which also hides the keyboard.
                                              if (listener != null) {
                                                listener.onSuccess(sessionAccount);
                                              }
                                              dismiss();
                                            }
                                          }, new ErrorHandler() {
                                            @Override
                                            protected void onCode(int code) {
                                              proceedButton.setLoading(false);
                                              // Codes 0 and 426 fall through to ErrorHandler's own
                                              // handling; 409 shows the already-registered
                                              // message; any other code shows the Facebook login
                                              // failure message.
                                              switch (code) {
                                                case 0:
                                                case 426:
                                                  super.onCode(code);
                                                  break;
                                                case 409:
                                                  new Notification(BratatoApplication.appContext)
                                                          .setMessageRes(R.string.register_notification_error_already_registered);
                                                  break;
                                                default:
                                                  new Notification(BratatoApplication.appContext)
                                                          .setMessageRes(R.string.error_facebook_login_fail);
                                                  break;
                                              }
                                            }
                                          }

                                  );
                        }
                      }
                    }, new ErrorHandler() {

                      @Override
                      protected void onCode(int code) {
                        // A failed account check only resets the button and leaves reporting to
                        // ErrorHandler.
                        proceedButton.setLoading(false);
                        super.onCode(code);
                      }
                    }
            );
          } else if (!StringUtils.isEmpty(phone)) {
            // Phone branch: reached when the input was classified as a phone, so email is null
            // here.
            ApiWrapper.hasAccount(LoginAccountType.PHONE, phone).subscribe(
                    new Action1() {
                      @Override
                      public void call(final Object o) {
                        handleAccountCheck((Boolean) o);
                      }

                      public void handleAccountCheck(final Boolean hasAccount) {
                        // Unlike the email branch, an existing phone account gets no password
                        // step; the user is only told the number is in use and can edit it.
                        if (hasAccount) {
                          proceedButton.setLoading(false);
                          new Notification(proceedButton.getContext())
                                  .setMessageRes(R.string.error_phone_already_in_use);
                        } else {
                          // The phone is passed with a null email.
                          AccountManager.INSTANCE.createFacebookSession(userId, accessToken, appId, email, phone)
                                  .subscribe(
                                          new Action1() {
                                            @Override
                                            public void call(final Object o) {
                                              onSessionResult((SessionAccount) o);
                                            }

                                            public void onSessionResult(final SessionAccount sessionAccount) {
                                              if (listener != null) {
                                                listener.onSuccess(sessionAccount);
                                              }
                                              dismiss();
                                            }
                                          }, new ErrorHandler() {
                                            @Override
                                            protected void onCode(int code) {
                                              proceedButton.setLoading(false);
                                              switch (code) {
                                                case 0:
                                                case 426:
                                                  super.onCode(code);
                                                  break;
                                                case 409:
                                                  new Notification(BratatoApplication.appContext)
                                                          .setMessageRes(R.string.register_notification_error_already_registered);
                                                  break;
                                                default:
                                                  new Notification(BratatoApplication.appContext)
                                                          .setMessageRes(R.string.error_facebook_login_fail);
                                                  break;
                                              }
                                            }
                                          }

                                  );
                        }
                      }

                    }, new ErrorHandler() {
                      @Override
                      protected void onCode(int code) {
                        proceedButton.setLoading(false);
                        super.onCode(code);
                      }
                    }
            );
          }
        } else {
          // Reached when the input is neither a valid email nor a valid local phone number.
          new Notification(getActivity())
                  .setMessageRes(R.string.error_no_phone_email);
        }
      }
    });

    verifyPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Errors from every field validator are gathered first; any single error aborts before a
        // request is made.
        ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        for (Validatable validator : fieldValidators) {
          validator.collectErrors(errors);
        }

        if (!errors.isEmpty()) {
          new Notification(getActivity())
                  .setMessageRes(R.string.default_notification_incorrect_information);
          return;
        }

        verifyPasswordButton.setLoading(true);
        final String password = passwordLayout.getEditText().getText().toString();
        // Uses the email stored by the proceed handler; this button is only visible after the
        // email-exists branch, so email is set by then.
        ApiWrapper.createSession(new CreateSession(new Session(email, password))).subscribe(
                new Action1() {
                  @Override
                  public void call(final Object o) {
                    onPasswordSession((SessionAccount) o);
                  }

                  public void onPasswordSession(final SessionAccount sessionAccount) {
                    // The password login only proves ownership of the email; its session is not
                    // passed on, and a Facebook session is created with the email and a null phone
                    // instead.
                    AccountManager.INSTANCE.createFacebookSession(userId, accessToken, appId, email, null)
                            .subscribe(
                                    new Action1() {
                                      @Override
                                      public void call(final Object o) {
                                        onAccountCreated((SessionAccount) o);
                                      }

                                      public void onAccountCreated(final SessionAccount sessionAccount) {
                                        // This is the only success path that resets the loading
                                        // state before dismissing.
                                        verifyPasswordButton.setLoading(false);
                                        if (listener != null) {
                                          listener.onSuccess(sessionAccount);
                                        }
                                        dismiss();
                                      }
                                    }, new ErrorHandler() {
                                      @Override
                                      protected void onCode(int code) {
                                        verifyPasswordButton.setLoading(false);
                                        switch (code) {
                                          case 0:
                                          case 426:
                                            super.onCode(code);
                                            break;
                                          case 409:
                                            new Notification(BratatoApplication.appContext)
                                                    .setMessageRes(R.string.register_notification_error_already_registered);
                                            break;
                                          default:
                                            new Notification(BratatoApplication.appContext)
                                                    .setMessageRes(R.string.error_facebook_login_fail);
                                            break;
                                        }
                                      }
                                    }

                            );
                  }
                }, new ErrorHandler() {
                  @Override
                  protected void onCode(int code) {
                    verifyPasswordButton.setLoading(false);
                    // Login failures other than 0 and 426 show a generic login error rather than
                    // the Facebook messages used for the session call.
                    switch (code) {
                      case 0:
                      case 426:
                        super.onCode(code);
                        break;
                      default:
                        new Notification(proceedButton.getContext())
                                .setMessageRes(R.string.login_notification_error);
                        break;
                    }
                  }
                });
      }
    });

    // Restores the first-step texts and visibility; the email field keeps its text, so the user
    // can edit it and press proceed again.
    goBackView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        helloView.setText(StringResources.formatPhrase(R.string.sign_in_facebook_hello,
                new String[]{"name", userName}));
        descriptionView.setText(R.string.sign_in_facebook_last_step);
        ViewUtils.setVisibility(View.GONE, new View[]{passwordLayout, verifyPasswordButton, goBackView});
        ViewUtils.setVisibility(View.VISIBLE, new View[]{emailLayout, proceedButton, lastStepDetailView});
      }
    });

    return view;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Cancelling by back press or an outside touch reports onCancelled; closing through dismiss()
   * after a success does not trigger this.
   */
  @Override
  public void onCancel(final DialogInterface dialog) {
    super.onCancel(dialog);
    if (listener != null) {
      listener.onCancelled();
    }
  }

  /**
   * Hides the keyboard tied to the email field before closing; this needs createView to have run
   * so that emailLayout is set.
   */
  @Override
  public void dismiss() {
    UiUtils.hideKeyboardFromView(getActivity(), emailLayout.getEditText());
    super.dismiss();
  }

}
