/*
 * Displays one ad as a white, padded row. The constructors inflate a fixed layout into this
 * RelativeLayout and cache its child views. bindAd then fills those children from a SimpleAd. It
 * picks one of four visual states from the ad's top-ad and bump-up promotions, each gated by a
 * caller flag, and chooses a photo source according to the data-saving setting. It then shows view
 * and lead counts through bindStatistics. bindLocation is a separate, narrower binding that
 * rewrites the location line and hides the photo and company name.
 */
package se.bratato.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.efritin.R;

import se.bratato.api.models.response.SimpleAd;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.account.SettingsManager;
import se.bratato.resources.StringResources;
import se.bratato.date.ExtendedCalendar;
import se.bratato.date.RelativeTimeFormatter;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;

/**
 * This implements what we call an ad item view. An ad item view can be used to display an ad in the ads list view. It will
 * position all components and place them accordingly.
 */
public class AdItemView extends RelativeLayout {

    /**
     * Child views are looked up once in initView from the inflated ad_item_view layout; the bind
     * methods only write into them.
     */
    private ImageView photo;
    private TextView price;
    private TextView time;
    private TextView companyName;
    private TextView title;
    private View divider;
    private View buyNow;
    private TextView location;
    private ImageView featuredAd;
    private View topAd;

    /**
     * Each constructor ends in initView, so every creation path inflates the same layout and
     * caches the same children.
     */
    public AdItemView(Context context) {
        super(context);
        initView(context);
    }

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The layout is inflated with this view as its parent before any lookup, because findViewById
     * searches only this view's own hierarchy and would find nothing earlier.
     */
    private void initView(Context context) {
        inflate(context, R.layout.ad_item_view, this);
        Resources resources = getResources();

        setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.pure_white));
        // Horizontal padding is gap_16 and vertical padding is gap_8; the top-ad branch of bindAd
        // sets these same values again after changing the background.
        setPadding(
                resources.getDimensionPixelOffset(R.dimen.gap_16), resources.getDimensionPixelOffset(R.dimen.gap_8),
                resources.getDimensionPixelOffset(R.dimen.gap_16), resources.getDimensionPixelOffset(R.dimen.gap_8)
        );

        photo = (ImageView) findViewById(R.id.list_item_photo);
        price = (TextView) findViewById(R.id.list_item_price);
        time = (TextView) findViewById(R.id.list_item_time);
        title = (TextView) findViewById(R.id.list_item_title);
        divider = findViewById(R.id.list_item_divider);
        buyNow = findViewById(R.id.list_item_buy_now);
        location = (TextView) findViewById(R.id.list_item_location_category);
        featuredAd = (ImageView) findViewById(R.id.list_item_featured_ad);
        topAd = findViewById(R.id.list_item_top_ad);
        companyName = (TextView) findViewById(R.id.list_item_company_name);
    }

    /**
     * Does nothing at all unless both title and ad are non-null. showTopAd and showBumpUp gate the
     * ad's own promotion flags, and statisticsEnabled lets the counters show when the ad carries
     * statistics.
     */
    public void bindAd(SimpleAd ad, boolean listPointsEnabled, boolean showTopAd, boolean showBumpUp, boolean statisticsEnabled) {
        if(title != null && ad != null) {
            title.setText(ad.getTitle());
            // Job ads show a company-name line made by joining their details with ", ", so details
            // A and B become "A, B"; other ads hide the line so it does not linger from an earlier
            // job ad.
            if(ad.isJob()){
                companyName.setVisibility(View.VISIBLE);
                companyName.setText(TextUtils.join(", ", ad.getDetails()));
            } else {
                companyName.setVisibility(View.GONE);
            }

            // The location text uses primary_grey only when the ad is a top ad and the caller
            // allows top ads (the same test as topAdEnabled below); otherwise it uses olive_soap.
            int rootresource = ad.getPromotions().isTopAd() && showTopAd ? R.color.primary_grey : R.color.olive_soap;
            location.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), rootresource));

            // A resource of 0 means no left drawable, so only ads by paying members get the small
            // member icon before the location.
            int resource = 0;
            if(ad.isByPayingMember()){
               resource = R.drawable.icon_member_small;
            }
            // The location line reads area then category, so area North and category Bikes give
            // "North, Bikes".
            location.setText(String.format("%s, %s", ad.getArea().getName(), ad.getCategory().getName()));
            location.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);

            price.setText(ad.getInfo());
            boolean topAdEnabled = ad.getPromotions().isTopAd() && showTopAd;
            boolean bumpUpEnabled = ad.getPromotions().isBumpUp() && showBumpUp;

            // If both gated promotions apply, the top-ad and featured markers show and the time is
            // hidden. With the top ad alone, the row uses the top-ad background. With bump-up
            // alone, only the featured marker shows. With neither, the relative time shows. Every
            // branch sets the visibility of all four of topAd, featuredAd, time and divider, so
            // nothing carries over from a previous binding.
            if (bumpUpEnabled && topAdEnabled) {
                this.topAd.setVisibility(VISIBLE);
                featuredAd.setVisibility(VISIBLE);
                time.setVisibility(GONE);
                // The divider is hidden for job ads even in the top-ad states.
                divider.setVisibility(ad.isJob() ? GONE : VISIBLE);
                // The white background is set again because this view may last have shown the
                // top-ad drawable.
                setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.pure_white));
            } else if (topAdEnabled) {
                this.topAd.setVisibility(VISIBLE);
                divider.setVisibility(ad.isJob() ? GONE : VISIBLE);
                // setBackgroundResource can replace this view's padding with the drawable's own,
                // so the gap padding from initView is applied again right after.
                setBackgroundResource(R.drawable.background_top_ad);
                Resources resources = getResources();
                setPadding(
                        resources.getDimensionPixelOffset(R.dimen.gap_16), resources.getDimensionPixelOffset(R.dimen.gap_8),
                        resources.getDimensionPixelOffset(R.dimen.gap_16), resources.getDimensionPixelOffset(R.dimen.gap_8)
                );
                ViewUtils.setVisibility(GONE, this.featuredAd, time);
            } else if (bumpUpEnabled) {
                featuredAd.setVisibility(VISIBLE);
                divider.setVisibility(GONE);
                ViewUtils.setVisibility(GONE, topAd, time);
                setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.pure_white));
            } else {
                // The time is formatted relative to now from the parsed timestamp, in the locale
                // chosen in SettingsManager; an ad without a date gets an empty time text.
                time.setText(ad.getDate() != null
                        ? RelativeTimeFormatter.formatRelative(
                        ExtendedCalendar.parseTimestamp(ad.getDate()), SettingsManager.INSTANCE.getLocale())
                        : "");
                time.setVisibility(VISIBLE);
                ViewUtils.setVisibility(GONE, topAd, featuredAd, divider);
                setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.pure_white));
            }

            // The buy-now badge follows only the ad's feature flag, independent of the promotion
            // state chosen above.
            buyNow.setVisibility(ad.getFeatures().isBuyNow() ? VISIBLE : GONE);

            // With data saving on, the photo is cleared and no image is requested. Otherwise, an
            // ad with images loads its first image at list size, with the fitted option set for
            // job ads. A shown top ad without images gets a blank photo. Any other ad gets the
            // tinted general-category placeholder.
            boolean isDataSavingEnabled = SettingsManager.INSTANCE.isDataSaving();
            if (!isDataSavingEnabled) {
                if (ad.hasImages()) {
                    // The placeholder background and tint that an earlier binding may have left
                    // are cleared before Glide fills the image.
                    photo.setBackgroundResource(0);
                    photo.setColorFilter(null);
                    Glide.with(getContext())
                            .load(ImageUrlBuilder.of(ad.getImages().getBaseUri(), ad.getImages().getFirstId()).setFitted(ad.isJob()).build(ImageUsage.LIST))
                            .centerCrop()
                            .into(photo);
                } else if (ad.getPromotions().isTopAd() && showTopAd) {
                    photo.setBackgroundResource(0);
                    photo.setImageDrawable(null);
                } else {
                    photo.setBackgroundResource(R.drawable.bg_missing_image);
                    photo.setImageResource(R.drawable.icon_category_general);
                    photo.setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.tint_general_icon));
                }
            } else {
                photo.setBackgroundResource(0);
                photo.setImageDrawable(null);
            }

            // All statistics views are hidden first, so bindStatistics only has to show what this
            // ad has; with statisticsEnabled false or no statistics on the ad they stay hidden.
            ViewUtils.setVisibility(GONE, findViewById(R.id.list_item_statistics_layout), findViewById(R.id.list_item_statistics_divider),
                    findViewById(R.id.list_item_statistics_ad_views), findViewById(R.id.list_item_statistics_ad_leads));
            if (statisticsEnabled) {
                if (ad.getStatistics() != null) 
                    bindStatistics(ad.getStatistics());
            }
        }
    }

    /**
     * Each count above zero is shown. The small divider between the counts appears only when both
     * show, and the whole block appears when at least one does; the block then replaces the row's
     * main divider. For 12 views and 0 leads, only the views text shows and the main divider is
     * hidden.
     */
    private void bindStatistics(SimpleAd.Statistics statistics) {

        boolean haveViews = showViews(statistics.getViews());
        boolean haveLeads = showLeads(statistics.getLeads());

        if (haveViews && haveLeads) {
            View statisticsDivider = findViewById(R.id.list_item_statistics_divider);
            ViewUtils.setVisible(statisticsDivider, true);
        }

        if (haveViews || haveLeads) {
            View statisticsLayout = findViewById(R.id.list_item_statistics_layout);
            ViewUtils.setVisible(statisticsLayout, true);
            ViewUtils.setVisible(divider, false);
        }
    }

    /**
     * Returns whether the leads text was shown; a null or non-positive count leaves it hidden as
     * bindAd set it.
     */
    private boolean showLeads(Integer leads) {
        boolean shown = false;
        if (leads != null && leads > 0) {
            TextView leadsText = (TextView) findViewById(R.id.list_item_statistics_ad_leads);
            ViewUtils.setVisible(leadsText, true);
            leadsText.setText(UiUtils.boldNumbers(StringResources.getPluralText(R.plurals.list_item_statistics_leads, leads)));
            shown = true;
        }
        return shown;
    }

    /**
     * Same rule as showLeads, for the views count: it is shown and returns true only when the
     * count is non-null and above zero.
     */
    private boolean showViews(Integer views) {
        boolean shown = false;
        if (views != null && views > 0) {
            TextView viewsText = (TextView) findViewById(R.id.list_item_statistics_ad_views);
            ViewUtils.setVisible(viewsText, true);
            viewsText.setText(UiUtils.boldNumbers(StringResources.getPluralText(R.plurals.list_item_statistics_views, views)));
            shown = true;
        }
        return shown;
    }

    /**
     * Unlike bindAd, this has no null check on ad. It writes location name then area into the
     * location line. bindAd never sets the photo's visibility, so the photo stays hidden on any
     * later bindAd call for this view.
     */
    public void bindLocation(SimpleAd ad) {
        photo.setVisibility(GONE);
        companyName.setVisibility(GONE);
        location.setText(String.format("%s, %s", ad.getLocation().getName(), ad.getArea().getName()));
    }
}
