/*
 * Exercises the shop screens against the Backend rule's server. Each test fetches ad 1001, builds
 * the shop screen from the shop inside it, and follows one path out of that screen. The paths are
 * the header and the paged ad list, the weekly hours and links on the information screen, the
 * phone chooser, the contact form and what the server receives from it, image zoom with and
 * without data saving, and sharing. Started activities are read from Robolectric's shadows, and
 * the global data-saving setting is switched off after every test.
 */
package se.bratato.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.efritin.R;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import se.bratato.Backend;
import se.bratato.account.SettingsManager;
import se.bratato.activity.ImageZoomActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.ads.list.ShopAdsAdapter;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.GetAd;
import se.bratato.api.models.response.SimpleShop;

/** A shop's page opened from an ad that belongs to it, and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {
    @Rule
    public Backend backend = new Backend();

    @After
    public void tearDown() {
        SettingsManager.INSTANCE.setDataSaving(false);
    }

    /** Opens the shop of ad 1001 (City Motors) as an ad's seller link builds the intent. */
    private ShopDetailActivity openShop() {
        // A one-element array lets the anonymous callback hand the shop out, since a local
        // variable it captures must be effectively final.
        final SimpleShop[] shop = new SimpleShop[1];
        ApiWrapper.getAd("1001", 0).subscribe(new rx.functions.Action1<GetAd>() {
            @Override
            public void call(GetAd ad) {
                shop[0] = ad.getAd().getShop();
            }
        });
        // shop[0] is read only after this call; had the ad not arrived, createIntent would get
        // null.
        Backend.settle();
        ShopDetailActivity activity = Robolectric.buildActivity(ShopDetailActivity.class,
                ShopDetailActivity.createIntent(RuntimeEnvironment.getApplication(), shop[0])).setup().get();
        // Settles again so that whatever the screen requested while being set up has answered
        // before the asserts.
        Backend.settle();
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shopPageShowsHeaderAndPagesItsAdsEachOpeningItsDetail() {
        // One ad per page, so the ads checked below need two page loads and the paging is really
        // exercised.
        backend.server.setPageSize(1);
        ShopDetailActivity activity = openShop();
        assertEquals("City Motors", text(activity, R.id.shop_detail_name));
        assertEquals("Cars you can trust", text(activity, R.id.shop_detail_tag_line));
        assertEquals("1 Main Street, Central City", text(activity, R.id.shop_detail_address));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_detail_logo_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_detail_open_container).getVisibility());
        String status = text(activity, R.id.shop_detail_open_status);
        // Whether the shop is open depends on the real time the test runs, so either status is
        // accepted.
        assertTrue(status, status.equals("Open now") || status.equals("Closed"));
        // Accepts texts such as 08:00 - 17:00 or 10:00 - 15:00: any whole-hour start, with an end
        // of 15:00 or 17:00, the two closing times in the weekly hours checked below.
        assertTrue(text(activity, R.id.shop_detail_open_next_time).matches("\\d\\d:00 - 1[57]:00"));

        ListView list = (ListView) activity.findViewById(R.id.shop_detail_list_view);
        // Five rounds of scrolling away and back, each followed by idle time and a settle, give
        // the list enough fresh approaches to reach its end after each page loads.
        for (int i = 0; i < 5; i++) {
            // The user scrolls up and down to the end of the list: the end may have come near
            // while the first page was loading, and only a new approach loads the next one.
            list.scrollListBy(-1000);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            list.scrollListBy(1000);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Backend.settle();
        }
        // ListView wraps its adapter in a HeaderViewListAdapter when it has header views, so the
        // ads are read from the inner adapter.
        List ads = ((ShopAdsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getAds();
        // The top ad, then one ad a page: both pages were loaded as the list reached its end.
        assertEquals(3, ads.size());
        // The position is counted as the ListView counts it, headers included, and the click must
        // start the ad's detail screen.
        list.performItemClick(null, 2, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void informationShowsWeeklyHoursAddressDescriptionAndWebsite() {
        ShopDetailActivity shop = openShop();
        // The click only records an intent; the information screen is then built from that intent
        // by hand.
        shop.findViewById(R.id.shop_detail_more_details).performClick();
        ShopInformationActivity info = Robolectric.buildActivity(ShopInformationActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        ViewGroup hours = (ViewGroup) info.findViewById(R.id.opening_hours_hours);
        // Rows are read by position: rows 0 and 4 carry hours, while row 5 has both times empty
        // and so reads as the bare separator.
        assertEquals("08:00 - 17:00", hours(hours.getChildAt(0)));
        assertEquals("08:00 - 15:00", hours(hours.getChildAt(4)));
        assertEquals(" - ", hours(hours.getChildAt(5)));
        assertEquals("1 Main Street, Central City", text(info, R.id.shop_information_address));
        assertEquals("Used and new cars since 1990.", text(info, R.id.shop_information_description));
        info.findViewById(R.id.shop_information_website).performClick();
        assertEquals("http://citymotors.example", shadowOf(info).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.shop_information_contact_call).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.shop_information_contact_email).getVisibility());
    }

    private static String hours(View row) {
        return ((TextView) row.findViewById(R.id.opening_hour_from)).getText() + " - "
                + ((TextView) row.findViewById(R.id.opening_hour_to)).getText();
    }

    @Test
    public void callChoosesANumberForTheDialer() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShopDetailActivity shop = openShop();
        shop.findViewById(R.id.shop_detail_contact_call).performClick();
        Backend.settle();
        // The call click shows a phone chooser dialog, found by its fragment tag, instead of
        // dialling at once.
        DialogFragment chooser = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("chooser_dialog");
        ListView numbers = (ListView) chooser.getView().findViewById(R.id.dialog_choose_phone_list);
        assertEquals("Call City Motors", ((TextView) chooser.getView().findViewById(R.id.dialog_choose_phone_title)).getText().toString());
        // Builds the chooser's first row and clicks it, as a tap on the first number would.
        numbers.getAdapter().getView(0, null, numbers).performClick();
        Intent dial = shadowOf(shop).getNextStartedActivity();
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without placing
        // the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46700000002", dial.getDataString());
    }

    @Test
    public void contactFormSendsTheMessageToTheShop() {
        ShopDetailActivity shop = openShop();
        shop.findViewById(R.id.shop_detail_contact_email).performClick();
        ContactShopActivity contact = Robolectric.buildActivity(ContactShopActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        assertEquals("Send a message to City Motors", text(contact, R.id.contact_shop_title));
        contact.findViewById(R.id.contact_shop_send).performClick();
        // Sending with every field empty leaves the form open.
        assertFalse(contact.isFinishing());
        type(contact, R.id.contact_shop_name_layout, "Carol");
        type(contact, R.id.contact_shop_email_layout, "carol@example.com");
        type(contact, R.id.contact_shop_message_layout, "Is the car still for sale?");
        contact.findViewById(R.id.contact_shop_send).performClick();
        Backend.settle();
        assertTrue(contact.isFinishing());
        // The server keeps the bodies it got for each endpoint. Exactly one message reached it,
        // carrying the shop's id and the typed text.
        List<JsonObject> sent = backend.server.received("shop_messages");
        assertEquals(1, sent.size());
        assertEquals("s1", sent.get(0).get("shop_id").getAsString());
        assertEquals("Is the car still for sale?", sent.get(0).get("message").getAsString());
    }

    private static void type(android.app.Activity activity, int layout, String text) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(text);
    }

    @Test
    public void logoAndBannerZoomAndInDataSavingModeLoadOnlyAfterATap() {
        ShopDetailActivity shop = openShop();
        shop.findViewById(R.id.shop_detail_logo).performClick();
        // Each image click starts the zoom screen with the image's id in the ImageZoomImageId
        // extra. The logo's intent is kept so the zoom screen can be built from it.
        Intent zoomIntent = shadowOf(shop).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), zoomIntent.getComponent().getClassName());
        assertEquals("city-motors-logo", zoomIntent.getStringExtra("ImageZoomImageId"));
        shop.findViewById(R.id.shop_detail_banner).performClick();
        assertEquals("city-motors-banner", shadowOf(shop).getNextStartedActivity().getStringExtra("ImageZoomImageId"));
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, zoomIntent).setup().get();
        assertEquals(View.GONE, zoom.findViewById(R.id.zoom_image_data_saving).getVisibility());

        // SettingsManager.INSTANCE is shared by all tests, which is why tearDown turns this back
        // off.
        SettingsManager.INSTANCE.setDataSaving(true);
        // A new zoom screen is built from the same intent, so it starts with data saving on.
        zoom = Robolectric.buildActivity(ImageZoomActivity.class, zoomIntent).setup().get();
        View tapToLoad = zoom.findViewById(R.id.zoom_image_data_saving);
        assertEquals(View.VISIBLE, tapToLoad.getVisibility());
        assertEquals(View.GONE, zoom.findViewById(R.id.zoom_image_progress).getVisibility());
        // The tap hides the prompt and shows the progress view.
        tapToLoad.performClick();
        assertEquals(View.GONE, tapToLoad.getVisibility());
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.zoom_image_progress).getVisibility());
    }

    @Test
    public void shareSendsTheShopsWebAddress() {
        ShopDetailActivity shop = openShop();
        // The menu item goes straight to onOptionsItemSelected; no menu is inflated or shown.
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(shop).getNextStartedActivity();
        // The started intent is a chooser, and the send intent itself is in its EXTRA_INTENT
        // extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://classifieds.example/en/shops/city-motors", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
