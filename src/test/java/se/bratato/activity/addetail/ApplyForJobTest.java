/*
 * Drives the job-application flows of the ad detail screen end to end under Robolectric: a form
 * reply with file attachments, an employer URL shown in a dialog, and a one-tap application for a
 * signed-in job seeker. Each test seeds or opens an ad through the API and builds AdDetailActivity
 * with openAd. It then taps apply and moves to whatever screen was started, using follow. After
 * every subscribe or click the test calls Backend.settle() before reading results. The account
 * singleton is shared between tests, so tearDown logs out and postJobAd logs out before it
 * returns.
 */
package se.bratato.activity.addetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.functions.Action1;
import se.bratato.Backend;
import se.bratato.Crashes;
import se.bratato.notify.Notices;
import se.bratato.account.AccountManager;
import se.bratato.activity.SplashActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.dialog.ApplyViaSuccessDialog;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Ad;
import se.bratato.api.models.request.ContactCard;
import se.bratato.api.models.request.PostAd;
import se.bratato.api.models.request.property.DateProperty;
import se.bratato.api.models.request.property.DescriptionProperty;
import se.bratato.api.models.request.property.EnumProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TitleProperty;
import se.bratato.api.models.request.property.UrlProperty;
import se.bratato.api.models.response.GetAd;
import se.bratato.api.models.response.GetJobSeekerProfile;
import se.bratato.api.models.response.JobSeekerProfileResponse;
import se.bratato.api.models.response.SimpleAd;

@RunWith(RobolectricTestRunner.class)
public class ApplyForJobTest {

    @Rule
    public Backend backend = new Backend();

    @Rule
    public Notices notices = new Notices();

    @Rule
    public Crashes crashes = new Crashes();

    /**
     * Controller of the most recent openAd call, kept static so a test can pause, stop and destroy
     * that activity before its requests finish; each openAd call replaces it.
     */
    private static ActivityController<AdDetailActivity> opened;

    @Before
    public void setUp() {
        // Each test first runs the splash start-up observable, then settles it, before any screen
        // is built.
        SplashActivity.createInitObservable().subscribe();
        Backend.settle();
    }

    @After
    public void tearDown() {
        // AccountManager.INSTANCE outlives a single test, so logging out here keeps one test's
        // session from leaking into the next.
        AccountManager.INSTANCE.logout();
    }

    /** A visitor applies to a job ad by form, with a CV uploaded first; the deadline has passed. */
    @Test
    public void applyByForm() throws IOException {
        AdDetailActivity detail = openAd(postJobAd(null, "2020-01-31"));
        // Without an apply URL the apply tap starts the reply screen, which follow builds from the
        // started intent.
        detail.findViewById(R.id.ad_detail_apply).performClick();
        AdReplyJobActivity reply = (AdReplyJobActivity) follow(detail);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.ad_reply_job_deadline_expire).getVisibility());

        // A 2000-byte PDF passes both the type check and the size check that attachmentRules
        // exercises.
        attach(reply, file("cv.pdf", 2000));
        type(reply, R.id.ad_reply_job_name_input_layout, "Carl Coder");
        type(reply, R.id.ad_reply_job_email_input_layout, "carl@example.com");
        type(reply, R.id.ad_reply_job_message_input_layout, "I build apps.");
        reply.findViewById(R.id.ad_reply_job_send).performClick();
        Backend.settle();

        // backend.server.received lists the reply bodies it got; exactly one must arrive, and its
        // JSON text must name the attached file.
        List<JsonObject> replies = backend.server.received("replies");
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).toString(), replies.get(0).toString().contains("cv.pdf"));
        // A successful send finishes the reply screen.
        assertTrue(reply.isFinishing());
    }

    /** A job ad with the employer's URL shows it in a dialog. */
    @Test
    public void applyByUrl() {
        // A future deadline plus an apply_url property make the apply tap show the URL dialog
        // instead of starting a screen.
        AdDetailActivity detail = openAd(postJobAd("https://jobs.example/shop", "2030-01-31"));
        detail.findViewById(R.id.ad_detail_apply).performClick();
        Backend.settle();

        // The dialog is found by its fragment tag; its URL field and its text, which must name the
        // ad title, are both checked.
        JobUrlFragment dialog = (JobUrlFragment) detail.getSupportFragmentManager().findFragmentByTag("job_url_dialog");
        View view = dialog.getDialog().findViewById(R.id.apply_job_url_url);
        assertEquals("https://jobs.example/shop", ((TextView) view).getText().toString());
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.apply_job_url_text)).getText().toString().contains("Shop assistant"));
        // No activity may have been started, so the form path was not taken.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /**
     * A job seeker whose résumé lacks the experience and education the job asks for fills them in,
     * applies in one tap and goes on to update the résumé.
     */
    @Test
    public void applyViaDashboard() {
        // Signs in as a job seeker, reads the résumé forms and writes the profile built from them
        // back through updateJobSeekerProfile, passing the read's Version header.
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        ApiWrapper.getMyResumeForms().subscribe(new Action1<HttpResponse>() {
            @Override
            public void call(HttpResponse response) {
                GetJobSeekerProfile profile = new GetJobSeekerProfile(response.getModel(JobSeekerProfileResponse.class));
                ApiWrapper.updateJobSeekerProfile(profile.getJobSeekerRequest(), response.getHeader("Version")).subscribe();
            }
        });
        Backend.settle();
        // The account is refetched only after the profile write has settled.
        AccountManager.INSTANCE.fetchAccount().subscribe();
        Backend.settle();

        // Leaving while the résumé loads, and later while the application is sent, ends that request.
        openAd("1006").findViewById(R.id.ad_detail_apply).performClick();
        opened.pause().stop().destroy();
        Backend.settle();
        // A fresh detail screen for the same ad now runs the apply tap to completion.
        AdDetailActivity detail = openAd("1006");
        detail.findViewById(R.id.ad_detail_apply).performClick();
        Backend.settle();
        ViewGroup fields = (ViewGroup) detail.findViewById(R.id.ad_detail_missing_field_container);
        // Two missing-field inputs must be shown before submitting them sends the application.
        assertEquals(2, fields.getChildCount());
        detail.findViewById(R.id.ad_detail_missing_attribute_submit).performClick();
        Backend.settle();

        // The count of one includes the abandoned first attempt, which must not have sent
        // anything.
        assertEquals(1, backend.server.received("applications").size());
        ApplyViaSuccessDialog dialog = (ApplyViaSuccessDialog) detail.getSupportFragmentManager()
                .findFragmentByTag("apply_via_success_dialog");
        // The success dialog's update-résumé button starts the résumé screen, which follow builds;
        // its completeness value must read 75%.
        dialog.getDialog().findViewById(R.id.apply_via_success_update_resume).performClick();
        Backend.settle();
        Activity resume = follow(detail);
        assertEquals("75%", ((TextView) resume.findViewById(R.id.my_resume_home_profile_completeness_value)).getText().toString());

        openAd("1006").findViewById(R.id.ad_detail_apply).performClick();
        opened.pause().stop().destroy();
        Backend.settle();
    }

    /** The attachment rules: allowed types only, 10 MB at most, and no more than five files. */
    @Test
    public void attachmentRules() throws IOException {
        AdDetailActivity detail = openAd("1006");
        detail.findViewById(R.id.ad_detail_apply).performClick();
        AdReplyJobActivity reply = (AdReplyJobActivity) follow(detail);
        // The upload button must hide once five files are attached and reappear when one is
        // removed.
        View upload = reply.findViewById(R.id.ad_reply_job_upload_file);

        // A .txt file is refused with the format notice, and a file of 10 * 1024 * 1024 + 1 =
        // 10,485,761 bytes, one byte over the limit, is refused with the size notice.
        attach(reply, file("notes.txt", 100));
        assertEquals(Arrays.asList(reply.getString(R.string.ad_reply_job_notification_format_error)), notices.take());
        attach(reply, file("big.pdf", 10 * 1024 * 1024 + 1));
        assertEquals(Arrays.asList(reply.getString(R.string.ad_reply_job_notification_file_too_large_error)), notices.take());
        // Neither refused file may be listed.
        assertEquals(0, attached(reply));

        // Odd i attaches a .jpg and even i a .docx (page1.jpg, page2.docx, and so on up to
        // page5.jpg), so both accepted types are covered while the count climbs from 1 to 5.
        for (int i = 1; i <= 5; i++) {
            assertEquals(View.VISIBLE, upload.getVisibility());
            attach(reply, file("page" + i + (i % 2 == 0 ? ".docx" : ".jpg"), 500));
            assertEquals(i, attached(reply));
        }
        assertEquals(View.GONE, upload.getVisibility());

        // The row container is the grandparent of an uploaded-title view, the same path attached
        // uses; deleting its first row drops the count to four.
        ViewGroup files = (ViewGroup) reply.findViewById(R.id.file_uploaded_title).getParent().getParent();
        files.getChildAt(0).findViewById(R.id.file_uploaded_delete).performClick();
        assertEquals(4, attached(reply));
        assertEquals(View.VISIBLE, upload.getVisibility());
    }

    /** City Motors posts a job ad, which is published; returns its id. */
    private String postJobAd(String url, String deadline) {
        AccountManager.INSTANCE.createSession("sales@citymotors.example", "secret2").subscribe();
        Backend.settle();
        // Holder for values set inside the anonymous callbacks: index 0 gets the form's Version
        // header, index 1 the new ad's id.
        final String[] result = new String[2];
        // The form is fetched only for its Version header, which postAd needs; category 10 and
        // location 2 match the ad built below.
        ApiWrapper.getPostAdForm(10, 2, AdType.FOR_SALE).subscribe(new Action1<HttpResponse>() {
            @Override
            public void call(HttpResponse response) {
                result[0] = response.getHeader("Version");
            }
        });
        Backend.settle();
        Ad ad = new Ad();
        ad.setType(AdType.FOR_SALE);
        ad.setCategory(10);
        ad.setLocation(2);
        ad.setContactCard(new ContactCard(Collections.singleton("+46700000002"), null));
        // A mutable copy, because the list from Arrays.asList has a fixed size and apply_url may
        // still be added.
        List<Property> properties = new ArrayList<Property>(Arrays.<Property>asList(new TitleProperty("title", "Shop assistant wanted"),
                new EnumProperty("job_type", "part_time"), new DateProperty("deadline", deadline),
                new DescriptionProperty("description", "Serve our customers well.")));
        // With a null url the ad has no apply_url, which leads the apply tap to the in-app form.
        if (url != null) {
            properties.add(new UrlProperty("apply_url", url));
        }
        ad.setProperties(properties);
        AccountManager.INSTANCE.postAd(new PostAd(ad), result[0]).subscribe(new Action1<se.bratato.api.models.response.PostAd>() {
            @Override
            public void call(se.bratato.api.models.response.PostAd posted) {
                result[1] = posted.getAd().getId();
            }
        });
        Backend.settle();
        // Logs out before returning, so the caller continues signed out; the review on
        // backend.server runs after the logout.
        AccountManager.INSTANCE.logout();
        backend.server.review(result[1]);
        return result[1];
    }

    /**
     * Loads the ad by id through the API, then builds AdDetailActivity from an intent whose list
     * holds only that ad, shown at position 0. The controller is stored in opened and the settled
     * activity is returned.
     */
    static AdDetailActivity openAd(String id) {
        final SimpleAd[] ad = new SimpleAd[1];
        ApiWrapper.getAd(id, 0).subscribe(new Action1<GetAd>() {
            @Override
            public void call(GetAd getAd) {
                ad[0] = getAd.getAd();
            }
        });
        Backend.settle();
        Intent intent = AdDetailActivity.createIntent(RuntimeEnvironment.getApplication(),
                Collections.singletonList(ad[0]), 0);
        opened = Robolectric.buildActivity(AdDetailActivity.class, intent).setup();
        Backend.settle();
        return opened.get();
    }

    /**
     * Builds and sets up the activity that from last asked to start, taking its class from the
     * intent's component name. getNextStartedActivity removes that intent, so one start can be
     * followed once. If nothing was started, the null intent fails at getComponent.
     */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(next);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        Backend.settle();
        return activity;
    }

    /**
     * Resolves the component class by name and turns ClassNotFoundException into an unchecked
     * IllegalStateException, so callers need not declare it.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the EditText inside a TextInputLayout; callers pass the layout id, not the inner
     * field's id.
     */
    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Taps "upload file" and picks the file in the chooser the app opens. */
    private static void attach(AdReplyJobActivity reply, File file) {
        // The upload button starts a chooser for result; answering that same request with
        // RESULT_OK and a file Uri delivers the pick to the reply screen.
        reply.findViewById(R.id.ad_reply_job_upload_file).performClick();
        Intent chooser = shadowOf(reply).getNextStartedActivityForResult().intent;
        shadowOf(reply).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Backend.settle();
    }

    /**
     * Counts attached files as the children of the grandparent of the first uploaded-title view;
     * when no such view exists, nothing is attached and 0 is returned.
     */
    private static int attached(AdReplyJobActivity reply) {
        View title = reply.findViewById(R.id.file_uploaded_title);
        return title == null ? 0 : ((ViewGroup) title.getParent().getParent()).getChildCount();
    }

    /**
     * Writes size zero bytes to a file of that name in the app cache directory, replacing any
     * earlier file with the same name.
     */
    private static File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
