/*
 * Lets a user send a message to support through a form with name, email and message fields, and
 * optionally call a helpline. onCreate builds the helpline panel when its feature flag is on,
 * prefills name and email for a logged-in user, and sets up one validator group per field. Tapping
 * send runs validateForm and, only if no errors are found, posts a ContactSupport request through
 * ApiWrapper. The send button's loading state is set on submission and cleared on success or
 * error, and a successful send clears only the message field.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import se.bratato.Feature;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.ContactSupport;
import se.bratato.api.models.request.SupportRequest;
import se.bratato.account.AccountManager;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.LoadingButton;

public class ContactSupportActivity extends BaseActivity {

    private ScrollView scrollView;

    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout messageLayout;

    private List<Validatable> validators;

    private LoadingButton sendButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, ContactSupportActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("ContactSupport");

        setTitle(getString(R.string.contact_support_action_bar_title));

        setContentView(R.layout.activity_contact_support);
        LinearLayout panel = (LinearLayout) findViewById(R.id.contact_support_helpline_panel);
        // With the helpline feature off, the whole panel is hidden and no call handler is
        // attached.
        if (!Feature.CALL_HELPLINE.isEnabled()) {
            panel.setVisibility(View.GONE);
        } else {
            TextView title = (TextView) findViewById(R.id.contact_support_helpline_title);
            // The title phrase has its "market" placeholder filled with the market string
            // resource.
            title.setText(StringResources.formatPhrase(R.string.contact_support_helpline_title,
                new String[]{"market", getString(R.string.market)}));
            findViewById(R.id.contact_support_helpline_call).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GoogleAnalyticsTracker.sendTap("ContactSupport", "Call");
                    SnowplowTracker.trackTap("ContactSupport", "Call");
                    // ACTION_DIAL opens the dialer with the support number filled in; the user
                    // still has to start the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.support_phone)));
                    startActivity(intent);
                }

            });
        }

        scrollView = (ScrollView) findViewById(R.id.scrollview);

        nameLayout = (TextInputLayout) findViewById(R.id.contact_support_name_input_layout);
        emailLayout = (TextInputLayout) findViewById(R.id.contact_support_email_input_layout);
        messageLayout = (TextInputLayout) findViewById(R.id.contact_support_message_input_layout);

        // Only a logged-in user gets these fields prefilled, from the profile name and the login
        // email.
        if (AccountManager.INSTANCE.isLoggedIn()) {
            nameLayout.getEditText().setText(AccountManager.INSTANCE.getProfile().getName());
            emailLayout.getEditText().setText(AccountManager.INSTANCE.getLogin().getEmail());
        }

        setupValidators();

        sendButton = (LoadingButton) findViewById(R.id.contact_support_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                GoogleAnalyticsTracker.sendTap("ContactSupport", "Send");
                SnowplowTracker.trackTap("ContactSupport", "Send");
                // Nothing is sent when validation fails; validateForm itself scrolls to the field
                // at fault and shows the notification.
                if (validateForm()) {
                    sendButton.setLoading(true);
                    new Notification(getContext(), NotificationColor.BLUE)
                        .setMessageRes(R.string.contact_support_notification_sending);

                    // Each field is trimmed of surrounding whitespace only when the request is
                    // built.
                    SupportRequest request = new SupportRequest(
                        nameLayout.getEditText().getText().toString().trim(),
                        emailLayout.getEditText().getText().toString().trim(),
                        messageLayout.getEditText().getText().toString().trim());

                    ApiWrapper.contactSupport(new ContactSupport(request))
                        .subscribe(new Action1<Void>() {

                            @Override
                            public void call(Void aVoid) {
                                sendButton.setLoading(false);
                                // Name and email stay filled after a successful send, so only the
                                // message has to be retyped for another request.
                                messageLayout.getEditText().getText().clear();
                            }

                        }, new ErrorHandler() {

                            @Override
                            protected void onCode(int code) {
                                sendButton.setLoading(false);
                                // Any other code, such as 500, shows the contact-specific error
                                // notification instead of the default handling.
                                switch (code) {
                                    /*
                                     * Failed connections (0) and code 426 use the default error handling.
                                     */
                                    case 0:
                                    case 426:
                                        super.onCode(code);
                                        break;
                                    default:
                                        new Notification(getContext())
                                            .setMessageRes(R.string.contact_support_notification_error);
                                        break;
                                }
                            }

                        });
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("ContactSupport");
        SnowplowTracker.trackPageView("ContactSupport");
    }

    private void setupValidators() {
        // Three validator groups, one per field, are added in form order: name, email, message.
        // validateForm collects errors in this list order.
        validators = new ArrayList<>(3);

        ValidatorFactory.TextInputValidators nameValidators = ValidatorFactory.createTextInputValidators(nameLayout);
        // The name is required and must be 1 to 40 characters long.
        validators.add(new TextInputValidatable(nameLayout, nameValidators.requiredTextValidator(1),
            nameValidators.minLengthValidator(1), nameValidators.maxLengthValidator(40)));

        ValidatorFactory.TextInputValidators emailValidators = ValidatorFactory.createTextInputValidators(emailLayout);
        // The email must be non-blank and pass the email format check.
        validators.add(new TextInputValidatable(emailLayout, emailValidators.notBlankEmailValidator(),
            emailValidators.emailValidator()));

        ValidatorFactory.TextInputValidators messageValidators = ValidatorFactory.createTextInputValidators(messageLayout);
        // The message is required and must be 1 to 5000 characters long.
        validators.add(new TextInputValidatable(messageLayout, messageValidators.requiredTextValidator(1),
            messageValidators.minLengthValidator(1), messageValidators.maxLengthValidator(5000)));
    }

    /**
     * Collects errors from every field, not just the first failing one, but then acts only on the
     * first error polled from the deque. The scroll view moves to that error's view with a gap_12
     * margin, an incorrect-information notification is shown, and false is returned; an empty
     * deque means the form is valid.
     */
    private boolean validateForm() {
        ArrayDeque<ValidationError> errors = new ArrayDeque<>();

        for (Validatable validatable : validators) {
            validatable.collectErrors(errors);
        }

        if (!errors.isEmpty()) {
            ValidationError error = errors.pollFirst();

            int padding = getResources().getDimensionPixelSize(R.dimen.gap_12);
            ViewUtils.scrollToChildDelayed(scrollView, error.getView(), padding);

            new Notification(getHostActivity()).setMessageRes(R.string.default_notification_incorrect_information);

            return false;
        }
        return true;
    }

}
