/*
 * Posts and edits ads through PostEditAdActivity under Robolectric, with the Backend rule
 * answering requests and the Notices rule collecting the notices shown. Every test starts signed
 * in on MainActivity. From there, next() builds whatever a screen started last, so a test follows
 * the app's own chain: drawer to form to confirmation, or deep link to rejection to form. start()
 * builds each activity and records its controller in a static list, and those activities are
 * destroyed after each test. Helpers find views by their visible text or their hint, click them
 * and then call idle(). idle() moves the main looper on and settles the backend, so UI steps and
 * network steps that depend on each other get to finish.
 */
package se.bratato.activity.postedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.efritin.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.bratato.Backend;
import se.bratato.notify.Notices;
import se.bratato.account.AccountManager;
import se.bratato.action.Action;
import se.bratato.action.DeepLinks;
import se.bratato.activity.RejectionActivity;
import se.bratato.activity.main.MainActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.CategoryManager;
import se.bratato.dialog.PostConfirmedAdConfirmationDialog;
import se.bratato.dialog.UnpublishedAdConfirmationDialog;
import se.bratato.locations.LocationManager;
import se.bratato.memberships.MembershipManager;
import se.bratato.widget.fieldview.MultiViewFieldView;

/** Posting and editing an ad (jobs 31-38, 78, 79, 88, 91, 92), signed in as Alice, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PostEditAdActivityTest {
    /**
     * The rule's server answers the app's requests and can also be asked for state, such as a
     * phone's code or its base URL.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * notices.take() returns the notice texts shown, as a list.
     */
    @Rule
    public Notices notices = new Notices();

    /**
     * Static, because start() is static and records into it. It holds every activity a test built,
     * so that all of them can be torn down and cleared.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();
    private MainActivity main;

    @Before
    public void signIn() {
        // The managers are singletons, so reference data loaded by an earlier test is reused and
        // only fetched when categories are missing.
        if (!CategoryManager.INSTANCE.hasCategories()) {
            LocationManager.INSTANCE.getOrFetchLocations().subscribe();
            CategoryManager.INSTANCE.fetchCategories().subscribe();
            MembershipManager.INSTANCE.requestMemberships().subscribe();
        }
        AccountManager.INSTANCE.createSession("alice@example.com", "secret1").subscribe();
        Backend.settle();
        // start() also lays the activity out and idles, so the drawer is ready to be clicked.
        main = (MainActivity) start(MainActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    @After
    public void closeNoticesAndScreens() {
        // Each activity is paused, stopped and destroyed, so screens left open by one test do not
        // stay running into the next.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    @Test
    public void postsAnAdAfterValidationAndFindsItInTheSearch() {
        // The drawer entry starts the form from MainActivity, so the form is reached with
        // next(main).
        main.findViewById(R.id.main_drawer_post_ad).performClick();
        PostEditAdActivity post = (PostEditAdActivity) next(main);
        pick(post, "Things for sale", "Electronics", "Mobile phones");
        // This category path ticks the buy-now opt-in at once.
        assertTrue(((CheckedTextView) post.findViewById(R.id.post_edit_ad_buy_now_opt_in)).isChecked());

        // Back on a started form asks for confirmation, and the negative button keeps the form
        // open.
        post.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(post.getString(R.string.post_edit_ad_close_title), shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(post.isFinishing());

        // An empty form is refused: the form stays open, a notice reports incorrect information
        // and the title field (field 0) shows its own error.
        send(post);
        assertFalse(post.isFinishing());
        assertTrue(notices.take().contains(post.getString(R.string.default_notification_incorrect_information)));
        assertEquals("The title must be at least 5 characters long.", field(post, 0).getError().toString());

        fill(post, "Nokia 3310 classic", "Nokia", "Used", "40", "Works fine, long battery life.");
        send(post);
        assertTrue(post.isFinishing());
        // The confirmation is started from main, not from the finished form, so it is looked up on
        // main. It is an Activity, and it shows the pick-up code.
        Activity confirmed = next(main);
        assertTrue(confirmed instanceof PostConfirmedAdConfirmationDialog);
        assertEquals("4 8 2 9 1 3", text(confirmed, R.id.dialog_confirmed_ad_buy_now_pick_up_code));

        List<SimpleAd> found = new ArrayList<>();
        // Searching the server with the title finds the new ad, with its buy-now opt-in kept.
        ApiWrapper.getSerp(backend.server.baseUrl() + "serp?top_ads=1&query=Nokia+3310").subscribe(
                serp -> found.addAll(serp.getSerp().getResults()));
        Backend.settle();
        assertEquals("Nokia 3310 classic", found.get(0).getTitle());
        assertTrue(found.get(0).getBuyNowOptions().getOptIn());
    }

    @Test
    public void linksOpenPostEditAndRejectionAndAnEditIsSentOnlyWhenChanged() {
        // Each link is resolved to an action and handed to MainActivity, and openLink returns the
        // screen MainActivity starts from that action.
        assertTrue(openLink("marketapp://post-ad") instanceof PostEditAdActivity);
        RejectionActivity rejection = (RejectionActivity) openLink("marketapp://rejected-ad/1007");
        // The rejection screen's edit button opens the form already filled from the rejected ad,
        // with the info menu item in that mode.
        rejection.findViewById(R.id.activity_rejection_edit).performClick();
        PostEditAdActivity rejected = (PostEditAdActivity) next(rejection);
        assertEquals("Bicycle for sale", field(rejected, 0).getEditText().getText().toString());
        assertNotNull(shadowOf(rejected).getOptionsMenu().findItem(R.id.action_info));

        PostEditAdActivity post = (PostEditAdActivity) openLink("marketapp://edit-ad/1003");
        assertEquals("Samsung phone, as new", field(post, 0).getEditText().getText().toString());
        // Sending an unchanged edit is refused with the no-changes notice and leaves the form
        // open.
        send(post);
        assertFalse(post.isFinishing());
        List<String> shown = notices.take();
        assertTrue(shown.toString(), shown.contains(post.getString(R.string.post_edit_ad_notification_no_changes)));

        // Once the title changes the edit is sent and the form finishes; getAd then reads the
        // stored title back from the server.
        field(post, 0).getEditText().setText("Samsung phone, as new, boxed");
        send(post);
        assertTrue(post.isFinishing());
        List<SimpleAd> ads = new ArrayList<>();
        ApiWrapper.getAd("1003", 0).subscribe(ad -> ads.add(ad.getAd()));
        Backend.settle();
        assertEquals("Samsung phone, as new, boxed", ads.get(0).getTitle());
    }

    @Test
    public void rulesAndBuyNowRatesDialogs() {
        main.findViewById(R.id.main_drawer_post_ad).performClick();
        PostEditAdActivity post = (PostEditAdActivity) next(main);
        // The rules dialog is found by its fragment tag, and find() then checks its view for the
        // monthly limit text.
        click(post, "Posting rules");
        View rules = dialog(post).getView();
        assertTrue(find(rules, "2 ads per month") != null);
        dialog(post).dismiss();
        // Idling after dismiss lets the dialog's removal finish, so the later dialog() lookup
        // finds the buy-now dialog and not the old one.
        idle();
        pick(post, "Things for sale", "Electronics", "Mobile phones");
        post.findViewById(R.id.post_edit_ad_buy_now_learn_more).performClick();
        idle();
        assertTrue(dialog(post) instanceof BuyNowPostAdDialog);
    }

    @Test
    public void photosFromTheAlbumAreUploadedUpToTheLimitAndDeletableAndBuyNowUnticked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.main_drawer_post_ad).performClick();
        PostEditAdActivity post = (PostEditAdActivity) next(main);
        pick(post, "Things for sale", "Electronics", "Mobile phones");
        CheckedTextView optIn = (CheckedTextView) post.findViewById(R.id.post_edit_ad_buy_now_opt_in);
        // Unticking the opt-in before posting is what the final getOptIn false checks.
        optIn.performClick();
        assertFalse(optIn.isChecked());
        ArrayList<String> paths = new ArrayList<>();
        // Four real 40×30 PNG files are written, so the app can read them as pictures.
        for (int i = 0; i < 4; i++) {
            File file = File.createTempFile("photo", ".png");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            paths.add(file.getPath());
        }
        click(post, "Add photo");
        DialogFragment choose = (DialogFragment) post.getSupportFragmentManager().findFragmentByTag("add_photo");
        choose.getView().findViewById(R.id.btn_choose_from_gallery).performClick();
        Intent album = shadowOf(post).getNextStartedActivity();
        // The album is started with maxImages 4, which is the photo limit this test reaches.
        assertEquals(4, album.getIntExtra("maxImages", 0));
        // The album intent is answered through receiveResult with the four paths under imagesPath,
        // as the album would return them.
        shadowOf(post).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imagesPath", paths));
        idle();
        ViewGroup gallery = post.findViewById(R.id.post_ad_gallery_container);
        assertEquals(4, gallery.getChildCount());
        // With four photos the add button is off; deleting one below turns it back on, and three
        // photos are uploaded with the ad.
        assertFalse(post.findViewById(R.id.post_ad_photo_add).isEnabled());

        gallery.getChildAt(0).findViewById(R.id.post_ad_delete_image).performClick();
        idle();
        assertEquals(3, gallery.getChildCount());
        assertTrue(post.findViewById(R.id.post_ad_photo_add).isEnabled());
        fill(post, "Nokia 3310 classic", "Nokia", "Used", "40", "Works fine, long battery life.");
        send(post);
        assertTrue(next(main) instanceof PostConfirmedAdConfirmationDialog);
        List<SimpleAd> ads = new ArrayList<>();
        ApiWrapper.getAd("1009", 0).subscribe(ad -> ads.add(ad.getAd()));
        Backend.settle();
        assertEquals(3, ads.get(0).getImages().getIds().size());
        assertFalse(ads.get(0).getBuyNowOptions().getOptIn());
    }

    @Test
    public void verifiesAContactPhoneWithThePinOrAtOnceAndStopsAtTheLimit() {
        main.findViewById(R.id.main_drawer_post_ad).performClick();
        PostEditAdActivity post = (PostEditAdActivity) next(main);
        pick(post, "Things for sale", "Electronics", "Mobile phones");
        click(post, "Add another phone number");
        // The request is only peeked, so next(post) still finds it; it is later used to answer the
        // form and to start verification twice more.
        Intent request = shadowOf(post).peekNextStartedActivity();
        VerifyPhoneNumberActivity verify = (VerifyPhoneNumberActivity) next(post);
        // The pin request is peeked before next(verify) takes it, so that the pin screen's result
        // can be handed back to the verify screen.
        Intent pinRequest = shadowOf(askCode(verify, "01712345678")).peekNextStartedActivity();
        Activity pin = next(verify);
        ((TextInputLayout) pin.findViewById(R.id.verify_phone_input)).getEditText()
                .setText(backend.server.phoneCode("01712345678"));
        pin.findViewById(R.id.verify_pin_code).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Results are passed back by hand, from the pin screen to the verify screen and from the
        // verify screen to the form, and after that the number shows on the form.
        shadowOf(verify).receiveResult(pinRequest, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        assertTrue(verify.isFinishing());
        shadowOf(post).receiveResult(request, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        idle();
        assertTrue(find(post.getWindow().getDecorView(), "01712345678") != null);

        VerifyPhoneNumberActivity again = (VerifyPhoneNumberActivity) start(request);
        // A number already verified finishes the screen at once, returning the number in the
        // phone_number extra with no pin step.
        askCode(again, "01712345678");
        assertTrue(again.isFinishing());
        assertEquals("01712345678", shadowOf(again).getResultIntent().getStringExtra("phone_number"));

        VerifyPhoneNumberActivity other = (VerifyPhoneNumberActivity) start(request);
        // Asking four times for a different number reaches the verification limit, and the first
        // notice then reports it.
        for (int i = 0; i < 4; i++) {
            askCode(other, "01812345678");
        }
        assertTrue(notices.take().get(0).startsWith("This number has been verified too many times."));
    }

    @Test
    public void listingFeeAndOverLimitAdsGiveTheUnpublishedDialog() {
        main.findViewById(R.id.main_drawer_post_ad).performClick();
        PostEditAdActivity post = (PostEditAdActivity) next(main);
        // A property ad for sale needs a listing fee, so it is left unpublished; the fee dialog
        // hides the membership link and its pay button opens the payment page in a browser.
        pick(post, "Things for sale", "Property", "Apartments");
        type(post, "Title", "Sunny flat with a view");
        type(post, "Price", "90000");
        type(post, "Rooms", "3");
        type(post, "Description", "Top floor, lift, balcony.");
        send(post);
        UnpublishedAdConfirmationDialog fee = (UnpublishedAdConfirmationDialog) next(main);
        assertEquals(View.GONE, fee.findViewById(R.id.dialog_unpublished_ad_learn_membership).getVisibility());
        fee.findViewById(R.id.dialog_unpublished_ad_pay_now_btn).performClick();
        Intent browser = shadowOf(fee).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The payment URL ends in the id of the ad just posted.
        assertEquals(backend.server.baseUrl() + "payments/1009", browser.getDataString());

        main.findViewById(R.id.main_drawer_post_ad).performClick();
        post = (PostEditAdActivity) next(main);
        pick(post, "Property for rent", "Property", "Apartments");
        // Picking the rent category is enough to show the limit notice, before any field is
        // filled.
        assertTrue(notices.take().contains(
                "You have reached your limit of ads in Apartments. Call us at 09612345678 to post more."));
        type(post, "Title", "Room near the park");
        type(post, "Rent", "300");
        ((MultiViewFieldView) ((ViewGroup) input(post, "Rent").getParent().getParent()).getChildAt(1)).getView().setSelected(0);
        type(post, "Rooms", "1");
        type(post, "Size", "20");
        type(post, "Description", "Quiet street, shared kitchen.");
        send(post);
        UnpublishedAdConfirmationDialog over = (UnpublishedAdConfirmationDialog) next(main);
        // The over-limit case uses its own title and shows the membership link, unlike the fee
        // case above.
        assertEquals(over.getString(R.string.dialog_unpublished_ad_title_over_limit), text(over, R.id.dialog_unpublished_ad_title));
        assertEquals(View.VISIBLE, over.findViewById(R.id.dialog_unpublished_ad_learn_membership).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    private static Activity askCode(VerifyPhoneNumberActivity verify, String phone) {
        ((TextInputLayout) verify.findViewById(R.id.verify_phone_number_form_phone_number)).getEditText().setText(phone);
        // Sends the typed number and idles so the answer and any started screen are in place. It
        // returns the same activity, so that shadowOf can be called on the result.
        verify.findViewById(R.id.verify_phone_number_send).performClick();
        idle();
        return verify;
    }

    /** Types into the form's text field whose hint starts with the label. */
    private static void type(Activity post, String label, String text) {
        TextInputLayout input = input(post, label);
        // A missing field fails with its label here, not with a NullPointerException on the next
        // line.
        assertNotNull("no field " + label, input);
        input.getEditText().setText(text);
    }

    /**
     * Only the form panel is searched, so text elsewhere on the screen cannot match.
     */
    private static TextInputLayout input(Activity post, String label) {
        return input(post.findViewById(R.id.post_edit_form_panel), label);
    }

    private static TextInputLayout input(View view, String label) {
        // String.valueOf turns a missing hint into the text "null", so a hintless layout is
        // skipped without a NullPointerException. The match is on the start of the hint, so "Rent"
        // would also match a hint beginning "Rental".
        if (view instanceof TextInputLayout && String.valueOf(((TextInputLayout) view).getHint()).startsWith(label)) {
            return (TextInputLayout) view;
        }
        // The search is depth-first in child order, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextInputLayout found = input(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Activity openLink(String uri) {
        List<Action> actions = new ArrayList<>();
        // DeepLinks.resolve emits the actions for the link; only the first is used, and get(0)
        // throws if the link gave none.
        DeepLinks.resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).subscribe(actions::add);
        Backend.settle();
        // MainActivity is started with the deep-link intent, and next() returns the screen it
        // started from the action.
        return next(start(MainActivity.createDeeplinkIntent(RuntimeEnvironment.getApplication(), actions.get(0))));
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // Returns null when no alert dialog with this tag is showing.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_ALERT");
    }

    /** Picks the category path, then confirms the suggested location, which loads the form. */
    private static void pick(Activity post, String... path) {
        // Each label is clicked in order, and every click idles, so the next level of categories
        // is on screen for the next label.
        for (String label : path) {
            click(post, label);
        }
        click(post, "Yes");
    }

    private static void fill(Activity post, String title, String brand, String condition, String price, String text) {
        // Field 0 is the title. Brand and condition are chosen by clicking their visible text, and
        // the description is the last child of the form panel.
        field(post, 0).getEditText().setText(title);
        click(post, brand);
        click(post, condition);
        ((TextInputLayout) post.findViewById(R.id.amount_currency_amount)).getEditText().setText(price);
        ViewGroup form = post.findViewById(R.id.post_edit_form_panel);
        ((TextInputLayout) form.getChildAt(form.getChildCount() - 1)).getEditText().setText(text);
    }

    private static void send(Activity post) {
        // The post button must be visible before it is clicked, so a form that has not loaded
        // fails here.
        assertEquals(View.VISIBLE, post.findViewById(R.id.post_edit_post).getVisibility());
        post.findViewById(R.id.post_edit_post).performClick();
        idle();
    }

    /** The n-th field of the built form (spacers skipped). */
    private static TextInputLayout field(Activity post, int n) {
        ViewGroup form = post.findViewById(R.id.post_edit_form_panel);
        // Spacers and fields alternate in the panel, starting with a spacer, so field n is child
        // 2n + 1; for example, field 0 is child 1.
        return (TextInputLayout) form.getChildAt(2 * n + 1);
    }

    /** Builds the activity the given one started last. */
    static Activity next(Activity from) {
        // getNextStartedActivity also removes the intent from the shadow's queue, so a second call
        // returns the one started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + from, intent);
        return start(intent);
    }

    static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity class comes from the intent's component. create() is called on its own
            // so the layout pass can come before start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // The first layout pass, which on a device comes long before any answer from the network.
            laidOut(controller.get().getWindow().getDecorView());
            controller.start().postCreate(null).resume().visible();
            started.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private static void laidOut(View view) {
        // Dispatches a global layout event on each view in the tree, depth-first, from the view
        // given downward.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            laidOut(((ViewGroup) view).getChildAt(i));
        }
    }

    static void idle() {
        // Three rounds of one second of main-looper time, each followed by a settle. An answer
        // that posts UI work, which then sends another request, has up to three passes to finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Backend.settle();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the shown view with the given text (or its clickable parent). */
    static void click(Activity activity, String text) {
        // The text must equal the view's text exactly, and only visible views are searched.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // The walk goes up from the matched text to its nearest clickable ancestor, because labels
        // inside rows are often not clickable themselves.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        // A view that is not VISIBLE is skipped together with all of its children, so hidden
        // screens and collapsed panels never match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text, so a partial match does not count; the first
        // match in depth-first order is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
