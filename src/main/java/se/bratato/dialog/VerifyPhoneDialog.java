package se.bratato.dialog;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import rx.functions.Action1;
import rx.Subscription;

import java.net.HttpURLConnection;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.Phone;
import se.bratato.api.models.request.PhoneCode;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.receiver.SmsReceiver;
import se.bratato.validation.AlwaysFailValidator;
import se.bratato.widget.LoadingButton;

/**
 * Asks for the four-digit code sent by SMS to verify the phone number given in the arguments; on
 * success it opens the buy-now confirmation dialog with the same arguments. The code can be typed,
 * or filled in and submitted from SmsReceiver while the dialog is resumed and SMS reading is
 * allowed. Resend requests a new code, and its errors map to notification messages. The verify
 * button shows loading while a pin is submitted and is reset on error.
 */
public class VerifyPhoneDialog extends BaseDialogFragment {

    private LoadingButton verifyButton;
    private Subscription smsSubscription;
    private String phoneNumber;
    private TextInputLayout inputLayout;
    private Bundle arguments;
    /**
     * Ensures the permission prompt appears at most once per dialog instance. onResume runs again
     * after the prompt closes, so without this flag a denial would prompt again.
     */
    private boolean smsPermissionRequested;

    public static VerifyPhoneDialog newInstance() {
        return new VerifyPhoneDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("VerifyPhone");

        arguments = getArgs();
        // The phone number is used for display, resend and verify.
        phoneNumber = arguments.getString("ARGUMENT_PHONE_NUMBER");

        View view = inflater.inflate(R.layout.dialog_verify_phone, container, true);

        View close = view.findViewById(R.id.verify_phone_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView phoneNumberView = (TextView) view.findViewById(R.id.verify_phone_phone_number);
        phoneNumberView.setText(phoneNumber);

        view.findViewById(R.id.verify_phone_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Notification notification = new Notification(BratatoApplication.appContext, NotificationColor.BLUE);
                notification.setMessageRes(R.string.dialog_verify_phone_notification_resending);
                ApiWrapper.resendVerificationCode(new Phone(phoneNumber)).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        //noop
                    }
                }, new ErrorHandler() {
                    @Override
                    protected void onCode(int code) {
                        // A 412 response maps to the requested-too-soon message; any other code
                        // gets the generic error.
                        if (code == HttpURLConnection.HTTP_PRECON_FAILED) {
                            Notification notification = new Notification(getActivity());
                            notification.setMessage(getString(R.string.enter_pin_code_error_pin_requested_too_soon));
                        } else {
                            Notification notification = new Notification(getActivity());
                            notification.setMessage(getString(R.string.enter_pin_code_error_unknown_error));
                        }
                    }
                });
            }
        });

        verifyButton = (LoadingButton) view.findViewById(R.id.verify_phone_verify);
        // Stays disabled until the input holds exactly four characters, e.g. 3 or 5 characters
        // keep it disabled.
        verifyButton.setEnabled(false);
        inputLayout = (TextInputLayout) view.findViewById(R.id.verify_phone_input_layout);
        inputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //noop
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //noop
            }

            @Override
            public void afterTextChanged(Editable editable) {
                verifyButton.setEnabled(editable.length() == 4);
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyButton.setLoading(true);
                String pin = inputLayout.getEditText().getText().toString();
                submitPin(pin);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 23 on, SMS reading needs a runtime grant; below that it is granted at install,
        // so listening starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {

            if (!smsPermissionRequested) {
                smsPermissionRequested = true;
                // Request code 101 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{"android.permission.READ_SMS"}, 101);
            }

        } else {
            startSmsListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty result, from a cancelled prompt, or a denial
        // leaves manual entry only.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSmsListening();
        }
    }

    private void startSmsListening() {
        // Fill in and submit any code received by SMS.
        if (smsSubscription != null && !smsSubscription.isUnsubscribed()) {
            return;
        }
        smsSubscription = SmsReceiver.codeSubject.asObservable()
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String pin) {
                        inputLayout.getEditText().setText(pin);
                        verifyButton.setLoading(true);
                        submitPin(pin);
                        // Stops after the first code, so later SMS codes don't submit again.
                        smsSubscription.unsubscribe();
                    }
                }, new ErrorHandler());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for SMS codes while paused
        if (smsSubscription != null) {
            // This leaves the subscription unsubscribed, so the next onResume subscribes afresh.
            smsSubscription.unsubscribe();
        }
    }

    /**
     * On success the confirmation dialog gets the original arguments and this dialog closes. On
     * failure the button leaves its loading state, and a 400 marks the input invalid through a
     * validator that always fails, showing the input error text.
     */
    private void submitPin(String pin) {
        final AlwaysFailValidator validator = new AlwaysFailValidator(getText(R.string.dialog_verify_phone_input_error));
        AccountManager.INSTANCE.verifyPhone(new PhoneCode(phoneNumber, pin)).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                BuyNowConfirmationDialog confirmationDialog = BuyNowConfirmationDialog.newInstance();
                confirmationDialog.setArguments(arguments);
                confirmationDialog.show(getFragmentManager(), "buy_now_confirmation");
                dismiss();
            }
        }, new ErrorHandler() {
            @Override
            public void call(Throwable throwable) {
                // Resets the loading state before passing the error to the base handler.
                verifyButton.setLoading(false);
                super.call(throwable);
            }

            @Override
            protected void onCode(int code) {
                if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    validator.validate(inputLayout);
                    Notification notification = new Notification(getActivity());
                    notification.setMessage(getString(R.string.enter_pin_code_invalid_pin_try_again));
                } else {
                    Notification notification = new Notification(getActivity());
                    notification.setMessage(getString(R.string.enter_pin_code_error_unknown_error));
                }
            }
        });
    }
}
