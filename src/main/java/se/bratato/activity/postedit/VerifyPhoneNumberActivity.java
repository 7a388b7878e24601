/*
 * Asks for a phone number, checks it locally, sends it to the API and returns the number to the
 * caller with RESULT_OK. A 201 response finishes at once with the trimmed number as the
 * "phone_number" extra. A 202 response opens VerifyPhonePINCodeActivity, and when that screen
 * returns RESULT_OK its result intent is passed on unchanged. Local validation errors scroll to
 * the first invalid field and build a notification, while API error codes map to specific
 * messages.
 */
package se.bratato.activity.postedit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ScrollView;

import com.efritin.R;

import java.util.ArrayDeque;

import org.apache.commons.lang3.StringUtils;

import se.bratato.activity.BaseActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpResponse;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.LocalPhoneNumberValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.notify.Notification;
import se.bratato.resources.StringResources;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.LoadingButton;
import rx.functions.Action1;

public class VerifyPhoneNumberActivity extends BaseActivity {
    
    /**
     * Request code for the PIN screen; onActivityResult passes a result through only when it
     * carries this code.
     */
    private static final int REQUEST_CODE_PIN = 101;
    
    private ScrollView scrollView;
    
    /**
     * Wraps the phone field with a required-text check and a local-number check, both reporting
     * the same message.
     */
    private Validatable formValidator;
    
    public static Intent createIntent(Context context) {
        return new Intent(context, VerifyPhoneNumberActivity.class);
    }
    
    @Override
    public void onResume() {
        // Tracking runs on every resume, so returning from the PIN screen counts as another view.
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("PostAdVerifyPhoneNumber");
        SnowplowTracker.trackPageView("PostAdVerifyPhoneNumber");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.verify_phone_number_title);
        setContentView(R.layout.activity_verify_phone_number);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        
        final TextInputLayout phoneLayout = (TextInputLayout) findViewById(R.id.verify_phone_number_form_phone_number);
        formValidator = new TextInputValidatable(phoneLayout,
                new RequiredTextValidator(getString(R.string.error_local_phone_number_swap)),
                new LocalPhoneNumberValidator(getString(R.string.error_local_phone_number_swap)));
        
        final LoadingButton sendButton = (LoadingButton) findViewById(R.id.verify_phone_number_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form sends nothing and leaves the button out of its loading state.
                if (!validateForm()) {
                    return;
                }
                
                // The loading state is cleared again in onResponse and in the onCode override
                // below.
                sendButton.setLoading(true);
                UiUtils.hideKeyboard(VerifyPhoneNumberActivity.this);
                
                // Surrounding whitespace is stripped; this trimmed value is the one sent to the
                // API, returned on 201 and handed to the PIN screen.
                final String phoneNumber = StringUtils.trimToNull(phoneLayout.getEditText().getText().toString());
                // The raw Action1 receives Object, so the response is cast to HttpResponse before
                // its status code is read.
                ApiWrapper.verifyPhoneNumberInPostAd(phoneNumber).subscribe(new Action1() {
                    @Override
                    public void call(Object t) {
                        onResponse((HttpResponse) t);
                    }
                    
                    public void onResponse(HttpResponse response) {
                        sendButton.setLoading(false);
                        switch (response.getStatusCode()) {
                        case 201:
                            // Number set without pin code verification
                            Intent result = new Intent();
                            result.putExtra("phone_number", phoneNumber);
                            setResult(RESULT_OK, result);
                            // Finishing here hands the number straight back without the PIN
                            // screen.
                            finish();
                            break;
                        case 202:
                            // User has to verify her phone number through pin code
                            startActivityForResult(VerifyPhonePINCodeActivity.createIntent(VerifyPhoneNumberActivity.this, phoneNumber), REQUEST_CODE_PIN);
                            break;
                        default:
                            // Other status codes are ignored
                            break;
                        }

                    }
                }, new ErrorHandler() {
                    @Override
                    protected void onCode(int code) {
                        sendButton.setLoading(false);
                        switch(code) {
                        // Status 400 and status 422 share the wrong-number message. Status 429
                        // fills the limit message with the support phone and email, given as name
                        // and value pairs. Other codes fall back to the base handler.
                        case 400:
                        case 422:
                            new Notification(getHostActivity())
                                .setMessage(StringResources.getString(R.string.verify_phone_number_error_wrong_phone_number));
                            
                            break;
                        case 429:
                            new Notification(getHostActivity())
                                .setMessage(StringResources.formatPhrase(
                                        R.string.verify_phone_number_error_phone_number_limit_exceeded,
                                        new String[] {
                                                "support_phone", StringResources.getString(R.string.support_phone),
                                                "support_email", StringResources.getString(R.string.support_email)
                                        }));
                            break;
                        default:
                            super.onCode(code);
                        }

                    }
                });
            }
        });
    }
    
    /**
     * Validate the form.
     * @return true if all fields were valid.
     */
    private boolean validateForm() {
        // Collect validation errors
        ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        // All field errors are collected, but only the first one drives the scroll.
        formValidator.collectErrors(errors);

        if (!errors.isEmpty()) {
            ValidationError firstError = errors.pollFirst();
            // Scrolls the first invalid field into view, offset by the gap_12 dimension so it is
            // not flush with the edge.
            ViewUtils.scrollToChildDelayed(scrollView, firstError.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));
            
            new Notification(getHostActivity())
                    .setMessageRes(R.string.default_notification_incorrect_information);
            
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Phone number verified with pin code in VerifyPhonePINCodeActivity
        if (requestCode == REQUEST_CODE_PIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
