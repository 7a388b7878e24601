/*
 * Takes a signed-in job seeker through the résumé screens of MyResumeActivity, using Robolectric
 * and the test backend. open() starts on MainActivity's account tab, taps the résumé entry and
 * builds the activity that tap started. It keeps that activity's controller in a static field, so
 * a test can send the screen to the background and back. Helpers find form fields by their key,
 * which they match against content descriptions. They type text, set dates, and press a button and
 * then settle the backend. They also answer the gallery and file choosers with results. setUp runs
 * the app's start-up data load and signs in before every test, and tearDown logs out.
 */
package se.bratato.activity.myresume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import rx.functions.Action1;
import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.api.ApiWrapper;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.request.property.DateProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TextProperty;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.api.models.response.JobSeekerProfileResponse;
import se.bratato.widget.adform.DateFieldView;
import se.bratato.widget.adform.LocationFieldView;
import se.bratato.widget.fieldview.BaseFieldView;

@RunWith(RobolectricTestRunner.class)
public class MyResumeActivityTest {

    /**
     * The rule's server answers every request the app makes; Backend.settle() delivers its pending
     * answers.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Holds the controller of the activity the latest open() built. editWorkHistory drives it
     * through pause, stop and resume.
     */
    private static ActivityController<MyResumeActivity> controller;

    @Before
    public void setUp() {
        // The init observable does the data loading the splash screen normally does, so the résumé
        // forms find locations and similar data already present.
        SplashActivity.createInitObservable().subscribe();
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
    }

    @After
    public void tearDown() {
        AccountManager.INSTANCE.logout();
    }

    /**
     * The résumé's steps as a new job seeker goes through them: the overview invites to create a résumé, then personal
     * details with a photo, education, professional details with a CV and a first job follow step by step, and
     * the overview then shows the résumé complete; each saved section adds a quarter.
     */
    @Test
    public void createResumeStepByStep() throws IOException {
        // Before any section is saved, the overview shows the welcome text and hides the
        // completeness bar. The name is already filled in from the signed-in account.
        MyResumeActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_resume_home_welcome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.my_resume_profile_completeness_container).getVisibility());
        assertEquals("Alice Seller", text(activity, R.id.my_resume_personal_section_name));

        // Opening the personal section starts the step-by-step mode, which shows the seek bar
        // container.
        activity.findViewById(R.id.my_resume_personal_section).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_resume_seek_bar_container).getVisibility());
        // The account's number, filled in, is not in the local format the form asks for.
        type(activity, "phone_number", "01712345678");
        // The form takes dates as day/month/year, while addJob sends year-month-day straight to
        // the API.
        date(activity, "birth_date", "14/03/1990");
        ((LocationFieldView) field(activity, "living_in").getView()).setLocation(2);
        activity.findViewById(R.id.my_resume_personal_photo_add_edit).performClick();
        // Read permission is granted before the gallery is chosen in pickPhoto, so the picker can
        // open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        pickPhoto(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_resume_personal_edit_my_photo).getVisibility());
        next(activity, R.id.my_resume_personal_save);
        // Saving the personal section uploads the picked photo, which is why the image now has a
        // server id.
        assertNotNull(activity.getProfile().getJobSeekerProfile().getImage().getId());

        assertEquals(EducationFragment.class, shown(activity));
        type(activity, "university", "Lund University");
        next(activity, R.id.my_resume_education_save_continue);
        assertEquals(ProfessionalDetailsFragment.class, shown(activity));
        // Personal details and education are saved at this point: two of four sections at a
        // quarter each, 2 × 25 = 50.
        assertEquals(50, activity.getProfile().getProfileCompleteness());

        // The attach button starts a chooser for a result, and pick() answers that chooser with
        // the file's URI.
        activity.findViewById(R.id.my_resume_professional_details_attach_resume).performClick();
        pick(activity, file("alice-cv.pdf"));
        assertEquals("alice-cv.pdf", text(activity, R.id.my_resume_professional_details_attached_resume_name));
        next(activity, R.id.my_resume_professional_details_save_continue);
        assertEquals(WorkHistoryFragment.class, shown(activity));
        // The third saved section raises completeness to 3 × 25 = 75, and the attached CV now has
        // a server id.
        assertEquals(75, activity.getProfile().getProfileCompleteness());
        assertNotNull(activity.getProfile().getJobSeekerProfile().getResume().getId());

        type(activity, "employer_name", "City Motors");
        date(activity, "start_date", "01/02/2012");
        date(activity, "end_date", "30/06/2016");
        next(activity, R.id.my_resume_work_history_done);
        // The work history step completes the fourth section, 4 × 25 = 100, and the overview no
        // longer shows the welcome text.
        assertEquals("100%", text(activity, R.id.my_resume_home_profile_completeness_value));
        assertEquals(View.GONE, activity.findViewById(R.id.my_resume_home_welcome).getVisibility());

        next(activity, R.id.my_resume_personal_section);
        // Reopening a finished section shows it read-only; the edit menu item turns on its form.
        shadowOf(activity).clickMenuItem(R.id.my_resume_menu_edit);
        // Replacing the photo uploads the new one in place of the last.
        String firstPhoto = activity.getProfile().getJobSeekerProfile().getImage().getId();
        activity.findViewById(R.id.my_resume_personal_photo_add_edit).performClick();
        pickPhoto(activity);
        next(activity, R.id.my_resume_personal_save);
        assertNotEquals(firstPhoto, activity.getProfile().getJobSeekerProfile().getImage().getId());
        assertNotNull(activity.getProfile().getJobSeekerProfile().getImage().getId());

        // Deleting only swaps the photo for the empty placeholder on screen; the image id becomes
        // null only once the section is saved.
        next(activity, R.id.my_resume_personal_delete_photo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_resume_personal_edit_my_photo_empty).getVisibility());
        next(activity, R.id.my_resume_personal_save);
        assertNull(activity.getProfile().getJobSeekerProfile().getImage().getId());
    }

    /** The work history list, where one opens, edits, deletes and adds jobs. */
    @Test
    public void editWorkHistory() {
        // Both jobs go straight to the API before the screen opens, so the list is filled from the
        // server's answer.
        addJob("Corner Shop", "2010-01-01", "2011-12-31");
        addJob("City Motors", "2012-02-01", "2016-06-30");
        MyResumeActivity activity = open();
        activity.findViewById(R.id.my_resume_home_section_container).findViewWithTag("employment_history").performClick();
        assertEquals(WorkHistoryListFragment.class, shown(activity));
        // Advancing the main looper's clock by a second runs the work the list posts before its
        // rows are in place.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_resume_work_history_recycler_view);
        // The adapter holds one row more than the two jobs.
        assertEquals(1 + 2, list.getAdapter().getItemCount());

        // Position 0 is the extra row, so position 2 is the second job added, which is repeatable
        // item 1 in the assertion below.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(WorkHistoryFragment.class, shown(activity));
        shadowOf(activity).clickMenuItem(R.id.my_resume_menu_edit);
        type(activity, "employer_name", "City Motors AB");
        next(activity, R.id.my_resume_add_edit_work_history_save);
        assertEquals("City Motors AB", activity.getProfile().getSectionMap().get("employment_history")
                .getRepeatableItems().get(1).getFieldTitleDescription().getTitle());

        next(activity, R.id.my_resume_add_edit_work_history_delete);
        assertEquals(WorkHistoryListFragment.class, shown(activity));
        // After the delete, one job is left and the screen is back on the list.
        assertEquals(1, activity.getProfile().getSectionMap().get("employment_history").getRepeatableItems().size());

        activity.findViewById(R.id.my_resume_work_history_add_work_history).performClick();
        type(activity, "employer_name", "Harbour Cafe");
        date(activity, "start_date", "01/08/2016");
        date(activity, "end_date", "31/12/2017");
        // The answer comes while the screen is in the background; the list shows on return.
        activity.findViewById(R.id.my_resume_add_edit_work_history_save).performClick();
        // State is saved before stop, as on a device, and the settle that follows delivers the
        // save's answer only while the activity is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Backend.settle();
        controller.start().resume();
        // The list shows only after start and resume, although the answer came earlier.
        assertEquals(WorkHistoryListFragment.class, shown(activity));
        assertEquals(2, activity.getProfile().getSectionMap().get("employment_history").getRepeatableItems().size());

        // Back on the overview its menu still reaches it, and a further back leaves the résumé as it is.
        activity.onBackPressed();
        assertEquals(MyResumeHomeFragment.class, shown(activity));
        shadowOf(activity).clickMenuItem(R.id.my_resume_menu_edit);
        activity.onBackPressed();
        // The second back finishes the activity, but finishing does not pop the fragment, so the
        // overview is still the fragment shown.
        assertTrue(activity.isFinishing());
        assertEquals(MyResumeHomeFragment.class, shown(activity));
    }

    /** A job seeker added a job to the résumé elsewhere. */
    private static void addJob(final String employer, final String start, final String end) {
        // Fetches the résumé forms and, in their callback, sends one repeatable employment_history
        // section with the ADD action type.
        ApiWrapper.getMyResumeForms().subscribe(new Action1<HttpResponse>() {
            @Override
            public void call(HttpResponse response) {
                GetJobSeekerProfile profile = new GetJobSeekerProfile(response.getModel(JobSeekerProfileResponse.class));
                GetJobSeekerProfile.RequestSection job = new GetJobSeekerProfile.RequestSection();
                job.setSectionKey("employment_history");
                job.setRepeatable(true);
                job.setActionType(GetJobSeekerProfile.RepeatableActionType.ADD);
                // Dates go in year-month-day form here, the API's own form, unlike the
                // day/month/year typed into the screen.
                job.setProperties(Arrays.<Property>asList(new TextProperty("employer_name", employer),
                        new DateProperty("start_date", start), new DateProperty("end_date", end)));
                // The update sends back the Version header of the forms just fetched, together
                // with the request built from that profile.
                ApiWrapper.updateJobSeekerProfile(profile.getJobSeekerRequest(job), response.getHeader("Version")).subscribe();
            }
        });
        Backend.settle();
    }

    /**
     * The activity is reached as a user would reach it: from the account tab, through the button
     * that starts it.
     */
    private static MyResumeActivity open() {
        Intent intent = MainActivity.createIntentForItem(RuntimeEnvironment.getApplication(), MainTab.MY_ACCOUNT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Backend.settle();
        main.findViewById(R.id.my_account_my_resume).performClick();
        // getNextStartedActivity returns the intent the résumé button started, and that intent
        // becomes the one MyResumeActivity is built with.
        Intent next = shadowOf(main).getNextStartedActivity();
        // setup() brings the activity up to visible, and the controller is kept for the lifecycle
        // steps in editWorkHistory.
        controller = Robolectric.buildActivity(MyResumeActivity.class, next).setup();
        MyResumeActivity activity = controller.get();
        Backend.settle();
        return activity;
    }

    /**
     * Gives the class of the fragment now in the container; an empty container would throw a
     * NullPointerException here.
     */
    private static Class<?> shown(MyResumeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.my_resume_fragment_container).getClass();
    }

    /**
     * Clicks a button and then settles, for buttons whose action sends a request the next
     * assertion depends on.
     */
    private static void next(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Backend.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The form field of the given key on the screen. */
    private static View view(Activity activity, String key) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views whose content
        // description contains the key, ignoring case. The first match in view-tree order is
        // taken, and views.get(0) throws when nothing matches.
        activity.findViewById(R.id.my_resume_fragment_container).findViewsWithText(views, key,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    /**
     * The field views wrap their input, and getView() gives the inner widget that date() and the
     * location step cast.
     */
    private static BaseFieldView<?> field(Activity activity, String key) {
        return (BaseFieldView<?>) view(activity, key);
    }

    /**
     * setDate takes the text in the same day/month/year form a user would type.
     */
    private static void date(Activity activity, String key, String date) {
        ((DateFieldView) field(activity, key).getView()).setDate(date);
    }

    /**
     * Plain text fields are found as TextInputLayouts, so the text goes into their inner EditText.
     */
    private static void type(Activity activity, String key, String text) {
        ((TextInputLayout) view(activity, key)).getEditText().setText(text);
    }

    /** Chooses "from gallery" in the add-photo dialog and picks a picture there. */
    private static void pickPhoto(Activity activity) throws IOException {
        // Settles before it looks up the dialog; findFragmentByTag returns null, and getDialog()
        // then throws, if no add_photo dialog is there.
        Backend.settle();
        View dialog = ((android.support.v4.app.DialogFragment) ((MyResumeActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("add_photo")).getDialog().findViewById(R.id.btn_choose_from_gallery);
        dialog.performClick();
        // The gallery is started for a result, and receiveResult answers it with the list of paths
        // under the imagesPath extra.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> paths = new ArrayList<>();
        // A single file is picked, created the same way as the CV.
        paths.add(file("me.jpg").getAbsolutePath());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imagesPath", paths));
        Backend.settle();
    }

    private static void pick(Activity activity, File file) {
        // Answers the most recent for-result intent, here the CV chooser, with a file URI as its
        // data.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Backend.settle();
    }

    private static File file(String name) throws IOException {
        // The file goes in the app's cache directory. It holds 1000 zero bytes, and any earlier
        // file of the same name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        return file;
    }
}
