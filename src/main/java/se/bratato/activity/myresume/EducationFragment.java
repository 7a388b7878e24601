/*
 * Shows the profile's "education" section as a read-only summary and as an editable form built
 * from FormFieldFactory fields, and saves it through MyResumeActivity. createView reads the
 * section and the OnBoardingStatus argument, then picks the visible view, the button label, the
 * step header and the menu mode. The save button and MENU_APPLY both run saveSection. It validates
 * every field, packs the non-null properties into a non-repeatable request section and passes it
 * to activity.saveProfile. The button's tag string decides whether that save moves on to the
 * professional fragment or returns to education. createView must run first, because it fills the
 * section, fields and view references that the later methods use.
 */
package se.bratato.activity.myresume;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import se.bratato.account.AccountManager;
import se.bratato.activity.myresume.MyResumeActivity.MenuMode;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.request.JobSeekerProfileRequest;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.form.ValidationError;
import se.bratato.form.field.Validatable;
import se.bratato.adform.fields.FormField;
import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.notify.Notification;
import se.bratato.widget.LoadingButton;

public class EducationFragment extends MyResumeFragment {

    /**
     * True when the screen opens on the summary. onBackPressed checks it before folding the form
     * back to the summary, so a section opened straight into the form falls through to the default
     * back handling.
     */
    private boolean completed;
    private final String tag = "MyResumeEducationDetails";
    private GetJobSeekerProfile.Section section;
    private LoadingButton saveButton;
    private MyResumeActivity activity;
    private LinearLayout normalView;
    private View editView;
    private List<FormField> fields;

    public static EducationFragment newInstance(final Bundle bundle) {
        EducationFragment fragment = new EducationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen(tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        SnowplowTracker.trackPageView(tag);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.my_resume_education));

        final View view = inflater.inflate(R.layout.fragment_my_resume_education, container, false);

        activity = (MyResumeActivity) getActivity();
        section = activity.getProfile().getSectionMap().get("education");

        Bundle arguments = getArguments();
        // Missing arguments and a missing key both count as true. Only an explicit false switches
        // on the step header and the continue label.
        boolean isOnBoarding = arguments != null ? arguments.getBoolean("OnBoardingStatus", true) : true;

        // A completed section opens on the summary only while the flag is true. With the flag
        // false, the form shows even for a completed section.
        completed = section.isCompleted() && isOnBoarding;

        normalView = (LinearLayout) view.findViewById(R.id.my_resume_education_normal_view_container);
        editView = view.findViewById(R.id.my_resume_education_edit_view_container);
        saveButton = (LoadingButton) view.findViewById(R.id.my_resume_education_save_continue);

        normalView.setVisibility(completed ? View.VISIBLE : View.GONE);
        editView.setVisibility(completed ? View.GONE : View.VISIBLE);

        saveButton.setTextResource(isOnBoarding ? R.string.my_resume_save : R.string.my_resume_continue);
        // The tag holds the label text so that the click handler and MENU_APPLY can both tell
        // saveSection which path to take, by comparing strings.
        saveButton.setTag(isOnBoarding ? getString(R.string.my_resume_save) : getString(R.string.my_resume_continue));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveSection((String) v.getTag());
            }
        });

        // The true case hides the step header. The false case shows it as step 1.
        if (isOnBoarding) {
            activity.setOnBoardingVisible(false);
        } else {
            activity.setOnBoardingVisible(true);
            activity.setOnBoardingTitle(getString(R.string.my_resume_on_boarding_education));
            activity.setOnBoardingStep(1);
        }

        for (GetJobSeekerProfile.FieldTitleDescription fieldTitleDescription : section.getFieldTitleDescriptions()) {
            final View item = inflater.inflate(R.layout.my_resume_normal_view_item, normalView, false);
            ((TextView) item.findViewById(R.id.my_resume_normal_view_item_title)).setText(fieldTitleDescription.getTitle());
            ((TextView) item.findViewById(R.id.my_resume_normal_view_item_value)).setText(fieldTitleDescription.getDescription());
            normalView.addView(item);
        }

        final LinearLayout dynamicFieldsContainer = (LinearLayout) view.findViewById(R.id.my_resume_education_edit_dynamic_fields_container);
        TextView sectionTitle = (TextView) editView.findViewById(R.id.my_resume_education_edit_title);
        sectionTitle.setText(section.getSectionTitle());

        fields = FormFieldFactory.createFields(section.getFields(), getContext());

        // One params object is shared by every spacer, and its height comes from gap_16.
        final ViewGroup.LayoutParams lpParams = new ViewGroup.LayoutParams(1, getResources().getDimensionPixelSize(R.dimen.gap_16));
        for (final Validatable field : fields) {
            final View view2 = field.getView();
            // A spacer goes before every field but the first, so n fields give n-1 spacers. For
            // example, 3 fields lay out as field, spacer, field, spacer, field.
            if (dynamicFieldsContainer.getChildCount() != 0) {
                final View spacer = new View(getContext());
                spacer.setLayoutParams(lpParams);
                dynamicFieldsContainer.addView(spacer);
            }
            dynamicFieldsContainer.addView(view2);
        }

        // The summary offers the edit action. The form starts with every menu item hidden, and
        // MENU_APPLY only appears after edit is tapped.
        activity.setMenuMode(completed ? MenuMode.MENU_EDIT : MenuMode.MENU_HIDE_ALL);

        return view;
    }

    private void saveSection(String tag) {
        // Every field adds to one shared deque, so all fields are checked before deciding. A
        // single error from any field stops the save.
        ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        for (final Validatable field : fields) {
            field.collectErrors(errors);
        }

        if (!errors.isEmpty()) {
            final Notification errorNotification = new Notification(getActivity());
            errorNotification.setMessageRes(R.string.default_notification_incorrect_information);
            return;
        }

        // Fields whose getProperty returns null are left out of the request.
        final List<Property> properties = new ArrayList<>();
        for (final FormField field : fields) {
            final Property property = field.getProperty();
            if (property != null) {
                properties.add(property);
            }
        }
        final GetJobSeekerProfile.RequestSection requestSection = new GetJobSeekerProfile.RequestSection();
        requestSection.setSectionKey(section.getSectionKey());
        requestSection.setProperties(properties);
        // The whole section is sent as one non-repeatable entry, keyed by the section's own key.
        requestSection.setRepeatable(false);

        final JobSeekerProfileRequest request = activity.getProfile().getJobSeekerRequest(requestSection);

        // The tag is compared with the current continue string, so it matches only when createView
        // set it from the same resource.
        if (tag.equals(getString(R.string.my_resume_continue))) {
            SnowplowTracker.trackTapEvent(this.tag, "Continue", "MyResume", AccountManager.INSTANCE.getAccountId());

            Bundle bundle = new Bundle();
            bundle.putBoolean("OnBoardingStatus", false);
            // Continue goes on to the professional fragment with OnBoardingStatus false. Save,
            // below, reloads the education fragment without a bundle.
            activity.saveProfile(request, MyResumeActivity.FragmentTarget.PROFESSIONAL_FRAGMENT, bundle, saveButton);
        } else {
            activity.saveProfile(request, MyResumeActivity.FragmentTarget.EDUCATION_FRAGMENT, saveButton);
            SnowplowTracker.trackTapEvent(this.tag, "Save", "MyResume", AccountManager.INSTANCE.getAccountId());
        }
    }

    @Override
    public void onMenuAction(MenuMode menuMode) {
        // Menu modes other than MENU_APPLY and MENU_EDIT are ignored.
        switch (menuMode) {
            case MENU_APPLY:
                saveSection((String) saveButton.getTag());
                break;

            case MENU_EDIT:
                SnowplowTracker.trackTapEvent(tag, "Edit", "MyResume", AccountManager.INSTANCE.getAccountId());
                editView.setVisibility(View.VISIBLE);
                normalView.setVisibility(View.GONE);
                activity.setMenuMode(MenuMode.MENU_APPLY);
                break;

        }
    }

    @Override
    public boolean onBackPressed() {
        boolean state;
        // Only a section that opened on the summary can fold back here. Otherwise the inherited
        // method returns false and the back stack is left to the activity.
        if (completed && editView.getVisibility() == View.VISIBLE) {
            editView.setVisibility(View.GONE);
            normalView.setVisibility(View.VISIBLE);
            activity.setMenuMode(MenuMode.MENU_EDIT);
            state = true;
        } else {
            state = super.onBackPressed();
        }

        return state;
    }
}
