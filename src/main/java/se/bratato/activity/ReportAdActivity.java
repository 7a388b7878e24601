/*
 * Lets the user report an ad with a reason, an email and a message, and sends it to the server.
 * start passes the ad as a Bundle, and onCreate decodes it and fills the reason list from
 * Report.Reason. It prefills the email when logged in and builds one Validatable per field.
 * Tapping send runs them through validateForm, builds a Report from the trimmed fields and posts
 * it through ApiWrapper. The screen closes after success and after any error code.
 */
package se.bratato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ScrollView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.bratato.BratatoApplication;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.Report;
import se.bratato.api.models.request.ReportAd;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.json.Json;
import se.bratato.account.AccountManager;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.ui.ViewUtils;
import se.bratato.form.ValidationError;
import se.bratato.form.field.MultiViewValidatable;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.widget.BetterTextView;
import se.bratato.widget.IconicTextView;
import se.bratato.widget.fieldview.MultiViewFieldView;
import se.bratato.widget.multiview.MultiView;
import rx.functions.Action1;

public class ReportAdActivity extends BaseActivity {

    /**
     * Kept as a field so validateForm can scroll it to the field with the first error.
     */
    private ScrollView scrollView;

    public static void start(final Activity activity, final SimpleAd simpleAd) {
        Intent intent = new Intent(activity, ReportAdActivity.class);
        // The ad is stored as a Bundle under the same key that onCreate reads.
        intent.putExtra("BUNDLE_NAME", Json.toBundle(simpleAd));
        activity.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, while ScreenTracker in onCreate runs once per creation.
        GoogleAnalyticsTracker.sendScreenView("AdReport");
        SnowplowTracker.trackPageView("AdReport");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("AdReport");

        setContentView(R.layout.activity_report_ad);

        scrollView = (ScrollView) findViewById(R.id.report_scroll);

        final SimpleAd simpleAd = Json.fromBundle(getIntent().getBundleExtra("BUNDLE_NAME"), SimpleAd.class);

        BetterTextView title = (BetterTextView) findViewById(R.id.report_title_description);
        title.setText(simpleAd.getTitle());

        final MultiViewFieldView multiViewFieldView = (MultiViewFieldView) findViewById(R.id.report_multifield_reason);
        MultiView multiView = multiViewFieldView.getView();
        for (Report.Reason reason : Report.Reason.values()) {
            // Each option's key is the reason's key; on send the chosen key is upper-cased and
            // passed to Report.Reason.valueOf, so each key must equal its constant's name once
            // upper-cased, or valueOf throws.
            multiView.addOption(reason.getKey(), getString(reason.getStringId()));
        }

        final TextInputLayout emailInputLayout =
                (TextInputLayout) findViewById(R.id.report_edittext_email_input_layout);
        final TextInputLayout messageInputLayout =
                (TextInputLayout) findViewById(R.id.report_edittext_message_input_layout);

        // Setup email with the signed in user email
        if (AccountManager.INSTANCE.isLoggedIn()) {
            // Only a prefill: the user can still change the address, and it is validated like
            // typed input.
            emailInputLayout.getEditText().setText(AccountManager.INSTANCE.getLogin().getEmail());
        }

        // Setup validation
        final List<Validatable> validators = new ArrayList<>(3);

        final ValidatorFactory.MultiViewValidators multiViewValidators = ValidatorFactory.createMultiViewValidators(multiViewFieldView);
        validators.add(new MultiViewValidatable(multiViewFieldView, multiViewValidators.notSelectedValidator()));

        final ValidatorFactory.TextInputValidators emailValidators = ValidatorFactory.createTextInputValidators(emailInputLayout);
        validators.add(new TextInputValidatable(emailInputLayout, emailValidators.notBlankEmailValidator(), emailValidators.emailValidator()));

        final ValidatorFactory.TextInputValidators messageValidators = ValidatorFactory.createTextInputValidators(messageInputLayout);
        // The message gets a required-text check plus length bounds of 10 and 2000 characters.
        validators.add(new TextInputValidatable(messageInputLayout, messageValidators.requiredTextValidator(10), messageValidators.minLengthValidator(10), messageValidators.maxLengthValidator(2000)));

        // Attach on click listener
        IconicTextView send = (IconicTextView) findViewById(R.id.report_button_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GoogleAnalyticsTracker.sendTap("AdReport", "Send");
                SnowplowTracker.trackTap("AdReport", "Send");

                // On failure validateForm has already scrolled and shown a notice; nothing is
                // sent.
                if (!validateForm(validators)) {
                    return;
                }

                final MultiView multiView = (MultiView) multiViewFieldView.getView();
                final String reason = multiView.getSelectedKey().trim();
                final String email = emailInputLayout.getEditText().getText().toString().trim();
                final String message = messageInputLayout.getEditText().getText().toString().trim();

                // Locale.ROOT keeps upper-casing independent of the device language (in a Turkish
                // locale "i" would become a dotted capital and break the enum match).
                final Report report = new Report(Report.Reason.valueOf(reason.toUpperCase(Locale.ROOT)), email, message);
                final ReportAd reportAd = new ReportAd(report);

                // Show notification
                new Notification(BratatoApplication.appContext, NotificationColor.BLUE).setMessageRes(R.string.ad_report_notification_reporting);

                // Make request
                ApiWrapper.sendAdReport(simpleAd.getId(), reportAd)
                        .subscribe(new Action1<Object>() {

                            @Override
                            public void call(final Object result) {
                                // The label is the trimmed reason key, the same value used to
                                // build the Report.
                                GoogleAnalyticsTracker.sendSuccessWithLabel("AdReport", "Send", reason);
                                SnowplowTracker.trackTapWithLabel("AdReport", "Send", reason);

                                ReportAdActivity.this.finish();
                            }
                        }, new ErrorHandler() {

                            @Override
                            protected void onCode(final int code) {
                                // Only codes 0 and 426 reach the default ErrorHandler handling;
                                // any other code is dropped without a message, and every code
                                // still closes the screen.
                                switch (code) {
                                    case 0:
                                    case 426:
                                        super.onCode(code);
                                        break;
                                }

                                ReportAdActivity.this.finish();
                            }
                        });
            }
        });
    }

    /**
     * Validates the {@link Validatable Validatables} associated with the form.
     *
     * @return Whether or not the validation of the form fields succeeded.
     */
    private boolean validateForm(final List<Validatable> validators) {
        boolean result = true;
        final ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        for (Validatable v : validators) {
            v.collectErrors(errors);
        }
        if (!errors.isEmpty()) {
            result = false;
            ValidationError error = errors.pollFirst();
            ViewUtils.scrollToChildDelayed(scrollView, error.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));
            new Notification(getHostActivity()).setMessageRes(R.string.default_notification_incorrect_information);
        }
        return result;
    }
}
