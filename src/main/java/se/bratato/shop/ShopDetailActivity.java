/*
 * Shows one shop's page: a header with name, tagline, contact buttons, logo, banner, opening
 * status, address and website, above a paged list of the shop's ads. onCreate first binds the
 * SimpleShop passed in the intent so the header has content at once, then asks ApiWrapper for the
 * full Shop. When that arrives, bindFullShop fills the rest of the header and the first page of
 * ads is loaded. The shop field is shared by the click handlers, onResume and the share action. Ad
 * paging is driven by PagingListener and by changes to the data saving setting.
 */
package se.bratato.shop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import se.bratato.account.SettingsManager;
import se.bratato.ads.list.LoadAction;
import se.bratato.ads.list.ShopAdsAdapter;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.ImageZoomActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.GetShop;
import se.bratato.api.models.response.PhoneNumber;
import se.bratato.api.models.response.Shop;
import se.bratato.api.models.response.SimpleShop;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.json.Json;
import se.bratato.resources.StringResources;
import se.bratato.ui.ScrollSpeedTracker;
import se.bratato.ui.ShareUtils;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;
import se.bratato.lifecycle.LifecycleActivity;
import se.bratato.widget.IconicTextView;

public class ShopDetailActivity extends BaseActivity {

    /**
     * The SimpleShop travels as JSON under the "EXTRA" key, which onCreate reads back with the
     * same key and type.
     */
    public static Intent createIntent(Context context, SimpleShop shop) {
        return new Intent(context, ShopDetailActivity.class)
                .putExtra("EXTRA", Json.toJson(shop));
    }

    /**
     * List header inflated in onCreate; every bind and load method looks up its views inside it,
     * so it must exist before any of them run.
     */
    private View headerView;
    private ShopAdsAdapter adapter;
    /**
     * Set by bindShop, first to the SimpleShop from the intent and then to the full Shop;
     * onResume, the share action and the call and email trackers all read it.
     */
    private SimpleShop shop;
    /**
     * Goes between the formatted start and end times, giving text such as "09:00 - 17:00".
     */
    private static final Character SEPARATOR = '-';

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.shop_detail_actionbar_title));

        setContentView(R.layout.activity_shop_detail);
        ListView listView = (ListView) findViewById(R.id.shop_detail_list_view);

        // Inflating with the list as parent but without attaching gives the header the list's
        // layout params; addHeaderView then inserts it as the first row.
        headerView = getLayoutInflater().inflate(R.layout.activity_shop_detail_header, listView, false);
        listView.addHeaderView(headerView);

        // This local shadows the field; the field is only set once bindShop runs below.
        SimpleShop shop = Json.fromJson(getIntent().getExtras().getString("EXTRA"), SimpleShop.class);
        // The job page flag from the intent is a first value; it is set again from the full shop
        // once that loads.
        adapter = new ShopAdsAdapter(this, shop.getId(), shop.isJobPage());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are offset by two rows before the first ad
                final List ads = adapter.getAds();
                position -= 2;
                // The range check drops taps on the header rows and on any rows after the last ad.
                if (position >= 0 && position < ads.size()) {
                    GoogleAnalyticsTracker.sendTap("ShopDetail", "Ad");
                    SnowplowTracker.trackTap("ShopDetail", "Ad");
                    Intent intent = AdDetailActivity.createIntent(getHostActivity(), ads, position);
                    startActivity(intent);
                }
            }
        });

        final PagingListener pagingListener = new PagingListener();
        listView.setOnScrollListener(pagingListener);

        // Runs on each data saving change until the activity is destroyed. Rows are always
        // refreshed so they redraw under the new setting, and if saving was just turned off while
        // the list is already near its end, ads are loaded again because PagingListener had
        // skipped that load.
        bindUntilEvent(LifecycleActivity.ActivityEvent.DESTROY, SettingsManager.INSTANCE.getDataSavingChanges()).subscribe(new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean isDataSaving) {
                if (adapter != null) {
                    // Boolean.FALSE.equals makes a null value count as saving still on, so nothing
                    // is loaded for it.
                    if (Boolean.FALSE.equals(isDataSaving) && pagingListener.isNearEnd() && pagingListener.canLoadNextPage()) {
                        adapter.load(LoadAction.PAGE);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

        }, new ErrorHandler());

        // Binding the intent's data first shows name, tagline, contacts and logo while the full
        // shop is still being fetched.
        bindShop(shop);
        // Ads are only loaded after the full shop arrives, so the job page flag the adapter uses
        // comes from the server's data; failures go to ErrorHandler and the header keeps only the
        // intent's data.
        ApiWrapper.getShop(shop.getId())
                .subscribe(new rx.functions.Action1<GetShop>() {

                    @Override
                    public void call(final GetShop shop) {
                        bindFullShop(shop.getShop());
                        // Reads the field and not the callback's argument; the field now holds the
                        // full Shop that bindFullShop just stored.
                        adapter.setJobPage(ShopDetailActivity.this.shop.isJobPage());
                        adapter.load(LoadAction.NEW);
                    }
                }, new ErrorHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on onCreate having called bindShop, which sets the shop field before onResume
        // runs.
        GoogleAnalyticsTracker.sendScreenView("ShopDetail", CustomDimension.stringMetric(shop.getSlug()));
        SnowplowTracker.trackPageViewAndEvent("ShopDetail", "Shop Id", shop.getId());
    }

    /**
     * Called twice, with the intent's shop and then the full one; the title only changes for job
     * pages, so a regular shop keeps the title set in onCreate.
     */
    private void bindShop(SimpleShop shop) {
        this.shop = shop;
        if (this.shop.isJobPage()) {
            setTitle(getString(R.string.shop_detail_actionbar_title_job_page));
        }
        ((TextView) headerView.findViewById(R.id.shop_detail_name)).setText(shop.getName());
        ((TextView) headerView.findViewById(R.id.shop_detail_tag_line)).setText(shop.getTagline());
        bindContactCard(shop.getContactCard(), shop.getId(), shop.getName());
        loadLogo(shop.getLogo());
    }

    /**
     * Fills the parts of the header that need the full Shop: banner, opening status, address,
     * website and the more details link, and hides the progress view at the end.
     */
    private void bindFullShop(final Shop shop) {
        bindShop(shop);
        loadBanner(shop.getBanner());

        if (shop.hasBusinessHours() && !shop.isJobPage()) {
            // parseOpenPeriods moves periods that already ended one week on, so the earliest start
            // in the set is either open now or the next to open.
            SortedSet<OpenPeriod> closestOpenPeriods = BusinessHours.parseOpenPeriods(shop.getBusinessHours());
            if (!closestOpenPeriods.isEmpty()) {
                headerView.findViewById(R.id.shop_detail_open_container).setVisibility(View.VISIBLE);
                final TextView openStatusView = ((TextView) findViewById(R.id.shop_detail_open_status));
                final TextView openNextTitleView = ((TextView) findViewById(R.id.shop_detail_open_next_title));
                final OpenPeriod nextOpenPeriod = closestOpenPeriods.first();
                // Three outcomes: open now shows green "open today"; otherwise red "closed" with
                // either "tomorrow" or the short weekday name of the next opening.
                if (nextOpenPeriod.isOpenNow()) {
                    openStatusView.setText(R.string.shop_detail_open);
                    openStatusView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary_green));
                    openNextTitleView.setText(R.string.shop_detail_open_today);
                } else {
                    openStatusView.setText(R.string.shop_detail_closed);
                    openStatusView.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.danger_danger));
                    if (nextOpenPeriod.opensTomorrow()) {
                        openNextTitleView.setText(R.string.shop_detail_open_tomorrow);
                    } else {
                        // The "weekday" placeholder in the phrase is replaced with the short day
                        // name, for example the Friday string when the period starts on day 6.
                        openNextTitleView.setText(StringResources.formatPhrase(R.string.shop_detail_open_weekday,
                                new String[]{"weekday", getString(nextOpenPeriod.getWeekdayShortResId())}));
                    }
                }

                // The user's chosen locale, not the device default, is used for both times.
                Locale userSelectedLocale = SettingsManager.INSTANCE.getLocale();
                String nextOpenStartTime = nextOpenPeriod.getStart().formatWith(StringResources.getString(R.string.dtf_time_format), userSelectedLocale);
                String nextOpenEndTime = nextOpenPeriod.getEnd().formatWith(StringResources.getString(R.string.dtf_time_format), userSelectedLocale);
                ((TextView) findViewById(R.id.shop_detail_open_next_time)).setText(nextOpenStartTime + " " +  SEPARATOR.toString() + " " +  nextOpenEndTime);
            }
        }

        if (shop.hasAddress()) {
            TextView address = (TextView) headerView.findViewById(R.id.shop_detail_address);
            address.setVisibility(View.VISIBLE);
            address.setText(shop.getAddress());
        }

        TextView website = (TextView) findViewById(R.id.shop_information_website);
        // A website row is only shown for job pages; regular shops show theirs in
        // ShopInformationActivity.
        if(shop.isJobPage() && shop.hasWebsite()) {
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
        }else {
            website.setVisibility(View.GONE);
        }

        // Only made visible here, so the link to ShopInformationActivity exists only once the full
        // Shop is known and can be passed on.
        IconicTextView moreDetails = (IconicTextView) findViewById(R.id.shop_detail_more_details);
        moreDetails.setVisibility(View.VISIBLE);
        moreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ShopInformationActivity.createIntent(ShopDetailActivity.this, shop));
            }
        });

        if (shop.isJobPage()) {
            moreDetails.setText(R.string.shop_detail_more_details_job_page);
        }
            // The progress view is only hidden on this path, after a successful full load.
            headerView.findViewById(R.id.shop_detail_progress).setVisibility(View.GONE);
    }

    /**
     * Phone numbers are copied into a plain list when binding, so the dialog gets the numbers as
     * they were when the header was last bound.
     */
    private void bindContactCard(final SimpleShop.ContactCard contactCard, final String id, final String name) {
        View contactCall = headerView.findViewById(R.id.shop_detail_contact_call);
        View contactEmail = headerView.findViewById(R.id.shop_detail_contact_email);

        if (contactCard.hasPhoneNumbers()) {
            ViewUtils.setVisible(contactCall, true);
            final List<String> numbers = new ArrayList<>();
            // Each PhoneNumber becomes its number string, the form PhoneChooserDialog takes.
            for (PhoneNumber phoneNumber : contactCard.getPhoneNumbers()) {
                numbers.add(phoneNumber.getNumber());
            }
            contactCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GoogleAnalyticsTracker.sendTap("ShopDetail", "Call");
                    // Tracking reads the shop field at tap time, while the dialog title uses the
                    // name passed in when binding.
                    SnowplowTracker.trackTapEvent("ShopDetail", "Call", "Shop Id", shop.getId());
                    PhoneChooserDialog chooserDialog = PhoneChooserDialog.newInstance(StringResources.formatPhrase(R.string.shop_detail_call_title,
                            new String[]{"name", name}), numbers);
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
                    GoogleAnalyticsTracker.sendTap("ShopDetail", "Email");
                    SnowplowTracker.trackTapEvent("ShopDetail", "Email", "Shop Id", shop.getId());
                    ContactShopActivity.start(ShopDetailActivity.this, id, name);
                }
            });
        } else {
            contactEmail.setVisibility(View.GONE);
        }
    }

    /**
     * The logo is only loaded when data saving is off and a logo exists; otherwise its frame is
     * hidden.
     */
    private void loadLogo(final SimpleShop.Logo logo) {
        ImageView logoView = (ImageView) headerView.findViewById(R.id.shop_detail_logo);
        View frame = headerView.findViewById(R.id.shop_detail_logo_frame);

        // The setting is read once per bind; a later change does not rebind the header, since the
        // data saving callback only refreshes the list.
        if (!SettingsManager.INSTANCE.isDataSaving() && logo != null) {
            frame.setVisibility(View.VISIBLE);
            String logoUrl = ImageUrlBuilder.of(logo.getBaseUri(), logo.getId())
                    .setFitted(true)
                    .build(ImageUsage.LIST);
            Glide.with(getContext())
                    .load(logoUrl)
                    .centerCrop()
                    .into(logoView);
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImageZoom(logo.getBaseUri(), logo.getId());
                }
            });
        } else {
            frame.setVisibility(View.GONE);
        }
    }

    /**
     * The green colour and pattern are set first so they show when data saving is on, when there
     * is no banner and while the image is still loading.
     */
    private void loadBanner(final SimpleShop.Banner banner) {
        final ImageView bannerView = (ImageView) headerView.findViewById(R.id.shop_detail_banner);
        bannerView.setBackgroundColor(getResources().getColor(R.color.primary_green));
        bannerView.setImageResource(R.drawable.background_pattern_icon);
        if (!SettingsManager.INSTANCE.isDataSaving() && banner != null) {
            String backgroundUrl = ImageUrlBuilder.of(banner.getBaseUri(), banner.getId())
                    .build(ImageUsage.BANNER);
            Glide.with(getContext())
                    .load(backgroundUrl)
                    .centerCrop()
                    .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            // The overload that receives an Exception returns false and changes
                            // nothing, so the green placeholder stays.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                                Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The overload that receives the loaded resource swaps the green
                            // background for a neutral one behind the image.
                            bannerView.setBackgroundColor(getResources().getColor(R.color.snow_slush));
                            return false;
                        }
                    })
                    .into(bannerView);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openImageZoom(banner.getBaseUri(), banner.getId());
                }
            });
        }
    }

    /**
     * Opens the full screen image view for the file at baseUri; logo and banner taps both use it.
     */
    private void openImageZoom(String baseUri, String fileName) {
        Intent intent = ImageZoomActivity.createIntent(this, baseUri, fileName);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fragment_shop_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                GoogleAnalyticsTracker.sendTap("ShopDetail", "Share");
                SnowplowTracker.trackTap("ShopDetail", "Share");
                // The shared link is built from the shop's slug, for example slug "abc" gives the
                // localized form of "/shops/abc".
                final String url = UiUtils.buildLocalizedUrl("/shops/" + shop.getSlug());
                ShareUtils.shareText(this, url, StringResources.getString(R.string.menu_shop_detail_share));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads further pages of ads as the list scroll nears its end.
     */
    private class PagingListener extends ScrollSpeedTracker {
        /**
         * A load is only allowed when none is running, the last one did not fail and the adapter
         * reports more pages, which keeps repeated scroll events from starting duplicate or
         * retrying loads.
         */
        private boolean canLoadNextPage() {
            return adapter != null &&
                    !adapter.isLoading() &&
                    !adapter.hasFailed() &&
                    adapter.hasNextPage();
        }

        @Override
        protected void onNearEndChanged(boolean isNearEnd) {
            // Only reacts when the state becomes near end; if data saving blocked it, the data
            // saving callback in onCreate starts the load once saving is turned off.
            if (!SettingsManager.INSTANCE.isDataSaving() && isNearEnd && canLoadNextPage()) {
                adapter.load(LoadAction.PAGE);
            }
        }
    }
}
