/*
 * Shows the full details of one shop: a table of weekly opening hours, address, description,
 * website and contact buttons. The Shop arrives as JSON in the intent, and onCreate binds every
 * panel from it in one pass, hiding the panels that have no data. Opening hours come from
 * BusinessHours.parseOpenPeriods and are written to an OpeningHours widget one period at a time.
 * Job pages get their own title and have no contact panel.
 */
package se.bratato.shop;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import se.bratato.account.SettingsManager;
import se.bratato.activity.BaseActivity;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.models.response.PhoneNumber;
import se.bratato.api.models.response.Shop;
import se.bratato.api.models.response.SimpleShop;
import se.bratato.json.Json;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.OpeningHours;

public class ShopInformationActivity extends BaseActivity {

    /**
     * The full Shop is passed as JSON under "EXTRA"; onCreate decodes it with the same key.
     */
    public static Intent createIntent(Context context, Shop shop) {
        return new Intent(context, ShopInformationActivity.class)
                .putExtra("EXTRA", Json.toJson(shop));
    }

    /**
     * Kept for the call and email tracking events, which fire after onCreate has finished.
     */
    private String shopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.shop_information_actionbar_title));

        setContentView(R.layout.activity_shop_information);
        final Shop shop = Json.fromJson(getIntent().getExtras().getString("EXTRA"), Shop.class);

        // If the extra decodes to null the screen closes at once without binding anything.
        if(shop == null) {
            finish();
        } else {
            this.shopId = shop.getId();
            GoogleAnalyticsTracker.sendScreenView("ShopInformation", CustomDimension.stringMetric(shop.getSlug()));
            SnowplowTracker.trackPageViewAndEvent("ShopInformation", "Shop Id", shop.getId());

            // Job pages and shops without hours get no opening hours panel at all; a shop whose
            // hours all fail to parse loses it too.
            if (shop.hasBusinessHours() && !shop.isJobPage()) {
                OpeningHours openingHours = (OpeningHours) findViewById(R.id.shop_information_opening_hours);
                SortedSet<OpenPeriod> shopOpenPeriods = BusinessHours.parseOpenPeriods(shop.getBusinessHours());

                if (shopOpenPeriods.isEmpty()) {
                    findViewById(R.id.shop_information_opening_hours_panel).setVisibility(View.GONE);
                } else {
                    Locale userSelectedLocale = SettingsManager.INSTANCE.getLocale();
                    openingHours.setLocale(userSelectedLocale);

                    for (OpenPeriod openPeriod : shopOpenPeriods) {
                        // Calendar numbers days from 1 for Sunday, so subtracting one gives the
                        // Weekday index, for example Monday (2) gives index 1. The open now flag
                        // is passed along with the times.
                        openingHours.setHours(OpeningHours.Weekday.values()[openPeriod.getStart().get(Calendar.DAY_OF_WEEK) - 1],
                                openPeriod.getStart().formatWith(StringResources.getString(R.string.dtf_time_format), userSelectedLocale),
                                openPeriod.getEnd().formatWith(StringResources.getString(R.string.dtf_time_format), userSelectedLocale),
                                openPeriod.isOpenNow());
                    }
                }
            } else {
                findViewById(R.id.shop_information_opening_hours_panel).setVisibility(View.GONE);
            }

            // Shops without an address have the whole address panel hidden, not just the text.
            if (shop.hasAddress()) {
                ((TextView) findViewById(R.id.shop_information_address)).setText(shop.getAddress());
            } else {
                findViewById(R.id.shop_information_address_panel).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.shop_information_description)).setText(shop.getDescription());

            // Tapping the website text opens the URL with ACTION_VIEW in whatever app handles it.
            if(shop.hasWebsite()) {
                TextView website = (TextView) findViewById(R.id.shop_information_website);
                final String websiteAdress = shop.getWebsite();
                website.setText(websiteAdress);
                website.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteAdress));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app can open this address; the tap does nothing.
                        }
                    }
                });
            } else {
                findViewById(R.id.shop_information_website_panel).setVisibility(View.GONE);
            }

            // Job pages hide the contact panel, so bindContactCard only runs for regular shops.
            if (shop.isJobPage()) {
                setTitle(getString(R.string.shop_information_actionbar_title_job_page));
                findViewById(R.id.shop_information_contact_panel).setVisibility(View.GONE);
            } else {
                bindContactCard(shop);
            }
        }
    }

    /**
     * Binds the call and email buttons from the shop's contact card. Phone numbers are copied into
     * a list of strings for PhoneChooserDialog, and each button is hidden when its data is
     * missing.
     */
    private void bindContactCard(final Shop shop) {
        View contactCall = findViewById(R.id.shop_information_contact_call);
        View contactEmail = findViewById(R.id.shop_information_contact_email);
        SimpleShop.ContactCard contactCard = shop.getContactCard();

        if (contactCard.hasPhoneNumbers()) {
            ViewUtils.setVisible(contactCall, true);
            final List<String> numbers = new ArrayList<>();
            for (PhoneNumber phoneNumber : contactCard.getPhoneNumbers()) {
                numbers.add(phoneNumber.getNumber());
            }
            contactCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GoogleAnalyticsTracker.sendTap("ShopInformation", "Call");
                    SnowplowTracker.trackTapEvent("ShopInformation", "Call", "Shop Id", shopId);
                    PhoneChooserDialog chooserDialog = PhoneChooserDialog.newInstance(StringResources.formatPhrase(R.string.shop_detail_call_title,
                            new String[]{"name", shop.getName()}), numbers);
                    chooserDialog.show(getSupportFragmentManager(), "chooser_dialog");
                }
            });
        } else {
            ViewUtils.setVisible(contactCall, false);
        }

        if (contactCard.hasEmail()) {
            contactEmail.setVisibility(View.VISIBLE);
            contactEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GoogleAnalyticsTracker.sendTap("ShopInformation", "Email");
                    SnowplowTracker.trackTapEvent("ShopInformation", "Email", "Shop Id", shopId);
                    ContactShopActivity.start(ShopInformationActivity.this, shop.getId(), shop.getName());
                }
            });
        } else {
            contactEmail.setVisibility(View.GONE);
        }
    }

}
