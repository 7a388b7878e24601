/*
 * Lets the user send a message to a shop whose id and name arrive as intent extras from start.
 * onCreate wires four validated fields and a send button. A tap validates the fields, trims their
 * text, shows a blue "sending" notification, fires the contactShop request and finishes the
 * activity at once, so the outcome is reported only through notifications. Validation gathers
 * errors from every field, scrolls to the first one and shows a generic notification.
 */
package se.bratato.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;
import com.squareup.phrase.Phrase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import se.bratato.BratatoApplication;
import se.bratato.activity.BaseActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.SendMessage;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;

public class ContactShopActivity extends BaseActivity {

    private List<Validatable> validators;
    private ScrollView scrollView;

    /**
     * The extra keys here must match the ones read back in onCreate.
     */
    public static void start(Activity activity, String shopId, String shopName) {
        Intent intent = new Intent(activity, ContactShopActivity.class);
        intent.putExtra("EXTRA_SHOP_ID", shopId);
        intent.putExtra("EXTRA_SHOP_NAME", shopName);
        activity.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, while ScreenTracker in onCreate fires once per creation.
        GoogleAnalyticsTracker.sendScreenView("ContactShop");
        SnowplowTracker.trackPageView("ContactShop");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("ContactShop");
        setTitle(R.string.contact_shop_actionbar_title);
        setContentView(R.layout.activity_contact_shop);

        scrollView = (ScrollView) findViewById(R.id.scrollview);

        final String shopId = getIntent().getStringExtra("EXTRA_SHOP_ID");
        final String shopName = getIntent().getStringExtra("EXTRA_SHOP_NAME");

        TextView titleView = (TextView) findViewById(R.id.contact_shop_title);
        // Unlike putOptional, Phrase's put requires the template to contain the shop_name key.
        titleView.setText(Phrase.from(getString(R.string.contact_shop_title)).put("shop_name", shopName).format());

        final TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.contact_shop_name_layout);
        final TextInputLayout phoneLayout = (TextInputLayout) findViewById(R.id.contact_shop_phone_layout);
        final TextInputLayout emailLayout = (TextInputLayout) findViewById(R.id.contact_shop_email_layout);
        final TextInputLayout messageLayout = (TextInputLayout) findViewById(R.id.contact_shop_message_layout);

        // The list order is the order in which validateInput asks each field for its errors.
        validators = new ArrayList<>(4);

        ValidatorFactory.TextInputValidators nameValidators = ValidatorFactory.createTextInputValidators(nameLayout);
        // The name is required and must be 1 to 40 characters long.
        validators.add(new TextInputValidatable(
                nameLayout,
                nameValidators.requiredTextValidator(1),
                nameValidators.minLengthValidator(1),
                nameValidators.maxLengthValidator(40)
        ));

        ValidatorFactory.TextInputValidators phoneValidators = ValidatorFactory.createTextInputValidators(phoneLayout);
        // Phone and email each point at the other's layout, so filling in either one satisfies the
        // requirement for both.
        validators.add(new TextInputValidatable(
                phoneLayout,
                phoneValidators.eitherRequiredValidator(emailLayout),
                phoneValidators.phoneNumberSwapValidator()
        ));

        ValidatorFactory.TextInputValidators emailValidators = ValidatorFactory.createTextInputValidators(emailLayout);
        validators.add(new TextInputValidatable(
                emailLayout,
                emailValidators.eitherRequiredValidator(phoneLayout),
                emailValidators.emailValidator()
        ));

        ValidatorFactory.TextInputValidators messageValidators = ValidatorFactory.createTextInputValidators(messageLayout);
        // The message is required and limited to 5000 characters.
        validators.add(new TextInputValidatable(
                messageLayout,
                messageValidators.requiredTextValidator(1),
                messageValidators.minLengthValidator(1),
                messageValidators.maxLengthValidator(5000)
        ));

        findViewById(R.id.contact_shop_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked before validation, so taps that fail validation are counted as well.
                SnowplowTracker.trackTapEvent("ContactShop", "Send", "Shop Id", shopId);

                if (!validateInput()) {
                    return;
                }

                // trimToNull turns blank contact fields into null, so an unused phone or email is
                // sent as null rather than "". Name and message are trimmed but stay strings,
                // since validation has already required them.
                final String email = org.apache.commons.lang3.StringUtils.trimToNull(emailLayout.getEditText().getText().toString());
                final String phone = org.apache.commons.lang3.StringUtils.trimToNull(phoneLayout.getEditText().getText().toString());

                SendMessage data = new SendMessage(
                        new SendMessage.Message(
                                nameLayout.getEditText().getText().toString().trim(),
                                messageLayout.getEditText().getText().toString().trim(),
                                email,
                                phone
                        )
                );

                // Built on the application context because the activity finishes below, before the
                // request completes.
                new Notification(BratatoApplication.appContext, NotificationColor.BLUE).setMessage(
                        StringResources.formatPhrase(
                                R.string.contact_shop_notification_sending,
                                "shop_name",
                                shopName
                        )
                );

                // Success needs no action here, because the "sending" notification is already
                // shown.
                ApiWrapper.contactShop(shopId, data).subscribe(
                        new rx.functions.Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                handleResult(aVoid);
                            }

                            public void handleResult(Void aVoid) {
                                // no-op
                            }
                        },
                        new ErrorHandler() {
                            @Override
                            protected void onCode(int code) {
                                // Codes 0 and 426 go to the base ErrorHandler. Any other code
                                // shows the error text in the default red notification.
                                switch (code) {
                                    case 0:
                                    case 426: {
                                        super.onCode(code);
                                        break;
                                    }

                                    default: {
                                        new Notification(BratatoApplication.appContext).setMessage(StringResources.getString(R.string.contact_shop_notification_error));
                                        break;
                                    }

                                }
                            }
                        }
                );

                // Finishes without waiting for the response. The callbacks above still run
                // afterwards and touch only the application context.
                finish();
            }
        });
    }

    /**
     * Returns true only when no validator added an error to the queue.
     */
    private boolean validateInput() {
        final ArrayDeque<ValidationError> queue = new ArrayDeque<>();

        for (Validatable v : validators) {
            v.collectErrors(queue);
        }

        if (!queue.isEmpty()) {
            // Only the first error is used. The view scrolls to that field with a gap_12 offset,
            // and any further errors are dropped.
            final ValidationError error = queue.pollFirst();
            ViewUtils.scrollToChildDelayed(scrollView, error.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));
            // Uses the host activity, unlike the send path, since the screen stays open when
            // validation fails.
            new Notification(getHostActivity()).setMessageRes(R.string.default_notification_incorrect_information);
            return false;
        }

        return true;
    }
}
