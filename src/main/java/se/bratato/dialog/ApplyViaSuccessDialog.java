/*
 * Shows a title-less success dialog with two actions and reports which one was tapped as a string
 * on an Rx stream. The dialog does nothing else on either click, not even dismiss itself, so
 * subscribers to getEvents() decide what "BrowseMore" and "UpdateResume" lead to.
 */
package se.bratato.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.efritin.R;

import se.bratato.fragment.base.BaseDialogWindowFragment;

public class ApplyViaSuccessDialog extends BaseDialogWindowFragment {

    /**
     * A PublishSubject delivers only to observers subscribed at the moment of emission, so a tap
     * made before anyone subscribes is lost.
     */
    private final rx.subjects.PublishSubject<String> events = rx.subjects.PublishSubject.create();

    public static ApplyViaSuccessDialog newInstance() {
        return new ApplyViaSuccessDialog();
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is set, which is why
        // it comes first in view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.dialog_apply_via_dashboard_success, container, false);

        view.findViewById(R.id.apply_via_success_browse_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                events.onNext("BrowseMore");
            }
        });

        view.findViewById(R.id.apply_via_success_update_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                events.onNext("UpdateResume");
            }
        });

        return view;
    }

    public rx.Observable<String> getEvents() {
        return events;
    }
}
