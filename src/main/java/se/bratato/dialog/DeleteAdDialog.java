/*
 * Asks the user to pick a reason for deleting a named ad, then deletes it through the account
 * manager. createView fills a multi-choice field with every deletion reason and attaches a "must
 * be selected" validator. A delete click with a valid choice shows a sending notice, sends the
 * request with the chosen reason key, and on success emits the ad id on an Rx stream and
 * dismisses. A failure shows an error notice, except for codes 0 and 426, and re-enables the
 * button.
 */
package se.bratato.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.DeleteAd;
import se.bratato.form.ValidationError;
import se.bratato.form.field.MultiViewValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.fieldview.MultiViewFieldView;
import se.bratato.widget.multiview.MultiView;

/**
 * DeleteAdDialog asks for a reason and deletes an ad.
 */
public class DeleteAdDialog extends BaseDialogWindowFragment implements View.OnClickListener {

    public interface Listener {
        public void onDeleted();
    }

    /**
     * Emits the deleted ad's id once the delete request succeeds; subscribers get it through
     * getEvents().
     */
    private final rx.subjects.PublishSubject<String> events = rx.subjects.PublishSubject.create();
    private String adId;
    private String adName;
    private LoadingButton deleteButton;
    private BaseFieldView<MultiView> reasonView;
    private MultiViewValidatable validator;
    private Listener listener;

    public static DeleteAdDialog newInstance(final String adId, final String adName) {
        final DeleteAdDialog dialog = new DeleteAdDialog();
        final Bundle arguments = new Bundle();
        arguments.putString("ARG_AD_ID", adId);
        arguments.putString("ARG_AD_NAME", adName);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("AdDelete");
        SnowplowTracker.trackPageView("AdDelete");
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ScreenTracker.trackScreen("AdDelete");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.dialog_delete_ad, container, false);
        // The id and name come back from the arguments set in newInstance; the name is shown as
        // the dialog's description.
        adId = getArguments().getString("ARG_AD_ID");
        adName = getArguments().getString("ARG_AD_NAME");

        ((TextView) view.findViewById(R.id.delete_title_description)).setText(adName);

        reasonView = (MultiViewFieldView) view.findViewById(R.id.delete_multifield_reason);
        final MultiView multiView = reasonView.getView();

        // Each Reason enum value becomes one option, keyed by its key and labelled by its string
        // resource.
        for (final DeleteAd.Ad.Reason reason : DeleteAd.Ad.Reason.values()) {
            multiView.addOption(reason.getKey(), getString(reason.getStringId()));
        }

        validator = new MultiViewValidatable(reasonView, ValidatorFactory.createMultiViewValidators(reasonView).notSelectedValidator());

        deleteButton = (LoadingButton) view.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(this);
        view.findViewById(R.id.txt_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.button_delete:
                GoogleAnalyticsTracker.sendTap("AdDelete", "Send");
                SnowplowTracker.trackTap("AdDelete", "Send");
                // Analytics record the tap before validation, so taps with no reason selected are
                // counted too.
                final boolean isValid = isValid(validator);
                if (isValid) {
                    deleteButton.setLoading(true);

                    new Notification(BratatoApplication.appContext, NotificationColor.BLUE)
                            .setMessage(StringResources.formatPhrase(R.string.ad_delete_notification_sending, new String[]{
                                    "ad_title", adName
                            }));

                    // The key is captured before the request, so the success handler labels its
                    // analytics with the reason actually sent.
                    final String selectedKey = reasonView.getView().getSelectedKey();
                    AccountManager.INSTANCE.deleteAd(adId, selectedKey).subscribe(new rx.functions.Action1() {
                        @Override
                        public void call(final Object o) {
                            handleSuccess((Void) o);
                        }

                        public void handleSuccess(final Void data) {
                            GoogleAnalyticsTracker.sendSuccessWithLabel("AdDelete", "Send", selectedKey);
                            SnowplowTracker.trackTapWithLabel("AdDelete", "Send", selectedKey);
                            // The id is emitted before the dismiss. isAdded guards the dismiss
                            // because the response can arrive after the fragment has left its
                            // activity.
                            events.onNext(adId);
                            if (isAdded()) {
                                dismiss();
                            }
                        }
                    }, new ErrorHandler() {
                        @Override
                        protected void onCode(final int code) {
                            // Codes 0 and 426 go to the base handler. Any other code shows an
                            // error notice naming the ad, and the dialog stays open.
                            switch (code) {
                                case 0:
                                case 426:
                                    super.onCode(code);
                                    break;
                                default:
                                    new Notification(BratatoApplication.appContext)
                                            .setMessage(StringResources.formatPhrase(R.string.ad_delete_notification_error, new String[]{
                                                    "ad_title", adName
                                            }));

                                    break;
                            }

                            // Loading is cleared for every error code. On success it is not,
                            // because the dialog is dismissed.
                            deleteButton.setLoading(false);
                        }
                    });

                    if (listener != null) {
                        listener.onDeleted();
                    }
                }
                break;
            case R.id.txt_cancel:
                dismiss();
                break;
        }
    }

    public rx.Observable<String> getEvents() {
        return events;
    }

    /**
     * Collects into a fresh deque, so the result is true only when this validator reports no error
     * at all.
     */
    private boolean isValid(Validatable v) {
        final ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        v.collectErrors(errors);
        return errors.isEmpty();
    }
}
