/*
 * Shows one entry of the profile's repeatable "employment_history" section. A non-negative "Index"
 * argument selects an existing entry, shown as a summary with a hidden edit form. Without one, an
 * empty form is shown for a new entry. The OnBoardingStatus, ShowAddAnother and AddHistory
 * arguments choose the step header, which of the four buttons appear, and the title. All four
 * buttons share actionListener. It builds a repeatable request section whose action type and
 * follow-up screen depend on the button. It then validates the fields and the start and end dates,
 * except on delete, and hands the request and the same arguments bundle to activity.saveProfile.
 * Back presses and menu actions reuse the index and addHistory state set in createView.
 */
package se.bratato.activity.myresume;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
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
import se.bratato.api.models.request.property.DateProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.form.ValidationError;
import se.bratato.form.field.Validatable;
import se.bratato.adform.fields.FormField;
import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.ui.DateUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.LoadingButton;

/**
 * Fragment for the MyResume Work History Fragment
 */
public class WorkHistoryFragment extends MyResumeFragment {

    private final String tag = "MyResumeWorkHistory";
    /**
     * Marks "no entry selected". Any Index above it addresses an existing repeatable item.
     */
    private final int noIndex = -1;
    private GetJobSeekerProfile.Section section;
    private MyResumeActivity activity;
    private LinearLayout normalView;
    private View editView;
    private View saveButton;
    /**
     * The fragment keeps its own arguments bundle and later passes it on to saveProfile and
     * showFragment, so changes made to it in the listener travel to the next screen.
     */
    private Bundle arguments;
    private boolean addHistory;
    /**
     * Index of the edited entry within section.getRepeatableItems(), or noIndex for a new entry.
     * It is also sent as the action index of every request.
     */
    int index;
    private List<FormField> fields;

    /**
     * Initializes a fragment for WorkHistoryFragment.
     */
    public static WorkHistoryFragment newInstance(final Bundle bundle) {
        WorkHistoryFragment fragment = new WorkHistoryFragment();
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

        activity = (MyResumeActivity) getActivity();
        activity.setTitle(getString(R.string.my_resume_past_employment));

        final View view = inflater.inflate(R.layout.fragment_my_resume_add_edit_work_history, container, false);

        section = activity.getProfile().getSectionMap().get("employment_history");

        normalView = (LinearLayout) view.findViewById(R.id.my_resume_work_history_normal_view_container);
        editView = view.findViewById(R.id.my_resume_work_history_edit_view_container);
        final View saveContinueButton = view.findViewById(R.id.my_resume_work_history_save_add_another);
        final View doneButton = view.findViewById(R.id.my_resume_work_history_done);
        final View deleteButton = view.findViewById(R.id.my_resume_add_edit_work_history_delete);

        // One listener serves all four buttons and tells them apart by view id.
        saveContinueButton.setOnClickListener(actionListener);
        doneButton.setOnClickListener(actionListener);
        deleteButton.setOnClickListener(actionListener);
        saveButton = view.findViewById(R.id.my_resume_add_edit_work_history_save);
        saveButton.setOnClickListener(actionListener);

        this.arguments = getArguments();

        boolean isOnBoarding = arguments != null ? arguments.getBoolean("OnBoardingStatus", true) : true;

        boolean showAddAnother = (arguments != null) ? arguments.getBoolean("ShowAddAnother", false) : false;
        addHistory = (arguments != null) ? arguments.getBoolean("AddHistory", false) : false;

        // Without arguments, or without the key, the fragment treats the entry as new.
        index = (arguments != null) ? arguments.getInt("Index", noIndex) : noIndex;

        // An existing entry opens on the summary, and a new one opens on the form.
        normalView.setVisibility(index > noIndex ? View.VISIBLE : View.GONE);
        editView.setVisibility(index > noIndex ? View.GONE : View.VISIBLE);

        final LinearLayout dynamicFieldsContainer = (LinearLayout) view.findViewById(R.id.my_resume_work_history_edit_dynamic_fields_container);
        TextView sectionTitle = (TextView) editView.findViewById(R.id.my_resume_work_history_edit_title);
        sectionTitle.setText(section.getSectionTitle());

        // The step header shows only for a new, first entry during the flow. For example,
        // OnBoardingStatus false, AddHistory false and no Index give true, so step 3 is shown. Any
        // of OnBoardingStatus true, AddHistory true or an Index of 0 or more hides it.
        boolean isWorkHistoryOnBoardingFirstSection = !isOnBoarding && !addHistory && index <= noIndex ? true : false;

        if (!isWorkHistoryOnBoardingFirstSection) {
            activity.setOnBoardingVisible(false);
        } else {
            activity.setOnBoardingVisible(true);
            activity.setOnBoardingTitle(getString(R.string.my_resume_last_step));
            activity.setOnBoardingStep(3);
        }

        // When adding another entry, the section heading and its divider are hidden and the title
        // switches to the add wording.
        if (addHistory) {
            editView.findViewById(R.id.my_resume_work_history_edit_title).setVisibility(View.GONE);
            editView.findViewById(R.id.my_resume_work_history_title_divider).setVisibility(View.GONE);
            getActivity().setTitle(getString(R.string.my_resume_add_work_history));
        }

        final ViewGroup.LayoutParams lpParams = new ViewGroup.LayoutParams(1, getResources().getDimensionPixelSize(R.dimen.gap_16));

        if (index > noIndex) {
            // Index is used directly as a list position, so it has to be below the number of
            // repeatable items.
            final GetJobSeekerProfile.RepeatableItem repeatableItem = section.getRepeatableItems().get(index);

            List<GetJobSeekerProfile.FieldTitleDescription> fieldTitleDescriptionList = repeatableItem
                    .getFieldTitleDescriptions();

            for (int i = 0; i < fieldTitleDescriptionList.size(); i++) {
                final GetJobSeekerProfile.FieldTitleDescription fieldTitleDescription = fieldTitleDescriptionList.get(i);

                // Before the first field, a bold header row is added from the item's own title and
                // description, so the summary starts with that header even when the loop's own row
                // for the first field is skipped.
                if (i == 0) {
                    final View titleItem = inflater.inflate(R.layout.my_resume_normal_view_item, normalView, false);
                    TextView title = (TextView) titleItem.findViewById(R.id.my_resume_normal_view_item_title);
                    title.setText(repeatableItem.getFieldTitleDescription().getTitle());
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                    title.setTypeface(title.getTypeface(), Typeface.BOLD);

                    ((TextView) titleItem.findViewById(R.id.my_resume_normal_view_item_value)).setText(repeatableItem
                            .getFieldTitleDescription().getDescription());
                    normalView.addView(titleItem);
                }

                // Start date, end date and employer name get no rows of their own in the summary.
                if (!fieldTitleDescription.getFieldKey().equals("start_date")
                        && !fieldTitleDescription.getFieldKey().equals("end_date")
                        && !fieldTitleDescription.getFieldKey().equals("employer_name")) {

                    final View item = inflater.inflate(R.layout.my_resume_normal_view_item, normalView, false);
                    ((TextView) item.findViewById(R.id.my_resume_normal_view_item_title)).setText(fieldTitleDescription.getTitle());
                    ((TextView) item.findViewById(R.id.my_resume_normal_view_item_value)).setText(fieldTitleDescription.getDescription());
                    normalView.addView(item);
                }

            }

            // An existing entry builds its form from the item's fields with data, while a new
            // entry uses the section's blank field definitions.
            fields = FormFieldFactory.createFields(section.getRepeatableItems().get(index).getFieldsWithData(), getContext());

            for (final Validatable field : fields) {
                final View fieldView = field.getView();
                if (dynamicFieldsContainer.getChildCount() != 0) {
                    final View spacer = new View(getContext());
                    spacer.setLayoutParams(lpParams);
                    dynamicFieldsContainer.addView(spacer);
                }
                dynamicFieldsContainer.addView(fieldView);
            }
            // Editing an existing entry offers only save and delete.
            ViewUtils.setVisibility(View.VISIBLE, saveButton, deleteButton);
            ViewUtils.setVisibility(View.GONE, saveContinueButton, doneButton);

        } else {
            fields = FormFieldFactory.createFields(section.getFields(), getContext());

            for (final Validatable field : fields) {
                final View view2 = field.getView();
                if (dynamicFieldsContainer.getChildCount() != 0) {
                    final View spacer = new View(getContext());
                    spacer.setLayoutParams(lpParams);
                    dynamicFieldsContainer.addView(spacer);
                }
                dynamicFieldsContainer.addView(view2);
            }

            // Add-another and done appear only for a new entry when OnBoardingStatus is false and
            // ShowAddAnother is true. Every other new entry gets save alone.
            if (!isOnBoarding && showAddAnother) {
                ViewUtils.setVisibility(View.GONE, saveButton, deleteButton);
                ViewUtils.setVisibility(View.VISIBLE, saveContinueButton, doneButton);
            } else {
                ViewUtils.setVisibility(View.GONE, saveContinueButton, deleteButton, doneButton);
                saveButton.setVisibility(View.VISIBLE);
            }
        }

        // The summary offers edit. The form starts with the menu hidden until edit switches it to
        // MENU_APPLY.
        activity.setMenuMode(index > noIndex ? MenuMode.MENU_EDIT : MenuMode.MENU_HIDE_ALL);

        return view;
    }

    private final View.OnClickListener actionListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Set only by the done button. On validation errors it lets done skip a form whose
            // fields give no properties at all.
            boolean validate = false;

            final GetJobSeekerProfile.RequestSection requestSection = new GetJobSeekerProfile.RequestSection();
            requestSection.setRepeatable(true);
            // For a new entry the action index is noIndex (-1).
            requestSection.setActionOnIndex(index);
            requestSection.setSectionKey(section.getSectionKey());
            // Used as given by the done button. The other buttons overwrite it.
            MyResumeActivity.FragmentTarget fragmentTarget = MyResumeActivity.FragmentTarget.HOME_FRAGMENT;

            switch (v.getId()) {
                case R.id.my_resume_work_history_save_add_another:
                    SnowplowTracker.trackTapEvent(tag, "AddAnother", "MyResume", AccountManager.INSTANCE.getAccountId());

                    // The action type depends only on the index: EDIT for an existing entry, ADD
                    // for a new one.
                    requestSection.setActionType(index > -1 ? GetJobSeekerProfile.RepeatableActionType.EDIT
                            : GetJobSeekerProfile.RepeatableActionType.ADD);
                    fragmentTarget = MyResumeActivity.FragmentTarget.WORK_HISTORY_FRAGMENT;

                    // These writes change the bundle that saveProfile receives, so the reloaded
                    // work history screen opens as an add form without a step header and without
                    // the add-another buttons.
                    arguments.putBoolean("OnBoardingStatus", false);
                    arguments.putBoolean("ShowAddAnother", false);
                    arguments.putBoolean("AddHistory", true);

                    break;

                case R.id.my_resume_work_history_done:
                    SnowplowTracker.trackTapEvent(tag, "Done", "MyResume", AccountManager.INSTANCE.getAccountId());

                    requestSection.setActionType(index > -1 ? GetJobSeekerProfile.RepeatableActionType.EDIT
                            : GetJobSeekerProfile.RepeatableActionType.ADD);
                    fragmentTarget = MyResumeActivity.FragmentTarget.HOME_FRAGMENT;

                    validate = true;
                    break;

                case R.id.my_resume_add_edit_work_history_save:
                    SnowplowTracker.trackTapEvent(tag, "Save", "MyResume", AccountManager.INSTANCE.getAccountId());

                    requestSection.setActionType(index > -1 ? GetJobSeekerProfile.RepeatableActionType.EDIT
                            : GetJobSeekerProfile.RepeatableActionType.ADD);
                    // Saving an existing entry reloads this fragment, which returns it to the
                    // summary, while saving a new entry goes to the work history list.
                    fragmentTarget = index > -1 ? MyResumeActivity.FragmentTarget.WORK_HISTORY_FRAGMENT : MyResumeActivity.FragmentTarget.WORK_HISTORY_LIST_FRAGMENT;

                    break;

                case R.id.my_resume_add_edit_work_history_delete:
                    // Delete skips validation and sends no properties, only the key, index and
                    // action.
                    requestSection.setActionType(GetJobSeekerProfile.RepeatableActionType.DELETE);
                    fragmentTarget = MyResumeActivity.FragmentTarget.WORK_HISTORY_LIST_FRAGMENT;
                    break;
            }

            if (requestSection.getActionType() != GetJobSeekerProfile.RepeatableActionType.DELETE) {
                ArrayDeque<ValidationError> errors = new ArrayDeque<>();
                for (final Validatable field : fields) {
                    field.collectErrors(errors);
                }

                if (!errors.isEmpty()) {
                    // On "Done" with every field left empty, move on without saving
                    if (validate) {
                        // This collects properties only to test whether the form holds any data.
                        // It is not sent.
                        final List<Property> properties = new ArrayList<>();
                        for (final FormField field : fields) {
                            final Property property = field.getProperty();
                            if (property != null) {
                                properties.add(property);
                            }
                        }
                        if (properties.isEmpty()) {
                            activity.showFragment(fragmentTarget);
                            return;
                        }
                    }
                    // Any other validation failure stops the click without sending a request.
                    final Notification errorNotification = new Notification(getActivity());
                    errorNotification.setMessageRes(R.string.default_notification_incorrect_information);

                    return;
                }

                final List<Property> properties = new ArrayList<>();
                // A date left unset stays 0. With a start date after the epoch and no end_date
                // property, startDate is greater than endDate and the date error below is raised.
                long startDate = 0;
                long endDate = 0;
                for (final FormField field : fields) {
                    final Property property = field.getProperty();
                    if (property != null) {
                        properties.add(property);

                        // A property keyed "start_date" or "end_date" is cast to DateProperty and
                        // its value parsed with the yyyy-MM-dd pattern.
                        if (property.getKey().equals("start_date")) {
                            startDate = DateUtils
                                    .parseMillis("yyyy-MM-dd", ((DateProperty) property).getValue());
                        } else if (property.getKey().equals("end_date")) {
                            endDate = DateUtils.parseMillis("yyyy-MM-dd", ((DateProperty) property).getValue());
                        }
                    }
                }

                // Only a start strictly after the end is refused. Equal dates pass.
                if (startDate > endDate) {
                    final Notification errorNotification = new Notification(activity, NotificationColor.RED);
                    errorNotification.setMessage(getText(R.string.my_resume_work_history_start_end_date_error));
                    return;
                }

                requestSection.setProperties(properties);
            }
            final JobSeekerProfileRequest request = activity.getProfile().getJobSeekerRequest(requestSection);
            // The clicked view is cast to LoadingButton. MENU_APPLY passes saveButton here, so
            // that view also has to be one.
            activity.saveProfile(request, fragmentTarget, arguments, (LoadingButton) v);

        }
    };

    @Override
    public void onMenuAction(MenuMode menuMode) {
        switch (menuMode) {
            case MENU_APPLY:
                // Applying from the menu replays a click on the save button, so it follows the
                // same EDIT or ADD path.
                actionListener.onClick(saveButton);
                break;

            case MENU_EDIT:
                SnowplowTracker.trackTapEvent(tag, "Edit", "MyResume", AccountManager.INSTANCE.getAccountId());

                // Switching to the form changes the menu to apply and the title to the edit
                // wording. onBackPressed undoes both.
                editView.setVisibility(View.VISIBLE);
                normalView.setVisibility(View.GONE);

                activity.setMenuMode(MenuMode.MENU_APPLY);
                activity.setTitle(getString(R.string.my_resume_edit_work_history));

                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean state = true;

        // In add mode, back always goes to the list with the current bundle and reports the press
        // as handled.
        if (addHistory) {
            activity.showFragment(MyResumeActivity.FragmentTarget.WORK_HISTORY_LIST_FRAGMENT, arguments);
        } else if (index > -1 && editView.getVisibility() == View.VISIBLE) {
            editView.setVisibility(View.GONE);
            normalView.setVisibility(View.VISIBLE);

            activity.setMenuMode(MenuMode.MENU_EDIT);
            activity.setTitle(getString(R.string.my_resume_past_employment));

        } else {
            // In every other case the inherited method returns false, leaving the back press to
            // the activity.
            state = super.onBackPressed();
        }

        return state;
    }
}
