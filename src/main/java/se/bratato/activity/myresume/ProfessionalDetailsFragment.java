/*
 * Shows and edits the professional section of the job seeker's resume, and lets the user attach a
 * resume file. createView reads the profile held by the host MyResumeActivity and builds two
 * views: a read-only list of field titles and descriptions, and an editable set of generated form
 * fields. The OnBoardingStatus argument and the section's completed flag decide which of the two
 * is visible first. Picking a file opens a content chooser; onActivityResult checks the result,
 * uploads it and stores the returned file id on the shared resume object. submitSection validates
 * every field and hands a request with the section's properties and that resume id to the
 * activity, which saves and navigates.
 */
package se.bratato.activity.myresume;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;
import se.bratato.account.AccountManager;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.JobSeekerProfileRequest;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.api.models.response.JobSeekerProfile;
import se.bratato.api.models.response.UploadFile;
import se.bratato.attachments.UriImage;
import se.bratato.form.ValidationError;
import se.bratato.form.field.Validatable;
import se.bratato.adform.fields.FormField;
import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.widget.LoadingButton;
import rx.functions.Action0;
import rx.functions.Action1;

public class ProfessionalDetailsFragment extends MyResumeFragment {

    /**
     * Key for ScreenTracker, and the screen name for every Snowplow page view and tap, success and
     * failure event sent from this fragment.
     */
    private final String screenName = "MyResumeProfessionalDetails";
    private MyResumeActivity activity;
    /**
     * Filled only in createView by FormFieldFactory; submitSection walks it both to collect errors
     * and to read properties, so submitting needs createView to have run first.
     */
    private List<FormField> fieldViews;
    private GetJobSeekerProfile.Section professionalSection;
    private TextView attachResumeButton;
    private TextView attachedResumeName;
    private LinearLayout normalViewContainer;
    private LinearLayout attachedResumeContainer;
    private View editViewContainer;
    private LoadingButton saveButton;
    /**
     * The profile's own resume object; delete and upload change its id in place, and submitSection
     * reads that id, so an attach or delete is only sent when the section is saved.
     */
    private JobSeekerProfile.Resume resume;
    /**
     * True only when the OnBoardingStatus flag is true and the section is already completed; it
     * picks the first visible view and decides whether back leaves the edit view.
     */
    private boolean sectionCompleted;
    private View uploadingIndicator;

    /**
     * Checked against the picked file's extension with plain set lookup, so case must match
     * exactly what UriImage returns, e.g. "PDF" is not found.
     */
    private static final Set<String> allowedExtensions = new HashSet<>(Arrays.asList("pdf", "doc", "docx", "png", "jpeg", "jpg", "tif", "tiff"));

    /**
     * Arguments may be null; createView then treats the OnBoardingStatus flag as true.
     */
    public static ProfessionalDetailsFragment newInstance(Bundle args) {
        ProfessionalDetailsFragment fragment = new ProfessionalDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen(screenName);
    }

    @Override
    public void onResume() {
        super.onResume();
        SnowplowTracker.trackPageView(screenName);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.my_resume_professional_details));
        View contentView = inflater.inflate(R.layout.fragment_my_resume_professional_details, container, false);
        activity = (MyResumeActivity) getActivity();
        // The section stored under the key "professional" supplies the completed flag, the
        // title/description pairs, the section title, the form fields and the section key.
        professionalSection = (GetJobSeekerProfile.Section) activity.getProfile().getSectionMap().get("professional");
        Bundle arguments = getArguments();
        // A null Bundle or a missing key both count as true. True gives the Save label and hides
        // the onboarding header; false gives the Continue label and shows header step 2.
        boolean onBoarding = arguments == null || arguments.getBoolean("OnBoardingStatus", true);
        // E.g. arguments with OnBoardingStatus false make this false even for a completed section,
        // so the edit view is shown straight away.
        sectionCompleted = onBoarding && professionalSection.isCompleted();
        resume = activity.getProfile().getJobSeekerProfile().getResume();
        attachedResumeContainer = (LinearLayout) contentView.findViewById(R.id.my_resume_professional_details_attached_resume_container);
        attachedResumeName = (TextView) attachedResumeContainer.findViewById(R.id.my_resume_professional_details_attached_resume_name);
        normalViewContainer = (LinearLayout) contentView.findViewById(R.id.my_resume_professional_details_normal_view_container);
        editViewContainer = contentView.findViewById(R.id.my_resume_professional_details_edit_view_container);
        uploadingIndicator = contentView.findViewById(R.id.my_resume_professional_uploading_file);
        attachResumeButton = (TextView) contentView.findViewById(R.id.my_resume_professional_details_attach_resume);
        attachResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SnowplowTracker.trackTapEvent(screenName, "Attach Resume", "MyResume", AccountManager.INSTANCE.getAccountId());
                Intent attachFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // The base type allows images only; on KitKat and later EXTRA_MIME_TYPES widens
                // the chooser to images, Word documents and PDF, while older versions still offer
                // images alone.
                attachFileIntent.setType("image/*");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    attachFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "image/*",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/msword",
                            "application/pdf"
                    });
                }
                // Request code 2001 must match the check in onActivityResult, or the picked file
                // is ignored.
                startActivityForResult(attachFileIntent, 2001);
            }
        });
        attachedResumeContainer.findViewById(R.id.my_resume_professional_details_delete_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the local id is cleared; the removal takes effect when submitSection sends
                // the now-null resume id.
                resume.setId(null);
                attachedResumeContainer.setVisibility(View.GONE);
                attachResumeButton.setVisibility(View.VISIBLE);
                new Notification(activity, NotificationColor.YELLOW).setMessageRes(R.string.ad_reply_job_notification_file_removed);
            }
        });
        // An existing resume id at creation shows the attached-resume row with a generic label
        // instead of the attach button.
        if(resume.getId() != null) {
            attachedResumeName.setText(getString(R.string.my_resume_attached_resume));
            attachedResumeContainer.setVisibility(View.VISIBLE);
            attachResumeButton.setVisibility(View.GONE);
        } else {
            attachedResumeContainer.setVisibility(View.GONE);
            attachResumeButton.setVisibility(View.VISIBLE);
        }
        saveButton = (LoadingButton) contentView.findViewById(R.id.my_resume_professional_details_save_continue);
        normalViewContainer.setVisibility(sectionCompleted ? View.VISIBLE : View.GONE);
        editViewContainer.setVisibility(sectionCompleted ? View.GONE : View.VISIBLE);
        saveButton.setTextResource(onBoarding ? R.string.my_resume_save : R.string.my_resume_continue);
        // The tag carries the label text; submitSection compares it with the Continue string to
        // pick navigation, so tag and text must be set from the same flag.
        saveButton.setTag(onBoarding ? getString(R.string.my_resume_save) : getString(R.string.my_resume_continue));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate fields and submit
                String buttonText = (String) v.getTag();
                submitSection(buttonText);
            }
        });
        if(onBoarding) {
            activity.setOnBoardingVisible(false);
        } else {
            activity.setOnBoardingVisible(true);
            activity.setOnBoardingTitle(getString(R.string.my_resume_on_boarding_professional));
            activity.setOnBoardingStep(2);
        }

        // Normal view
        for(GetJobSeekerProfile.FieldTitleDescription item : professionalSection.getFieldTitleDescriptions()) {
            View view = inflater.inflate(R.layout.my_resume_normal_view_item, normalViewContainer, false);
            TextView title = (TextView) view.findViewById(R.id.my_resume_normal_view_item_title);
            title.setText(item.getTitle());
            TextView value = (TextView) view.findViewById(R.id.my_resume_normal_view_item_value);
            value.setText(item.getDescription());
            normalViewContainer.addView(view);
        }

        // Adds attached resume if available.
        if(resume.getId() != null) {
            View view = inflater.inflate(R.layout.my_resume_normal_view_item, normalViewContainer, false);
            TextView title = (TextView) view.findViewById(R.id.my_resume_normal_view_item_title);
            title.setText(R.string.my_resume_resume);
            TextView value = (TextView) view.findViewById(R.id.my_resume_normal_view_item_value);
            value.setTypeface(value.getTypeface(), 2);
            value.setGravity(Gravity.CENTER_VERTICAL);
            value.setText(R.string.my_resume_attached_resume);
            value.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_file_attachment, 0, 0, 0);
            // Padding is given in pixels, so its visual size varies with screen density.
            value.setCompoundDrawablePadding(8);
            normalViewContainer.addView(view);
        }

        // Edit view
        final LinearLayout editDynamicFieldsContainer = (LinearLayout) contentView.findViewById(R.id.my_resume_professional_details_edit_dynamic_fields_container);
        TextView editTitle = (TextView) editViewContainer.findViewById(R.id.my_resume_professional_details_edit_title);
        editTitle.setText(professionalSection.getSectionTitle());
        fieldViews = FormFieldFactory.createFields(professionalSection.getFields(), getContext());
        // Spacer size: 1 pixel wide and gap_16 high; the one params object is shared by every
        // spacer.
        final ViewGroup.LayoutParams viewGroupParams = new ViewGroup.LayoutParams(1, getResources().getDimensionPixelSize(R.dimen.gap_16));
        for (Validatable field : fieldViews) {
            View fieldView = field.getView();
            // A spacer goes in only before a field that has a predecessor, so with an empty
            // container three fields give field, spacer, field, spacer, field.
            if (editDynamicFieldsContainer.getChildCount() != 0) {
                View dividerView = new View(getContext());
                dividerView.setLayoutParams(viewGroupParams);
                editDynamicFieldsContainer.addView(dividerView);
            }
            editDynamicFieldsContainer.addView(fieldView);
        }

        // A completed section shown first offers the Edit menu action; otherwise all menu items
        // are hidden.
        activity.setMenuMode(sectionCompleted ? MyResumeActivity.MenuMode.MENU_EDIT : MyResumeActivity.MenuMode.MENU_HIDE_ALL);
        return contentView;
    }

    /**
     * Validates every field, and on any error only shows a notification. On success it builds a
     * request section from the non-null field properties and the current resume id, and saves it
     * with a navigation target chosen by the button label.
     */
    private void submitSection(String buttonText) {
        ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        for (Validatable field : fieldViews) {
            field.collectErrors(errors);
        }
        if(!errors.isEmpty()) {
            new Notification(getActivity()).setMessageRes(R.string.default_notification_incorrect_information);
        } else {
            List<Property> properties = new ArrayList<>();
            for (FormField field : fieldViews) {
                Property property = field.getProperty();
                // Fields that yield no property are left out of the request.
                if (property != null) {
                    properties.add(property);
                }
            }
            GetJobSeekerProfile.RequestSection requestedSection = new GetJobSeekerProfile.RequestSection();
            requestedSection.setSectionKey(professionalSection.getSectionKey());
            requestedSection.setProperties(properties);
            requestedSection.setRepeatable(false);
            // The resume id may be null when nothing is attached or the attachment was deleted.
            requestedSection.setResumeId(resume.getId());

            JobSeekerProfileRequest request = activity.getProfile().getJobSeekerRequest(requestedSection);
            // Continue passes OnBoardingStatus false and ShowAddAnother true to the next screen;
            // any other label saves and reloads this fragment.
            if(buttonText.equals(getString(R.string.my_resume_continue))) {
                SnowplowTracker.trackTapEvent(screenName, "Continue", "MyResume", AccountManager.INSTANCE.getAccountId());
                Bundle args = new Bundle();
                args.putBoolean("OnBoardingStatus", false);
                args.putBoolean("ShowAddAnother", true);
                GetJobSeekerProfile.Section workHistorySection = (GetJobSeekerProfile.Section) activity.getProfile().getSectionMap().get("employment_history");
                // With at least one employment_history entry the list screen opens; with none, the
                // single work-history form opens instead.
                if(workHistorySection.getRepeatableItems().size() > 0) {
                    activity.saveProfile(request, MyResumeActivity.FragmentTarget.WORK_HISTORY_LIST_FRAGMENT, args, saveButton);
                } else {
                    activity.saveProfile(request, MyResumeActivity.FragmentTarget.WORK_HISTORY_FRAGMENT, args, saveButton);
                }
            } else {
                SnowplowTracker.trackTapEvent(screenName, "Save", "MyResume", AccountManager.INSTANCE.getAccountId());
                activity.saveProfile(request, MyResumeActivity.FragmentTarget.PROFESSIONAL_FRAGMENT, saveButton);
            }
        }
    }

    @Override
    public void onMenuAction(MyResumeActivity.MenuMode menuMode) {
        switch (menuMode) {
            case MENU_EDIT:
                SnowplowTracker.trackTapEvent(screenName, "Edit", "MyResume", AccountManager.INSTANCE.getAccountId());
                editViewContainer.setVisibility(View.VISIBLE);
                normalViewContainer.setVisibility(View.GONE);
                activity.setMenuMode(MyResumeActivity.MenuMode.MENU_APPLY);
                break;
            case MENU_APPLY:
                if(saveButton.isEnabled()) {
                    String buttonText = (String) saveButton.getTag();
                    submitSection(buttonText);
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is handled here only for a completed section whose edit view is showing: it returns
        // to the read-only view and restores the Edit menu, otherwise default handling runs.
        if(!sectionCompleted || editViewContainer.getVisibility() != View.VISIBLE) {
            return super.onBackPressed();
        } else {
            editViewContainer.setVisibility(View.GONE);
            normalViewContainer.setVisibility(View.VISIBLE);
            activity.setMenuMode(MyResumeActivity.MenuMode.MENU_EDIT);
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2001 with RESULT_OK is handled; a cancelled chooser does nothing.
        if(requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            if(data.getData() == null) {
                new Notification(activity).setMessageRes(R.string.ad_reply_job_notification_file_upload_failed);
            } else {
                // The picked URI is loaded asynchronously; a load error shows the upload-failed
                // notice.
                UriImage.load(data.getData(), activity).subscribe(new Action1<UriImage>() {
                    @Override
                    public void call(final UriImage image) {
                        Integer errorMessage = null;
                        // Checks run in order and the first failure wins: missing extension, MIME
                        // type or data, then size over 10 * 1024 * 1024 = 10,485,760 bytes, then
                        // an extension outside the allowed set.
                        if(image.getExtension() == null || image.getMimeType() == null || image.getData() == null) {
                            errorMessage = R.string.ad_reply_job_notification_file_upload_failed;
                        } else if(image.exceedsSize(10 * 1024 * 1024)) {
                            errorMessage = R.string.ad_reply_job_notification_file_too_large_error;
                        } else if(!allowedExtensions.contains(image.getExtension())) {
                            errorMessage = R.string.ad_reply_job_notification_format_error;
                        }
                        if(errorMessage != null) {
                            SnowplowTracker.trackFailureEvent(screenName, "Attach Resume", "MyResume", AccountManager.INSTANCE.getAccountId());
                            new Notification(activity).setMessageRes(errorMessage);
                        } else {
                            // Disables save and shows the indicator; finallyDo turns both back
                            // after success or error, so saving cannot send a half-finished
                            // attachment.
                            setUploading(true);
                            ApiWrapper.uploadFile(image.getData(), image.getName(), image.getMimeType())
                                    .finallyDo(new Action0() {
                                        @Override
                                        public void call() {
                                            setUploading(false);
                                        }
                                    })
                                    .subscribe(new Action1<UploadFile>() {
                                        @Override
                                        public void call(UploadFile uploadFile) {
                                            SnowplowTracker.trackSuccessEvent(screenName, "Attach Resume", "MyResume", AccountManager.INSTANCE.getAccountId());
                                            // The server's file id becomes the resume id, which
                                            // submitSection later sends with the section.
                                            resume.setId(uploadFile.getFile().getId());
                                            attachedResumeContainer.setVisibility(View.VISIBLE);
                                            attachResumeButton.setVisibility(View.GONE);
                                            attachedResumeName.setText(image.getName());
                                            new Notification(activity, NotificationColor.YELLOW).setMessageRes(R.string.ad_reply_job_notification_file_uploaded);
                                        }
                                    }, new ErrorHandler() {
                                        @Override
                                        protected void onCode(int code) {
                                            // Codes 0 and 426 go to ErrorHandler's own handling;
                                            // every other code shows the upload-failed notice.
                                            switch (code) {
                                                case 0:
                                                case 426:
                                                    super.onCode(code);
                                                    break;
                                                default:
                                                    new Notification(activity).setMessageRes(R.string.ad_reply_job_notification_file_upload_failed);
                                            }
                                        }
                                    });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        new Notification(activity).setMessageRes(R.string.ad_reply_job_notification_file_upload_failed);
                    }
                });
            }
        }
    }

    /**
     * Both the save button, and through its enabled state the Apply menu action, are blocked while
     * uploading is true.
     */
    private void setUploading(boolean uploading) {
        saveButton.setEnabled(!uploading);
        uploadingIndicator.setVisibility(uploading ? View.VISIBLE : View.GONE);
    }
}
