/*
 * Tests the ad detail screen, its dialogs and the screens it starts, against the Backend rule.
 * Test code can read back what the server received through the rule. The class also holds static
 * helpers that the other ad detail test classes import. until polls a condition while
 * Backend.settle lets pending work run. await waits through until for an observable's first item.
 * open chains reference data, a search and the built screen for one result. Tests act through
 * clicks, synthetic touch events and menu items. They read started intents from Robolectric's
 * shadows and check both the views and the bodies the server received. The Notices rule collects
 * the notices shown during a test, read in order through take.
 */
package se.bratato.activity.addetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.efritin.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import rx.functions.Action1;
import se.bratato.Backend;
import se.bratato.account.AccountManager;
import se.bratato.activity.ReportAdActivity;
import se.bratato.activity.SplashActivity;
import se.bratato.activity.StaySafeActivity;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.json.Json;
import se.bratato.notify.Notices;
import se.bratato.widget.fieldview.MultiViewFieldView;

/** The ad detail screen opened from a search result, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdDetailScreenTest {
    /**
     * backend.server.received(name) gives the JSON bodies that reached the named endpoint, read by
     * several tests below.
     */
    @Rule
    public Backend backend = new Backend();
    /**
     * Records the notices shown during a test; take returns their texts in the order shown, as the
     * insurance test checks.
     */
    @Rule
    public Notices notices = new Notices();

    @After
    public void tearDown() throws Exception {
        // Logging out the singleton keeps a session from one test, such as the favourites or
        // insurance tests, out of the next.
        AccountManager.INSTANCE.logout();
    }

    /** The first item the observable gives, once the app has it on the main thread. */
    static <T> T await(Observable<T> observable) throws Exception {
        // Every emission is collected but only the first is returned. An observable that never
        // emits makes until fail with "timed out" after ten seconds.
        final List<T> items = new ArrayList<>();
        observable.subscribe(new Action1<T>() {
            @Override
            public void call(T item) {
                items.add(item);
            }
        });
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !items.isEmpty();
            }
        });
        return items.get(0);
    }

    static List<SimpleAd> serp() throws Exception {
        return await(ApiWrapper.getSerp()).getSerp().getResults();
    }

    /** Waits, running the main looper, until the condition holds (at most 10 s). */
    static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition is false, so a condition already true
        // never fails. Each false pass calls Backend.settle so pending work can advance before the
        // next check. For example, a condition still false ten seconds in fails the assertion with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Backend.settle();
        }
    }

    /** Loads the reference data as Splash does. */
    static void init() throws Exception {
        await(SplashActivity.createInitObservable());
    }

    /** Loads the reference data as Splash does, then opens the search result with the given ad id. */
    static AdDetailActivity open(String adId) throws Exception {
        // Reference data must be loaded before the search; the search then locates the ad. If adId
        // is not among the results, position runs past the end and ads.get throws
        // IndexOutOfBoundsException.
        init();
        List<SimpleAd> ads = serp();
        int position = 0;
        while (!ads.get(position).getId().equals(adId)) {
            position++;
        }
        // The whole result list and the position go into the intent, which is what lets the screen
        // swipe to neighbouring results.
        Intent intent = AdDetailActivity.createIntent(RuntimeEnvironment.getApplication(), ads, position);
        final AdDetailActivity activity = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
        // The full ad has loaded once its description offers "see more".
        until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ad_detail_see_more).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    static void signIn(String email, String password) throws Exception {
        // Reference data is loaded first, as Splash would do before any session is created.
        init();
        await(AccountManager.INSTANCE.createSession(email, password));
    }

    /** The view of the dialog shown under the tag, once it is there. */
    static View dialog(final AdDetailActivity activity, final String tag) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        // The fragment is looked up again after the wait and its root view returned, so callers
        // can find the dialog's own widgets.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends down, move and up at a fixed y of 100, 20 ms apart, with the move halfway along. For
     * example, fling(view, 600, 100) goes down at 600, moves at 350 and lifts at 100 after 40 ms,
     * a leftward swipe.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void viewAndSwipeBetweenResults() throws Exception {
        List<SimpleAd> ads = serp();
        AdDetailActivity activity = open(ads.get(0).getId());
        View root = activity.getWindow().getDecorView();
        assertEquals(ads.get(0).getTitle(), text(root, R.id.ad_detail_title));
        assertEquals("One owner, full service history, new tyres.", text(root, R.id.ad_detail_description));

        View scroll = activity.findViewById(R.id.ad_detail_scroll);
        // A rightward swipe from the first result has nothing before it, so the title must stay on
        // result 0.
        fling(scroll, 100, 600);
        assertEquals("nothing before the first result", ads.get(0).getTitle(), text(root, R.id.ad_detail_title));
        // A leftward swipe moves to result 1; settle lets its ad load before the title is read,
        // and the rightward swipe after it returns to result 0.
        fling(scroll, 600, 100);
        Backend.settle();
        assertEquals(ads.get(1).getTitle(), text(root, R.id.ad_detail_title));
        fling(scroll, 100, 600);
        Backend.settle();
        assertEquals(ads.get(0).getTitle(), text(root, R.id.ad_detail_title));
    }

    @Test
    public void adWindowKeepsTwentyAdsEachSide() throws Exception {
        List<SimpleAd> ads = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            ads.add(Json.fromJson("{\"id\":\"" + i + "\"}", SimpleAd.class));
        }
        // Fifty ads with ids "0" to "49", opened at 30. After twenty calls to previous the window
        // sits at "10" and hasPrevious is false. It therefore reaches twenty ads back from where
        // it was created, not to the start of the list. At positions 49 and 0, only the inward
        // direction is available.
        AdWindow window = new AdWindow(ads, 30);
        assertEquals("30", window.getCurrentAd().getId());
        for (int i = 0; i < 20; i++) {
            window = window.previous();
        }
        assertEquals("10", window.getCurrentAd().getId());
        assertFalse(window.hasPrevious());
        assertTrue(window.hasNext());

        window = new AdWindow(ads, 49);
        assertFalse(window.hasNext());
        assertEquals("48", window.previous().getCurrentAd().getId());
        window = new AdWindow(ads, 0);
        assertFalse(window.hasPrevious());
        assertEquals("1", window.next().getCurrentAd().getId());
    }

    @Test
    public void seeMoreShowsTheWholeDescription() throws Exception {
        AdDetailActivity activity = open("1005");
        activity.findViewById(R.id.ad_detail_see_more).performClick();
        Backend.settle();
        // "See more" hides the main content and shows the full description in its place; pressing
        // back restores the content.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_detail_content).getVisibility());
        assertEquals("Close to the park, available now.", text(activity.getWindow().getDecorView(), R.id.see_more_description));
        activity.onBackPressed();
        Backend.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_detail_content).getVisibility());
    }

    @Test
    public void numberChooserDials() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AdDetailActivity activity = open("1001");
        activity.findViewById(R.id.ad_detail_call).performClick();
        ListView list = (ListView) dialog(activity, "chooser_dialog").findViewById(R.id.dialog_choose_phone_list);
        // Row 0 is built straight from the adapter and clicked, and that click must start the
        // dialer with the first number.
        list.getAdapter().getView(0, null, list).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46700000002", dial.getData().toString());
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        signIn("alice@example.com", "secret1");
        final AdDetailActivity activity = open("1001");
        // The wait needs both the account's stored favourite state and the checked menu item, so
        // the test passes only once the server and the menu agree.
        shadowOf(activity).clickMenuItem(R.id.ad_detail_menu_favorite);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return await(AccountManager.INSTANCE.isFavorite("1001"))
                        && shadowOf(activity).getOptionsMenu().findItem(R.id.ad_detail_menu_favorite).isChecked();
            }
        });
        // The favourites call returns an array of ad ids, wrapped as a list so it can be compared
        // by content.
        assertEquals(Arrays.asList("1001"), Arrays.asList(await(ApiWrapper.getFavorites())));
        // Another account signed in on the device has favourites of its own.
        AccountManager.INSTANCE.logout();
        signIn("sales@citymotors.example", "secret2");
        // The second account must not see the first account's favourite.
        assertFalse(await(AccountManager.INSTANCE.isFavorite("1001")));
        AccountManager.INSTANCE.logout();
        signIn("alice@example.com", "secret1");

        // A second click on the same menu item removes the favourite, and the favourites list from
        // the server must then be empty.
        shadowOf(activity).clickMenuItem(R.id.ad_detail_menu_favorite);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !await(AccountManager.INSTANCE.isFavorite("1001"));
            }
        });
        assertEquals(0, await(ApiWrapper.getFavorites()).length);
    }

    /**
     * Registers a package's activity with Robolectric's package manager as a handler for the
     * intent, so it shows up when the app queries share targets.
     */
    private static void shareTarget(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void shareOffersEachAppItsText() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The mail package handles both plain-text SEND and the mailto SENDTO, while the notes
        // package handles only SEND. This is what sets the two apps apart in the chooser.
        shareTarget(send, "com.example.mail");
        shareTarget(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "example@example.com", null)), "com.example.mail");
        shareTarget(send, "com.example.notes");
        final AdDetailActivity activity = open("1002");
        shadowOf(activity).clickMenuItem(R.id.ad_detail_menu_share);
        final Intent[] chooser = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The mail app appears as the first initial intent, tied to its package, with a mail-style
        // text. The general SEND intent carries a text that begins with the ad's title.
        Intent mail = (Intent) chooser[0].getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Intent notes = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getPackage());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I found this ad on"));
        assertTrue(notes.getStringExtra(Intent.EXTRA_TEXT).startsWith("Volvo V70 estate on"));
    }

    /**
     * The report menu item starts ReportAdActivity; it is built from the recorded intent so the ad
     * id travels with it.
     */
    private static ReportAdActivity report(AdDetailActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.ad_detail_menu_report);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ReportAdActivity.class, intent).setup().get();
    }

    private static void fill(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Waits until the backend has received that many reports. */
    private void reports(final int count) throws Exception {
        // Matches the count exactly, so a report sent twice would never satisfy the wait and would
        // end in a timeout.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return backend.server.received("reports").size() == count;
            }
        });
    }

    @Test
    public void reportIsSent() throws Exception {
        ReportAdActivity report = report(open("1002"));
        ((MultiViewFieldView) report.findViewById(R.id.report_multifield_reason)).getView().setSelectedFromRawValue("fraud");
        fill(report, R.id.report_edittext_email_input_layout, "eve@example.com");
        fill(report, R.id.report_edittext_message_input_layout, "Asks for payment up front.");
        report.findViewById(R.id.report_button_send).performClick();
        Backend.settle();
        reports(1);
        // The reason's raw value and the ad id from the intent both reach the report body.
        assertEquals("fraud", backend.server.received("reports").get(0).get("reason").getAsString());
        assertEquals("1002", backend.server.received("reports").get(0).get("ad_id").getAsString());
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportRules() throws Exception {
        // Each send below is rejected in turn: first no reason is chosen, then the email lacks a
        // dotted domain, then the message is too short, then the message is 2001 characters.
        ReportAdActivity report = report(open("1002"));
        View send = report.findViewById(R.id.report_button_send);
        fill(report, R.id.report_edittext_email_input_layout, "eve@example.com");
        fill(report, R.id.report_edittext_message_input_layout, "Asks for payment up front.");
        send.performClick();
        MultiViewFieldView reason = (MultiViewFieldView) report.findViewById(R.id.report_multifield_reason);
        reason.getView().setSelectedFromRawValue("spam");
        fill(report, R.id.report_edittext_email_input_layout, "eve@example");
        send.performClick();
        fill(report, R.id.report_edittext_email_input_layout, "eve@example.com");
        fill(report, R.id.report_edittext_message_input_layout, "Too short");
        send.performClick();
        TextInputLayout message = (TextInputLayout) report.findViewById(R.id.report_edittext_message_input_layout);
        // A nine-character message gets an error on its field.
        assertNotNull(message.getError());
        char[] longText = new char[2001];
        Arrays.fill(longText, 'x');
        fill(report, R.id.report_edittext_message_input_layout, new String(longText));
        send.performClick();
        // Settling before the count check gives any request already started time to arrive, so
        // zero reports means none was sent.
        Backend.settle();
        assertEquals(0, backend.server.received("reports").size());
        // Exactly 2000 characters is accepted where 2001 was refused, which puts the limit at 2000
        // inclusive.
        fill(report, R.id.report_edittext_message_input_layout, new String(longText, 0, 2000));
        send.performClick();
        reports(1);
    }

    @Test
    public void staySafeDialogs() throws Exception {
        // The stay-safe dialog differs by ad: ad 1002 offers a link to a further safety screen,
        // while ad 1003 offers the buy-now explanation.
        AdDetailActivity activity = open("1002");
        activity.findViewById(R.id.ad_detail_stay_safe).performClick();
        View dialog = dialog(activity, "stay_safe_dialog");
        assertNotNull(dialog.findViewById(R.id.stay_safe_more_on));
        dialog.findViewById(R.id.stay_safe_more_on).performClick();
        assertEquals(StaySafeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = open("1003");
        activity.findViewById(R.id.ad_detail_stay_safe).performClick();
        dialog = dialog(activity, "stay_safe_dialog");
        assertNotNull(dialog.findViewById(R.id.stay_safe_buy_now_more));
    }

    @Test
    public void becomeMember() throws Exception {
        AdDetailActivity activity = open("1001");
        View member = activity.findViewById(R.id.ad_detail_member);
        // The membership entry is visible on ad 1001, and its dialog's button opens a web page
        // through a VIEW intent.
        assertEquals(View.VISIBLE, member.getVisibility());
        member.performClick();
        View dialog = dialog(activity, "become_member_dialog");
        dialog.findViewById(R.id.dialog_become_member_more).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getData().toString().endsWith("/membership"));
    }

    @Test
    public void ownerSignsInEditsAndTheAdReloads() throws Exception {
        // Signed in as an account other than the owner, the edit button is hidden.
        signIn("sales@citymotors.example", "secret2");
        assertEquals(View.GONE, open("1002").findViewById(R.id.ad_detail_edit).getVisibility());
        AccountManager.INSTANCE.logout();

        final AdDetailActivity activity = open("1002");
        activity.findViewById(R.id.ad_detail_edit).performClick();
        // Signed out, tapping edit asks for sign-in; the owner's credentials are entered through
        // the dialog's own fields this time.
        View signIn = dialog(activity, "sign_in_dialog");
        ((TextInputLayout) signIn.findViewById(R.id.sign_in_email_layout)).getEditText().setText("alice@example.com");
        ((TextInputLayout) signIn.findViewById(R.id.sign_in_password_layout)).getEditText().setText("secret1");
        signIn.findViewById(R.id.sign_in_sign_in_button).performClick();
        final Intent[] edit = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (edit[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(PostEditAdActivity.class.getName(), edit[0].getComponent().getClassName());
        // No rejection dialog appears before the edit returns.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rejection_dialog"));
        // The edited ad is then rejected by moderation: the reloaded ad tells its owner why.
        backend.server.review("1002", "wrong_category");
        // Handing RESULT_OK back as if the edit screen had returned makes the screen reload the
        // ad. The reloaded ad now carries the moderation result just recorded on the server.
        shadowOf(activity).receiveResult(edit[0], Activity.RESULT_OK, null);
        assertNotNull(dialog(activity, "rejection_dialog"));
    }

    /**
     * Opens the buy-now form on the current ad, fills name, phone and address, and places the
     * order. It settles and returns the form so callers can read field errors.
     */
    static View order(AdDetailActivity activity, String name, String phone, String address) throws Exception {
        activity.findViewById(R.id.ad_detail_buy_now).performClick();
        View form = dialog(activity, "buy_now_form");
        ((TextInputLayout) form.findViewById(R.id.buy_now_form_name_input_layout)).getEditText().setText(name);
        ((TextInputLayout) form.findViewById(R.id.buy_now_form_phone_input_layout)).getEditText().setText(phone);
        ((TextInputLayout) form.findViewById(R.id.buy_now_form_address_input_layout)).getEditText().setText(address);
        form.findViewById(R.id.buy_now_form_place_order).performClick();
        Backend.settle();
        return form;
    }

    @Test
    public void buyNowFormRules() throws Exception {
        AdDetailActivity activity = open("1003");
        // With a one-letter name, this phone and a one-word address, all three fields must show
        // errors and no offer may reach the server.
        View form = order(activity, "E", "+46701234567", "Road");
        assertNotNull(((TextInputLayout) form.findViewById(R.id.buy_now_form_name_input_layout)).getError());
        assertNotNull(((TextInputLayout) form.findViewById(R.id.buy_now_form_phone_input_layout)).getError());
        assertNotNull(((TextInputLayout) form.findViewById(R.id.buy_now_form_address_input_layout)).getError());
        assertEquals(0, backend.server.received("offers").size());
    }

    /** The owner puts three pictures on the seed ad, as an edit does. */
    private static void addImages(String adId) throws Exception {
        // Signs in as the owner and uploads three blank 40×30 PNGs. It then reads the seed ad from
        // the server's data file and puts it back with the uploaded image ids. Finally it logs
        // out. If the id is missing from the seed data, ad stays null and the add call throws
        // NullPointerException.
        signIn("alice@example.com", "secret1");
        JsonArray ids = new JsonArray();
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            ids.add(await(ApiWrapper.uploadImage(png.toByteArray(), "photo.png", "image/png")).getImage().getId());
        }
        JsonObject ad = null;
        JsonObject data = new JsonParser().parse(new FileReader("stubs/server/se/bratato/server/backend-data.json")).getAsJsonObject();
        for (JsonElement seed : data.getAsJsonArray("ads")) {
            if (seed.getAsJsonObject().get("id").getAsString().equals(adId)) {
                ad = seed.getAsJsonObject().getAsJsonObject("ad");
            }
        }
        ad.add("images", ids);
        JsonObject body = new JsonObject();
        body.add("ad", ad);
        // The Version header from fetching the edit form is sent back as Ad-Form-Version on the
        // update, which must answer 200.
        String formVersion = new HttpRequest("/edit_ad_forms/%s", adId).get().execute().getHeader("Version");
        assertEquals(200, new HttpRequest("/ads/%s", adId).header("Ad-Form-Version", formVersion).put(body).execute().getStatusCode());
        AccountManager.INSTANCE.logout();
    }

    @Test
    public void galleryReturnsItsPosition() throws Exception {
        addImages("1002");
        AdDetailActivity activity = open("1002");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ad_detail_image_pager);
        // The pager shows the three uploaded images; clicking the image opens the gallery at the
        // first one.
        assertEquals(3, pager.getAdapter().getCount());
        pager.findViewById(R.id.ad_detail_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // The page text counts from 1 while the pager counts from 0: item 2 reads "3 / 3".
        assertEquals("1 / 3", text(gallery.getWindow().getDecorView(), R.id.txt_page));
        ((ViewPager) gallery.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals("3 / 3", text(gallery.getWindow().getDecorView(), R.id.txt_page));
        gallery.finish();
        // The gallery's result code and intent are passed back by hand through receiveResult. The
        // detail pager must then land on the same index 2.
        shadowOf(activity).receiveResult(intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void similarAdsOpenInTheScreenAboveTheBanner() throws Exception {
        AdDetailActivity activity = open("1001");
        ViewGroup similar = (ViewGroup) activity.findViewById(R.id.ad_detail_similar_ads);
        // Ad 1001 lists two similar ads, with a banner ad view in the banner container.
        assertEquals(2, similar.getChildCount());
        assertEquals("Volvo V70 estate", text(similar.getChildAt(1), R.id.list_item_title));
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_detail_banner)).getChildAt(0) instanceof PublisherAdView);
        // Clicking a similar ad opens another detail screen built from the recorded intent,
        // showing that ad.
        similar.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AdDetailActivity next = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
        assertEquals("Volvo V70 estate", text(next.getWindow().getDecorView(), R.id.ad_detail_title));
    }

    @Test
    public void carAdOffersTheInsuranceLead() throws Exception {
        signIn("alice@example.com", "secret1");
        AdDetailActivity activity = open("1003");
        Backend.settle();
        // The insurance offer stays hidden for ad 1003 and shows for ad 1001.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_detail_insurance).getVisibility());

        activity = open("1001");
        Backend.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_detail_insurance).getVisibility());
        TextInputLayout phone = (TextInputLayout) activity.findViewById(R.id.ad_detail_insurance_phone);
        phone.getEditText().setText("0171234");
        activity.findViewById(R.id.ad_detail_insurance_send).performClick();
        // A seven-digit number is refused with a field error; the eleven-digit number that follows
        // is sent.
        assertNotNull(phone.getError());
        phone.getEditText().setText("01712345678");
        activity.findViewById(R.id.ad_detail_insurance_send).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return backend.server.received("leads").size() == 1;
            }
        });
        // The lead carries the typed number, the ad id and an account id.
        JsonObject lead = backend.server.received("leads").get(0);
        assertEquals("01712345678", lead.get("phone_number").getAsString());
        assertEquals("1001", lead.get("ad_id").getAsString());
        assertEquals("a1", lead.get("account_id").getAsString());
        Backend.settle();
        // The notices come in order: first the error notice from the refused number, then the
        // confirmation.
        assertEquals(Arrays.asList(activity.getString(R.string.default_notification_incorrect_information),
                activity.getString(R.string.ad_detail_insurance_sent)), notices.take());
    }
}
