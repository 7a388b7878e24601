/*
 * Collects a job-application reply to a classified ad and sends it through ApiWrapper, with
 * optional uploaded attachments. The ad arrives as a JSON bundle in the launching intent. onCreate
 * reads it, fills the labels, and wires the file picker, the stay-safe link and the send button.
 * Picked files return through onActivityResult under request code 2001, where they are checked,
 * uploaded, and added both to attachedFiles and to a lazily inflated list of file rows. On send,
 * validateForm runs every field validator, and only a clean form builds a Reply from the trimmed
 * inputs plus attachedFiles and posts it before the activity closes.
 */
package se.bratato.activity.addetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.bratato.BratatoApplication;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.StaySafeActivity;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.request.Reply;
import se.bratato.api.models.request.Reply.File;
import se.bratato.api.models.request.SendReply;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.api.models.response.UploadFile;
import se.bratato.attachments.UriImage;
import se.bratato.category.CategoryManager;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.ValidatorFactory;
import se.bratato.json.Json;
import se.bratato.notify.Notification;
import se.bratato.notify.NotificationColor;
import se.bratato.resources.StringResources;
import se.bratato.ui.DateUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.BetterTextView;
import se.bratato.widget.LoadingButton;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;
import org.apache.commons.lang3.StringUtils;
import rx.functions.Action0;
import rx.functions.Action1;

public class AdReplyJobActivity extends BaseActivity {

    /**
     * Extensions a picked file may have after loading. Membership is an exact string match against
     * UriImage.getExtension(), checked only after the size test passes.
     */
    private static final Set<String> allowedExtensions = new HashSet<String>(Arrays.asList("pdf", "doc", "docx", "png", "jpeg", "jpg", "gif"));

    private ScrollView scrollView;
    private ViewGroup container;

    private LoadingButton sendButton;
    private TextView uploadFileButton;
    private ViewGroup uploadedFilesContainer;
    private ViewStub uploadedFileStub;
    private View uploadingFileView;

    /**
     * One Validatable per input, in the order name, phone, email, message. validateForm walks this
     * list in that order, so it decides which error is scrolled to first.
     */
    private List<Validatable> fieldValidators;

    /**
     * Files already uploaded and referenced by server id. It is passed as-is into the Reply on
     * send. A file is added on each upload success and removed by its row's delete button. When it
     * holds 5 entries the upload button is hidden.
     */
    private final Set<File> attachedFiles = new HashSet<File>();

    /**
     * Serializes the ad into a Bundle under the "BUNDLE_NAME" extra. onCreate reads it back with
     * the same key, so the two must stay in sync.
     */
    public static void start(Activity activity, SimpleAd ad) {
        Intent intent = new Intent(activity, AdReplyJobActivity.class);
        intent.putExtra("BUNDLE_NAME", Json.toBundle(ad));
        activity.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen views are sent on every resume, so returning from the file picker or the
        // stay-safe page counts again.
        GoogleAnalyticsTracker.sendScreenView("AdReplyJob");
        SnowplowTracker.trackPageView("AdReplyJob");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ad_reply_job_title);
        setContentView(R.layout.activity_ad_reply_job);

        scrollView = (ScrollView) findViewById(R.id.ad_reply_job_scrollview);
        container = (LinearLayout) findViewById(R.id.ad_reply_job_container);

        // The ad must be present in the intent. Every later step, including the click handlers
        // that capture it, dereferences it without a null check.
        final SimpleAd ad = Json.fromBundle(getIntent().getBundleExtra("BUNDLE_NAME"), SimpleAd.class);

        ScreenTracker.trackScreen("AdReplyJob");

        // Print deadline expire message.
        String deadline = ad.getJob().getDeadline();
        // StringUtils.isEmpty covers both null and "", so the date is only parsed when a deadline
        // exists. The expiry notice is shown only when the parsed deadline lies strictly before
        // the start of today.
        if (!StringUtils.isEmpty(deadline) && DateUtils.parseMillis("yyyy-MM-dd", deadline) < DateUtils.startOfToday()) {
            findViewById(R.id.ad_reply_job_deadline_expire).setVisibility(View.VISIBLE);
        }

        TextView titleView = (TextView) findViewById(R.id.ad_reply_job_title);

        BetterTextView adTitle = (BetterTextView) findViewById(R.id.ad_reply_job_ad_title);
        adTitle.setText(ad.getTitle());

        TextInputLayout nameLayout = (TextInputLayout) findViewById(R.id.ad_reply_job_name_input_layout);

        TextInputLayout phoneLayout = (TextInputLayout) findViewById(R.id.ad_reply_job_phone_input_layout);
        TextInputLayout emailLayout = (TextInputLayout) findViewById(R.id.ad_reply_job_email_input_layout);

        TextInputLayout messageLayout = (TextInputLayout) findViewById(R.id.ad_reply_job_message_input_layout);
        messageLayout.setHint(getString(R.string.ad_reply_job_message_label));

        TextView title = (TextView) findViewById(R.id.ad_reply_job_attach_title);
        // formatPhrase takes alternating key/value pairs. Here the "cv" and "cover_letter"
        // placeholders in the title string are filled with their localized words.
        title.setText(StringResources.formatPhrase(R.string.ad_reply_job_attach_title, new String[]{"cv", getString(R.string.ad_reply_job_cv), "cover_letter", getString(R.string.ad_reply_job_cover_letter)}));

        sendButton = (LoadingButton) findViewById(R.id.ad_reply_job_send);

        // Opens the stay safe page.
        findViewById(R.id.ad_reply_job_stay_safe_more_on).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(StaySafeActivity.createIntent(AdReplyJobActivity.this));
                    }
                }
        );
        uploadFileButton = (TextView) findViewById(R.id.ad_reply_job_upload_file);
        uploadFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTap("AdReplyJob", "CVUpload");
                SnowplowTracker.trackTapEvent("AdReplyJob", "CVUpload", "Add Id", ad.getId());

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword", "application/pdf"});
                }
                // Request code 2001 must match the check at the top of onActivityResult, or the
                // picked file is ignored.
                startActivityForResult(intent, 2001);
            }
        });
        uploadedFileStub = (ViewStub) findViewById(R.id.ad_reply_uploaded_file_stub);
        // Sets the layout the stub will inflate the first time a file is uploaded. The stub itself
        // is inflated only once, in the upload success callback.
        uploadedFileStub.setLayoutResource(R.layout.file_uploaded_container);
        uploadingFileView = findViewById(R.id.ad_reply_job_uploading_file);

        TextView stayTitle = (TextView) findViewById(R.id.ad_reply_job_stay_safe_title);
        stayTitle.setText(StringResources.formatPhrase(R.string.stay_safe_title, new String[]{"market", getString(R.string.market)}));

        // Setup form field validation.
        fieldValidators = new ArrayList<Validatable>(4);
        ValidatorFactory.TextInputValidators nameValidators = ValidatorFactory.createTextInputValidators(nameLayout);
        // The name must be 1 to 40 characters. requiredTextValidator and minLengthValidator both
        // use 1, so an empty name fails.
        fieldValidators.add(new TextInputValidatable(nameLayout, nameValidators.requiredTextValidator(1), nameValidators.minLengthValidator(1), nameValidators.maxLengthValidator(40)));
        ValidatorFactory.TextInputValidators phoneValidators = ValidatorFactory.createTextInputValidators(phoneLayout);
        // Phone and email each get an eitherRequiredValidator pointing at the other layout, so the
        // form passes when at least one of the two is filled. The format validators then check
        // whatever was entered.
        fieldValidators.add(new TextInputValidatable(phoneLayout, phoneValidators.eitherRequiredValidator(emailLayout), phoneValidators.phoneNumberSwapValidator()));
        ValidatorFactory.TextInputValidators emailValidators = ValidatorFactory.createTextInputValidators(emailLayout);
        fieldValidators.add(new TextInputValidatable(emailLayout, emailValidators.eitherRequiredValidator(phoneLayout), emailValidators.emailValidator()));
        ValidatorFactory.TextInputValidators messageValidators = ValidatorFactory.createTextInputValidators(messageLayout);
        // The message is required and capped at 5000 characters.
        fieldValidators.add(new TextInputValidatable(messageLayout, messageValidators.requiredTextValidator(1), messageValidators.minLengthValidator(1), messageValidators.maxLengthValidator(5000)));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsTracker.sendTap("AdReplyJob", "Send");
                SnowplowTracker.trackTapEvent("AdReplyJob", "Send", "Add Id", ad.getId());

                if (validateForm()) {
                    // trimToNull turns a blank or whitespace-only field into null rather than "".
                    // The Reply therefore carries null for a contact method the user left out.
                    final String email = StringUtils.trimToNull(emailLayout.getEditText().getText().toString());
                    final String phoneNumber = StringUtils.trimToNull(phoneLayout.getEditText().getText().toString());
                    // Name and message are trimmed but kept as strings. Validation has already
                    // required both to be non-empty.
                    final Reply reply = new Reply(nameLayout.getEditText().getText().toString().trim(),
                            messageLayout.getEditText().getText().toString().trim(),
                            email, phoneNumber, attachedFiles);

                    SendReply sendReply = new SendReply(reply);

                    final String posterName = ad.getContactCard().getName();

                    // Notify that user reply is being sent.
                    String sendingMessage = StringResources.formatPhrase(R.string.ad_reply_job_notification_sending, new String[]{"poster_name", posterName});
                    // The "sending" notice uses the application context and the blue color. The
                    // success and error notices that follow use yellow and the default color.
                    Notification notification = new Notification(BratatoApplication.appContext, NotificationColor.BLUE);
                    notification.setMessage(sendingMessage);

                    // The request is only subscribed here. Its success and error callbacks run
                    // later, after finish() below has already closed this activity, which is why
                    // they build notifications from BratatoApplication.appContext.
                    ApiWrapper.sendAdReply(ad.getId(), sendReply).subscribe(
                            new Action1<Void>() {
                                @Override
                                public void call(Void aVoid) {
                                    // Tracking for succesful send reply event.
                                    String verticalName = CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId());
                                    // The vertical name is looked up from the ad's category id. It
                                    // is sent as the event label and a string dimension, alongside
                                    // the category id as an int dimension and the location id as
                                    // an int metric.
                                    GoogleAnalyticsTracker.sendSuccessWithLabel("AdReplyJob", "Send", verticalName, CustomDimension.stringDimension(verticalName), CustomDimension.intDimension(ad.getCategory().getId().intValue()), CustomDimension.intMetric(ad.getLocation().getId().intValue()));
                                    SnowplowTracker.trackSuccessEvent("AdReplyJob", "Send", verticalName, ad.getId());

                                    // Track successful send reply event.
                                    AdjustTracker tracker = new AdjustTracker(BratatoApplication.appContext);
                                    tracker.trackSimpleEvent(AdjustTracker.AdjustEventName.AD_REPLY_SUCCESSFUL_SEND);

                                    // Notify that the reply has been sent.
                                    String successMessage = StringResources.formatPhrase(R.string.ad_reply_job_notification_success, new String[]{"poster_name", posterName});
                                    Notification notification = new Notification(BratatoApplication.appContext, NotificationColor.YELLOW);
                                    notification.setMessage(successMessage);
                                }
                            },
                            new ErrorHandler() {
                                @Override
                                protected void onCode(int code) {
                                    // Codes 0 and 426 go to ErrorHandler's default handling. Every
                                    // other code gets a reply-specific error message naming the
                                    // poster.
                                    switch (code) {
                                        // These codes are handled by the default error handler.
                                        case 0:
                                        case 426:
                                            super.onCode(code);
                                            break;
                                        default:
                                            Notification errorNotification = new Notification(BratatoApplication.appContext);
                                            errorNotification.setMessage(StringResources.formatPhrase(R.string.ad_reply_job_notification_error, new String[]{"poster_name", posterName}));
                                            break;
                                    }
                                }
                            }
                    );

                    // Closes the form right after the send starts, without waiting for the
                    // response. The user sees the outcome only through the notifications above.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results from the file picker (request 2001) that were not cancelled are handled.
        // Everything else is ignored.
        if (requestCode == 2001 && resultCode == BaseActivity.RESULT_OK) {
            // A successful result with no data URI is treated the same as a failed upload.
            if (intent.getData() == null) {
                new Notification(this).setMessageRes(R.string.ad_reply_job_notification_file_upload_failed);
            } else {
                // UriImage.load resolves the URI asynchronously. The second Action1 below handles
                // load failures with the same upload-failed message.
                UriImage.load(intent.getData(), this).subscribe(new Action1<UriImage>() {
                    @Override
                    public void call(final UriImage image) {
                        // Check if file is ok (size, extension, etc.)
                        Integer errorMessage = null;
                        // The checks run in order and stop at the first hit: missing extension,
                        // MIME type or data gives upload-failed, then too large, then a disallowed
                        // extension. For example, an oversized .exe reports "too large", not the
                        // format error.
                        if (image.getExtension() == null || image.getMimeType() == null || image.getData() == null) {
                            errorMessage = R.string.ad_reply_job_notification_file_upload_failed;
                        } else if (image.exceedsSize(10485760)) {
                            errorMessage = R.string.ad_reply_job_notification_file_too_large_error;
                        } else if (!allowedExtensions.contains(image.getExtension())) {
                            errorMessage = R.string.ad_reply_job_notification_format_error;
                        }

                        if (errorMessage != null) {
                            new Notification(AdReplyJobActivity.this).setMessageRes(errorMessage);
                        } else {
                            // File is ok, upload it.
                            setUploadingState(true);

                            // finallyDo restores the form after the upload either succeeds or
                            // fails. Without it, a failed upload would leave the send and upload
                            // buttons disabled.
                            ApiWrapper.uploadFile(image.getData(), image.getName(), image.getMimeType()).finallyDo(new Action0() {
                                @Override
                                public void call() {
                                    setUploadingState(false);
                                }
                            }).subscribe(
                                    new Action1<UploadFile>() {
                                        @Override
                                        public void call(final UploadFile uploadFile) {
                                            GoogleAnalyticsTracker.sendSuccess("AdReplyJob", "CVUpload");
                                            SnowplowTracker.trackSuccessEvent("AdReplyJob", "CVUpload", "File", image.getName());

                                            // Only the server-side file id and the local display
                                            // name are kept. The Reply refers to the upload by
                                            // this id.
                                            final File replyFile = new File(uploadFile.getFile().getId(), image.getName());
                                            attachedFiles.add(replyFile);

                                            // ViewStub.inflate may only run once, since the stub
                                            // removes itself from the hierarchy. The inflated
                                            // container is cached in uploadedFilesContainer, and
                                            // this null check ensures later uploads reuse it.
                                            if (uploadedFilesContainer == null) {
                                                uploadedFilesContainer = (ViewGroup) uploadedFileStub.inflate();
                                            }

                                            // Inflated with container for layout parameters but
                                            // not attached to it. The row is added to
                                            // uploadedFilesContainer instead.
                                            final View uploadedView = LayoutInflater.from(AdReplyJobActivity.this).inflate(R.layout.file_uploaded, container, false);
                                            final TextView fileName = (TextView) uploadedView.findViewById(R.id.file_uploaded_title);
                                            fileName.setText(image.getName());

                                            uploadedView.findViewById(R.id.file_uploaded_delete).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Deleting a row drops the same File instance from
                                                    // the set and re-shows the upload button. This works
                                                    // because the count can now only be below 5.
                                                    attachedFiles.remove(replyFile);
                                                    uploadedFilesContainer.removeView(uploadedView);
                                                    uploadFileButton.setVisibility(View.VISIBLE);
                                                    new Notification(AdReplyJobActivity.this, NotificationColor.YELLOW).setMessageRes(R.string.ad_reply_job_notification_file_removed);
                                                }
                                            });

                                            uploadedFilesContainer.addView(uploadedView);

                                            // Display upload notificaiton.
                                            new Notification(AdReplyJobActivity.this, NotificationColor.YELLOW).setMessageRes(R.string.ad_reply_job_notification_file_uploaded);

                                            // Hide upload button if user added 5 files.
                                            if (attachedFiles.size() == 5) {
                                                // This hides the button right after the fifth file
                                                // succeeds, but the finallyDo callback also calls
                                                // setUploadingState(false). That method applies the
                                                // same size-5 rule, so the button stays hidden
                                                // either way.
                                                uploadFileButton.setVisibility(View.GONE);
                                            }
                                        }
                                    },
                                    new ErrorHandler() {
                                        @Override
                                        protected void onCode(int code) {
                                            switch (code) {
                                                // These codes are handled by the default error handler.
                                                case 0:
                                                case 426:
                                                    super.onCode(code);
                                                    break;
                                                default:
                                                    // Uses the same upload-failed text as the local
                                                    // checks, so the user cannot tell a server failure
                                                    // from a bad file.
                                                    new Notification(AdReplyJobActivity.this).setMessage(AdReplyJobActivity.this.getString(R.string.ad_reply_job_notification_file_upload_failed));
                                                    break;
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }, new Action1<Throwable>() {
                    // Failures while reading the picked URI end up here and show the generic
                    // upload-failed message.
                    @Override
                    public void call(Throwable throwable) {
                        new Notification(AdReplyJobActivity.this).setMessageRes(R.string.ad_reply_job_notification_file_upload_failed);
                    }
                });
            }
        }
    }

    /**
     * Locks the send and upload buttons and shows the progress view while a file uploads. Clearing
     * the state re-enables them.
     */
    private void setUploadingState(boolean isUploading) {
        sendButton.setEnabled(!isUploading);
        uploadFileButton.setEnabled(!isUploading);
        uploadingFileView.setVisibility(isUploading ? View.VISIBLE : View.GONE);
        // The upload button is hidden during an upload and whenever 5 files are attached. For
        // example, with 3 files it reappears after the upload ends, but with 5 it stays gone.
        uploadFileButton.setVisibility((isUploading || attachedFiles.size() == 5) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true only when no validator reports an error. Otherwise it scrolls to the first
     * error and shows a generic notice, and the caller then skips sending.
     */
    private boolean validateForm() {
        boolean result = true;

        // Form validation, if failed, scroll to first error.
        ArrayDeque<ValidationError> errors = new ArrayDeque<ValidationError>();
        // Every field is checked, not just up to the first failure, so all fields can show their
        // errors at once.
        for (Validatable validatable : fieldValidators) {
            validatable.collectErrors(errors);
        }
        if (!errors.isEmpty()) {
            result = false;

            // pollFirst takes the first collected error. Because fieldValidators is ordered name,
            // phone, email, message, that is the error highest in the form. The scroll leaves a
            // gap_12 margin above the field.
            ValidationError firstError = errors.pollFirst();
            ViewUtils.scrollToChildDelayed(scrollView, firstError.getView(), getResources().getDimensionPixelSize(R.dimen.gap_12));

            // Tell the user that some information is incorrect.
            new Notification(getHostActivity()).setMessageRes(R.string.default_notification_incorrect_information);
        }

        return result;
    }
}
