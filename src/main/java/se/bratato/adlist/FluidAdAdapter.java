/*
 * Binds ad search results into cards whose image takes half the shorter screen side, and decides
 * where banner rows go among them. The constructor fixes the image width once. populateBanners is
 * called with a batch of items and carries its spacing counters from one call to the next until
 * onClear resets them. bindItem fills a recycled FluidViewHolder: it picks a card style from the
 * ad's promotions, then either an image layout or a text layout. Row clicks reach the
 * PositionListener as indexes without the header rows.
 */
package se.bratato.adlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.efritin.R;

import java.util.List;

import se.bratato.ads.list.PagedAdapter;
import se.bratato.ads.list.SerpAdapter;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.Banners;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.date.ExtendedCalendar;
import se.bratato.date.RelativeTimeFormatter;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.ui.ViewUtils;

public class FluidAdAdapter extends SerpAdapter {

    /**
     * Half of the shorter screen side, less one gap_12 dimension, in pixels; e.g. a 1080 x 1920
     * screen gives 540 minus that gap. Using the shorter side keeps the width the same in both
     * orientations.
     */
    private final int imageWidth;
    /**
     * Image heights are clamped between 0.75 and 4/3 of imageWidth, so very wide or very tall
     * photos cannot make a card too flat or too tall.
     */
    private final float minAspectRatio = 0.75f;
    private final float maxAspectRatio = 4f / 3f;
    /**
     * Requested images are shrunk by a whole factor so their longer side stays below 299 pixels;
     * see bindItem.
     */
    private final int sampleDivisor = 299;
    /**
     * Banner spacing alternates between these two counts: the first banner after ten items, the
     * next after sixteen, then ten again.
     */
    private final int firstBannerInterval = 10;
    private final int bannerInterval = 16;
    /**
     * Items added since the last banner, kept between calls of populateBanners so spacing
     * continues across batches.
     */
    private int adsSinceBanner;
    /**
     * Which of the two spacings the next banner uses; flipped each time a banner is placed.
     */
    private boolean inFirstInterval = true;
    private final SerpAdapter.PositionListener positionListener;

    public FluidAdAdapter(Context context, Query query, SerpAdapter.PositionListener listener) {
        super(context, query);
        this.positionListener = listener;
        this.imageWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels) / 2 - getDimenPixels(R.dimen.gap_12);
    }

    @Override
    protected void onClear() {
        // Both counters go back to their start values so a new result list begins with an empty
        // count in the first interval.
        adsSinceBanner = 0;
        inFirstInterval = true;
    }

    @Override
    protected void populateBanners(Banners banners, List<Object> combinedItems) {
        // Banners are inserted into combinedItems in place, so its size grows by one for each
        // banner.
        int itemCount = combinedItems.size();
        // Up to nine items in total since the last banner: no banner yet, the batch is only
        // counted. E.g. 4 carried over plus a batch of 5 gives 9, and adsSinceBanner becomes 9.
        if (itemCount + adsSinceBanner <= 9) {
            adsSinceBanner += itemCount;
            return;
        } else if (itemCount + adsSinceBanner <= 24) {
            combinedItems.add(banners);
            adsSinceBanner = 0;
            inFirstInterval = !inFirstInterval;
        } else {
            // Alternate banner spacing between the first and the regular interval
            int itemsLeft = combinedItems.size();
            // index walks the list including banners already inserted, so it moves one further
            // after each insertion; itemsLeft counts only the batch items after the last banner.
            int index = 0;
            // Trace from a fresh state with 30 items: a banner goes in at index 10 (after ten
            // items), then at 27 (sixteen items later), leaving 4 items, so adsSinceBanner ends at
            // 4 and the next spacing is ten. A carried-over count shortens the first gap: with 3
            // carried, the first banner lands after 7 new items.
            while ((inFirstInterval && itemsLeft + adsSinceBanner >= firstBannerInterval) || (!inFirstInterval && itemsLeft + adsSinceBanner >= bannerInterval)) {
                if (inFirstInterval) {
                    index = index + (firstBannerInterval - adsSinceBanner);
                    itemsLeft = itemsLeft - (firstBannerInterval - adsSinceBanner);
                    combinedItems.add(index, banners);
                    index++;
                    adsSinceBanner = 0;
                    inFirstInterval = false;
                } else {
                    index = index + (bannerInterval - adsSinceBanner);
                    itemsLeft = itemsLeft - (bannerInterval - adsSinceBanner);
                    combinedItems.add(index, banners);
                    index++;
                    adsSinceBanner = 0;
                    inFirstInterval = true;
                }
            }

            // Items after the last banner carry over into the next call.
            adsSinceBanner = itemsLeft;
        }
    }

    @Override
    protected int getItemLayout(PagedAdapter.PagedRowType rowType) {
        // Only loading and item rows get a layout here; any other row type gets -1.
        int helperRes;
        switch (rowType) {
            case EMPTY_LOADING:
                helperRes = R.layout.ad_list_item_progress_loading;
                break;
            case ITEM:
                helperRes = R.layout.ad_item_fluid_view;
                break;
            default:
                helperRes = -1;
                break;
        }

        return helperRes;
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder) {
        super.bindHeader(holder);

        // The header is drawn on the panel background after the base class has bound it.
        holder.itemView.setBackgroundResource(R.drawable.background_panel);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, final int position) {
        // Item rows use holders built by createItemViewHolder, so this cast matches.
        FluidViewHolder viewHolder = (FluidViewHolder) holder;
        SimpleAd ad = (SimpleAd) getItem(position);

        boolean isTopAd = ad.isInTopAdList();
        boolean isFeatured = !isTopAd;

        // Each visibility is set both ways because holders are recycled and may still show a
        // previous ad's state.
        viewHolder.buyNowBadge.setVisibility(ad.getFeatures().isBuyNow() ? View.VISIBLE : View.GONE);
        viewHolder.title.setText(ad.getTitle());
        // StringUtils.isEmpty treats a null info the same as an empty one, so both hide the price
        // line.
        if (org.apache.commons.lang3.StringUtils.isEmpty(ad.getLayouts().getFluid().getInfo())) {
            viewHolder.price.setVisibility(View.GONE);
        } else {
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setText(ad.getLayouts().getFluid().getInfo());
        }

        viewHolder.memberIcon.setVisibility(ad.isByPayingMember() ? View.VISIBLE : View.GONE);

        // Membership in the top-ad list decides which promotion can style the card: a top-ad
        // promotion only inside that list, a bump-up only outside it.
        boolean showTopAdStyle = ad.getPromotions().isTopAd() && isTopAd;
        boolean showFeaturedAdStyle = ad.getPromotions().isBumpUp() && isFeatured;

        // The margin object is changed in place and set again so the new margins take effect;
        // styled cards use a gap_2 bottom margin, plain ones gap_4.
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) viewHolder.price.getLayoutParams());

        CardView cardView = (CardView) viewHolder.itemView;
        if (showFeaturedAdStyle && showTopAdStyle) {
            viewHolder.topAdView.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.featuredBadge, viewHolder.time);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.pure_white));
            viewHolder.dataBreaker.setBackgroundResource(R.drawable.ad_item_fluid_background_image_bond);
            params.setMargins(getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_4), getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_2));
            viewHolder.price.setLayoutParams(params);
        } else if (showTopAdStyle) {
            viewHolder.topAdView.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.featuredBadge, viewHolder.time);
            // Every branch sets the card colour and strip background because a recycled card may
            // still carry the top-ad colours.
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.top_ad_bg));
            viewHolder.dataBreaker.setBackgroundResource(R.color.golden_shower);
            params.setMargins(getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_4), getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_2));
            viewHolder.price.setLayoutParams(params);
        } else if (showFeaturedAdStyle) {
            viewHolder.featuredBadge.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.topAdView, viewHolder.time);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context,R.color.pure_white));
            viewHolder.dataBreaker.setBackgroundResource(R.drawable.ad_item_fluid_background_image_bond);
            params.setMargins(getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_4), getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_2));
            viewHolder.price.setLayoutParams(params);
        } else {
            // Plain ad: the posting time is shown as relative text, or left blank when the ad has
            // no date.
            viewHolder.time.setText(ad.getDate() != null ? RelativeTimeFormatter.formatAgo(ExtendedCalendar.parseTimestamp(ad.getDate())) : "");
            viewHolder.time.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.topAdView, viewHolder.featuredBadge);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.pure_white));
            viewHolder.dataBreaker.setBackgroundResource(R.drawable.ad_item_fluid_background_image_bond);
            params.setMargins(getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_4), getDimenPixels(R.dimen.gap_8), getDimenPixels(R.dimen.gap_4));
            viewHolder.price.setLayoutParams(params);
        }

        // Images mode shows the photo and hides the text-only fields; the other mode does the
        // reverse. Each sets all four of these views so a recycled row does not keep the other
        // mode's layout.
        if (ad.getLayouts().getFluid().isSerpImagesEnabled()) {
            // Images mode
            ViewUtils.setVisibility(View.GONE, viewHolder.location, viewHolder.contactDetails, viewHolder.categoryName);

            viewHolder.photoContainer.setVisibility(View.VISIBLE);

            if (ad.hasImages()) {
                SimpleAd.MetaData metaData = ad.getImages().getFirstMetaData();
                // The width is fixed to imageWidth in both cases; only the height depends on
                // whether the first image has size metadata.
                viewHolder.photoContainer.getLayoutParams().width = imageWidth;
                viewHolder.photo.getLayoutParams().width = imageWidth;

                if (metaData == null) {
                    // Without metadata the height follows the loaded image.
                    viewHolder.photoContainer.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    viewHolder.photo.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

                    Glide
                            .with(context)
                            // Load serp image
                            .load(ImageUrlBuilder.of(ad.getImages().getBaseUri(), ad.getImages().getFirstId()).build(ImageUsage.LIST_FLUID_IMAGE))
                            .into(viewHolder.photo);
                } else {
                    // Measure image size
                    int imageHeight;

                    // Height over width, clamped to the min and max ratios; e.g. with imageWidth
                    // 500, a 1000 x 2000 image (ratio 2.0) gets height (int)(4/3 * 500) = 666, and
                    // an 800 x 600 image (0.75) gets 375.
                    float aspectRatio = metaData.getHeight() / (float)metaData.getWidth();
                    if (minAspectRatio <= aspectRatio && aspectRatio <= maxAspectRatio) {
                        imageHeight = (int)(aspectRatio * imageWidth);
                    } else if (aspectRatio < minAspectRatio) {
                        imageHeight = (int)(minAspectRatio * imageWidth);
                    } else {
                        imageHeight = (int)(maxAspectRatio * imageWidth);
                    }

                    // Assign view size
                    viewHolder.photoContainer.getLayoutParams().height = imageHeight;
                    viewHolder.photo.getLayoutParams().height = imageHeight;

                    int sampleByDimension;
                    // The factor is one more than longer side / 299, which keeps the requested
                    // longer side below 299; e.g. 1200 x 900 gives 1200 / 299 + 1 = 5 and requests
                    // 240 x 180, which Glide then fits into the view size.
                    if (metaData.getHeight() > metaData.getWidth()) {
                        sampleByDimension = metaData.getHeight() / sampleDivisor + 1;
                    } else {
                        sampleByDimension = metaData.getWidth() / sampleDivisor + 1;
                    }

                    ImageUrlBuilder imageUrlBuilder = ImageUrlBuilder.of(ad.getImages().getBaseUri(), metaData.getId());
                    Glide
                            .with(context)
                            // Load serp image
                            .load(imageUrlBuilder.buildForSize(
                                    metaData.getWidth() / sampleByDimension,
                                    metaData.getHeight() / sampleByDimension))
                            // Resize
                            .override(imageWidth, imageHeight)
                            .fitCenter()
                            .into(viewHolder.photo);
                }
            } else {
                // Use no-image resource
                viewHolder.photoContainer.getLayoutParams().width = imageWidth;
                // Without images the container keeps a fixed 4:3 box, e.g. 500 x 375, so the card
                // does not collapse.
                viewHolder.photoContainer.getLayoutParams().height = (int) (imageWidth * 0.75f);

                // The drawable is read only for its intrinsic size, so the icon keeps its natural
                // size inside the box.
                Drawable noImage = android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.icon_no_image_large_item_serp);
                viewHolder.photo.getLayoutParams().width = noImage.getIntrinsicWidth();
                viewHolder.photo.getLayoutParams().height = noImage.getIntrinsicHeight();

                Glide
                        .with(context)
                        .load(R.drawable.icon_no_image_large_item_serp)
                        .override(noImage.getIntrinsicWidth(), noImage.getIntrinsicHeight())
                        .into(viewHolder.photo);
            }
        } else {
            // Non images mode
            ViewUtils.setVisibility(View.VISIBLE, viewHolder.location, viewHolder.contactDetails, viewHolder.categoryName);

            viewHolder.location.setText(ad.getLocation().getName());

            // With no details the line is hidden; it was made visible just above, so this order
            // matters.
            if (ad.getLayouts().getFluid().getDetails() != null && ad.getLayouts().getFluid().getDetails().size() > 0) {
                viewHolder.contactDetails.setText(ad.getLayouts().getFluid().getDetails().get(0));
            } else {
                viewHolder.contactDetails.setVisibility(View.GONE);
            }

            viewHolder.photoContainer.setVisibility(View.GONE);
            // Overrides the strip background set by the style branch above.
            viewHolder.dataBreaker.setBackgroundResource(R.color.primary_background);
            viewHolder.categoryName.setText(ad.getCategory().getName());
            // Root categories use their own type's search icon; any other uses its parent's. The
            // ad's category id must be known to CategoryManager.
            Category category = CategoryManager.INSTANCE.getCategory(ad.getCategory().getId());
            int iconId = category.isRoot() ?
                    category.getType().getSearchIconResourceId() :
                    category.getParent().getType().getSearchIconResourceId();
            viewHolder.categoryName.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed when the row is bound; subtracting the header rows gives the
                // index without them.
                positionListener.onPosition(position - getHeaderCount());
            }
        });
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(View view) {
        return new FluidViewHolder(view);
    }

    /**
     * Looks up the card's child views once per inflated layout so every rebind can reuse them.
     */
    private class FluidViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photo;
        private final TextView price;
        private final TextView time;
        private final ImageView featuredBadge;
        private final View topAdView;
        private final TextView title;
        private final TextView location;
        private final FrameLayout photoContainer;
        private final ImageView memberIcon;
        private final TextView contactDetails;
        private final View dataBreaker;
        private final TextView categoryName;
        private final ImageView buyNowBadge;

        public FluidViewHolder(View layout) {
            super(layout);
            photoContainer = (FrameLayout) layout.findViewById(R.id.ad_item_fluid_photo_buy_now_container);
            photo = (ImageView) layout.findViewById(R.id.ad_item_fluid_photo);
            buyNowBadge = (ImageView) layout.findViewById(R.id.ad_item_fluid_buy_now);
            dataBreaker = layout.findViewById(R.id.ad_item_fluid_data_breaker);
            title = (TextView) layout.findViewById(R.id.ad_item_fluid_title);
            price = (TextView) layout.findViewById(R.id.ad_item_fluid_price);
            memberIcon = (ImageView) layout.findViewById(R.id.ad_item_fluid_member);
            time = (TextView) layout.findViewById(R.id.ad_item_large_time);
            topAdView = layout.findViewById(R.id.ad_item_large_top_ad);
            featuredBadge = (ImageView) layout.findViewById(R.id.ad_item_large_featured_ad);
            categoryName = (TextView) layout.findViewById(R.id.ad_item_fluid_category_name);
            contactDetails = (TextView) layout.findViewById(R.id.ad_item_fluid_contact_details);
            location = (TextView) layout.findViewById(R.id.ad_item_fluid_location);
        }

    }
}
