/*
 * Takes a four-character PIN for the phone number passed as the "phone_number" extra, verifies it
 * with the API and finishes with RESULT_OK and that number. The PIN is either typed or taken from
 * a code emitted by SmsReceiver. On each resume, SMS listening starts if READ_SMS is granted or
 * the API level is below 23; otherwise the permission is requested once per activity instance. The
 * listener is dropped in onPause and rebuilt on the next resume. Typed and SMS codes both go
 * through verifyPin, which marks the input and builds a retry message on status 400.
 */
package se.bratato.activity.postedit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import rx.Subscription;
import rx.functions.Action1;

import se.bratato.activity.BaseActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.PhoneCode;
import se.bratato.api.models.response.GetAccount;
import se.bratato.validation.AlwaysFailValidator;
import se.bratato.notify.Notification;
import se.bratato.receiver.SmsReceiver;
import se.bratato.ui.UiUtils;
import se.bratato.widget.LoadingButton;

public class VerifyPhonePINCodeActivity extends BaseActivity {
    
    private String phoneNumber;
    
    private LoadingButton verifyButton;
    
    private TextInputLayout phoneInput;
    
    /**
     * Subscription to SmsReceiver.codeSubject; being non-null and still subscribed means the
     * activity is listening.
     */
    private Subscription smsSubscription;
    
    /**
     * Limits the permission prompt to once per activity instance. onResume runs again after the
     * permission dialog closes, so without this flag a denial would prompt again on every resume.
     * The flag is not saved, so a recreated activity may ask again.
     */
    private boolean smsPermissionRequested;
    
    public static Intent createIntent(Context context, String phoneNumber) {
        Intent intent = new Intent(context, VerifyPhonePINCodeActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        return intent;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("PostAdVerifyPhoneNumberPINCode");
        SnowplowTracker.trackPageView("PostAdVerifyPhoneNumberPINCode");

        // Runtime permission checks apply only from API 23; below that, listening starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                startSmsListening();
            } else if (!smsPermissionRequested) {
                smsPermissionRequested = true;
                // Request code 101 is the value onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_SMS }, 101);
            }
        } else {
            startSmsListening();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.enter_pin_code_title);
        setContentView(R.layout.activity_verify_phone_pin_code);
        
        phoneNumber = getIntent().getStringExtra("phone_number");

        TextView phoneNumberView = (TextView) findViewById(R.id.verify_phone_phone_number);
        phoneNumberView.setText(phoneNumber);
        
        verifyButton = (LoadingButton) findViewById(R.id.verify_pin_code);
        // The button stays disabled until the field holds exactly four characters.
        verifyButton.setEnabled(false);

        phoneInput = ((TextInputLayout) findViewById(R.id.verify_phone_input));
        phoneInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any length other than four, shorter or longer, disables the button again.
                verifyButton.setEnabled(s.length() == 4);
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state is cleared in verifyPin's success and error callbacks.
                verifyButton.setLoading(true);
                final String pin = phoneInput.getEditText().getText().toString();
                UiUtils.hideKeyboard(VerifyPhonePINCodeActivity.this);
                
                verifyPin(pin);
            }
        });
        
        findViewById(R.id.verify_phone_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Canceling leaves VerifyPhoneNumberActivity open, because it finishes only on
                // RESULT_OK.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Only the first result is checked, since exactly one permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSmsListening();
            }
        }
    }

    private void startSmsListening() {
        // Prevents a second subscription when both onResume and the permission result call this
        // method.
        if (smsSubscription != null && !smsSubscription.isUnsubscribed()) {
            return;
        }
        smsSubscription = SmsReceiver.codeSubject.asObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String code) {
                onCodeReceived(code);
            }

            public void onCodeReceived(String code) {
                // Setting the text also runs the text watcher, so the button state follows the
                // code's length before verification starts.
                phoneInput.getEditText().setText(code);
                verifyButton.setLoading(true);
                verifyPin(code);
                // Unsubscribing after the first code means later SMS codes are ignored until the
                // next resume.
                smsSubscription.unsubscribe();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After this, isUnsubscribed is true, so the guard in startSmsListening lets the next
        // resume subscribe again.
        if (smsSubscription != null) {
            smsSubscription.unsubscribe();
        }
    }

    private void verifyPin(String code) {
        // On status 400 this validator is run against the input with the retry message, alongside
        // a notification carrying the same text.
        final AlwaysFailValidator validator = new AlwaysFailValidator(
                getText(R.string.enter_pin_code_invalid_pin_try_again));
        
        ApiWrapper.verifyPhoneAuthenticated(new PhoneCode(phoneNumber, code))
            .subscribe(new Action1<GetAccount>() {
                @Override
                public void call(GetAccount t) {
                    onAccountReceived(t);
                }
                
                // The result carries the same "phone_number" extra that VerifyPhoneNumberActivity
                // passes on to its caller.
                public void onAccountReceived(GetAccount account) {
                    verifyButton.setLoading(false);
                    Intent result = new Intent();
                    result.putExtra("phone_number", phoneNumber);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }, new ErrorHandler() {
                @Override
                public void call(Throwable t) {
                    // The loading state is cleared for every error before the base handling runs.
                    verifyButton.setLoading(false);
                    super.call(t);
                }
                
                @Override
                protected void onCode(int code) {
                    if (code == 400) {
                        validator.validate(phoneInput);
                        new Notification(getHostActivity())
                            .setMessage(getString(R.string.enter_pin_code_invalid_pin_try_again));
                    } else {
                        super.onCode(code);
                    }
                }
            });
    }

}
