/*
 * Binds ad search results into full-width cards with a 16:9 photo area and places banner rows in
 * each batch. The constructor fixes the photo size from the shorter screen side. populateBanners
 * chooses banner positions from the batch size alone and keeps no counters, so onClear has nothing
 * to reset. bindItem fills a recycled LargeViewHolder with text, a style chosen from the ad's
 * promotions, a details line built by buildDetailsText, and either the first photo or a
 * placeholder icon. Row clicks report the index without headers to the PositionListener.
 */
package se.bratato.adlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.efritin.R;

import java.util.List;

import se.bratato.ads.list.PagedAdapter;
import se.bratato.ads.list.SerpAdapter;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.Banners;
import se.bratato.api.models.response.Layouts;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.date.ExtendedCalendar;
import se.bratato.date.RelativeTimeFormatter;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.ui.UiUtils;
import se.bratato.ui.ViewUtils;

public class LargeAdAdapter extends SerpAdapter {

    private final SerpAdapter.PositionListener positionListener;
    /**
     * Joins details in the metadata line; its length is used to colour, enlarge and finally cut
     * the last copy.
     */
    private final String separator = " | ";
    /**
     * Shorter screen side less one gap_16 dimension, so the size holds in both orientations; the
     * height is 9/16 of it, e.g. 1040 gives 585 by integer division.
     */
    private final int imageWidth;
    private final int imageHeight;

    public LargeAdAdapter(Context context, Query query, SerpAdapter.PositionListener listener) {
        super(context, query);
        this.positionListener = listener;
        this.imageWidth = Math.min(this.context.getResources().getDisplayMetrics().widthPixels, this.context.getResources().getDisplayMetrics().heightPixels) -
                (int)(this.context.getResources().getDimension(R.dimen.gap_16));
        this.imageHeight = imageWidth*9/16;
    }

    @Override
    protected void onClear() {
        // empty intentionally
    }

    @Override
    protected void populateBanners(Banners banners, List<Object> combinedItems) {
        int itemCount = combinedItems.size();
        // Banners by batch size: under 7 items none; 7 to 15 one at the end; 16 to 24 one after
        // the seventh item and one at the end; more than 24 also one after the fifteenth.
        if (itemCount < 7) {
            return;
        } else if (itemCount <= 15) {
            combinedItems.add(banners);
        } else if (itemCount <= 24) {
            combinedItems.add(7, banners);
            combinedItems.add(banners);
        } else {
            combinedItems.add(7, banners);
            // Index 16 already counts the banner at 7, so this banner follows fifteen items; e.g.
            // 30 items become 33 rows with banners after items 7, 15 and 30.
            combinedItems.add(16, banners);
            combinedItems.add(banners);
        }
    }

    @Override
    protected int getItemLayout(PagedAdapter.PagedRowType rowType) {
        int helperRes;
        switch (rowType) {
            case EMPTY_LOADING:
                helperRes = R.layout.ad_list_item_progress_loading;
                break;
            case ITEM:
                helperRes = R.layout.ad_item_large_image_view;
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

        holder.itemView.setBackgroundResource(R.drawable.background_panel);
        // The header layout must contain search_result_view; it gets gap_8 padding on every side
        // but the right.
        holder.itemView.findViewById(R.id.search_result_view).setPadding(getDimenPixels(R.dimen.gap_8),
                getDimenPixels(R.dimen.gap_8), 0, getDimenPixels(R.dimen.gap_8));
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder holder, final int position) {
        LargeViewHolder viewHolder = (LargeViewHolder) holder;
        SimpleAd ad = (SimpleAd) getItem(position);

        boolean isTopAd = ad.isInTopAdList();
        boolean isFeatured = !isTopAd;

        viewHolder.title.setText(ad.getTitle());
        // Passing 0 clears a member icon left by a previous ad in a recycled row.
        viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, ad.isByPayingMember() ? R.drawable.icon_member_small : 0, 0);

        // Metadata and location colours swap when the top-ad style applies.
        viewHolder.metadata.setTextColor(android.support.v4.content.ContextCompat.getColor(context, ad.getPromotions().isTopAd() && isTopAd ? R.color.ups_brown : R.color.primary_grey));
        viewHolder.location.setTextColor(android.support.v4.content.ContextCompat.getColor(context, ad.getPromotions().isTopAd() && isTopAd ? R.color.primary_grey : R.color.olive_soap));
        viewHolder.location.setText(ad.getArea().getName());

        boolean showTopAdStyle = ad.getPromotions().isTopAd() && isTopAd;
        boolean showFeaturedAdStyle = ad.getPromotions().isBumpUp() && isFeatured;

        // Price and details both come from the ad's single-column layout.
        Layouts.Layout layout = ad.getLayouts().getSingleColumn();

        if (org.apache.commons.lang3.StringUtils.isEmpty(layout.getInfo())) {
            viewHolder.price.setVisibility(View.GONE);
        } else {
            viewHolder.price.setVisibility(View.VISIBLE);
            viewHolder.price.setText(UiUtils.boldNumbers(layout.getInfo()));
        }

        // details must not be null, since buildDetailsText iterates over it.
        viewHolder.metadata.setText(buildDetailsText(layout.getDetails(), !showFeaturedAdStyle && showTopAdStyle));

        CardView cardView = (CardView) holder.itemView;
        if (showFeaturedAdStyle && showTopAdStyle) {
            viewHolder.topAdView.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.featuredBadge, viewHolder.time);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context,R.color.pure_white));
        } else if (showTopAdStyle) {
            // Each style branch sets the top-ad view, the featured badge, the time and the card
            // colour, so a recycled card does not keep the previous style.
            viewHolder.topAdView.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.featuredBadge, viewHolder.time);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context,R.color.top_ad_bg));
        } else if (showFeaturedAdStyle) {
            viewHolder.featuredBadge.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.topAdView, viewHolder.time);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context,R.color.pure_white));
        } else {
            // Plain cards show the relative posting time, or blank text when there is no date.
            viewHolder.time.setText(ad.getDate() != null ? RelativeTimeFormatter.formatAgo(ExtendedCalendar.parseTimestamp(ad.getDate())) : "");
            viewHolder.time.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(View.GONE, viewHolder.topAdView, viewHolder.featuredBadge);
            cardView.setCardBackgroundColor(android.support.v4.content.ContextCompat.getColor(context,R.color.pure_white));
        }

        // The photo area has the same height with or without a photo, so every row keeps the same
        // height.
        viewHolder.photoPriceContainer.getLayoutParams().height = imageHeight;

        if (ad.hasImages()) {
            // The photo takes the full computed size and Glide scales the LIST_LARGE_IMAGE version
            // to fit inside it.
            viewHolder.photo.getLayoutParams().width = imageWidth;
            viewHolder.photo.getLayoutParams().height = imageHeight;
            ImageUrlBuilder imageUrlBuilder = ImageUrlBuilder.of(ad.getImages().getBaseUri(), ad.getImages().getFirstId());
            Glide
                    .with(context)
                            // Load serp image
                    .load(imageUrlBuilder.build(ImageUsage.LIST_LARGE_IMAGE))
                            // Resize
                    .override(imageWidth, imageHeight)
                    .fitCenter()
                    .into(viewHolder.photo);
        } else {
            // Use no-image resource
            Drawable noImage = android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.icon_no_image_large_item_serp);
            // The placeholder is drawn at its intrinsic size inside the fixed-height area instead
            // of being stretched.
            viewHolder.photo.getLayoutParams().width = noImage.getIntrinsicWidth();
            viewHolder.photo.getLayoutParams().height = noImage.getIntrinsicHeight();

            Glide
                    .with(context)
                    .load(R.drawable.icon_no_image_large_item_serp)
                    .override(noImage.getIntrinsicWidth(), noImage.getIntrinsicHeight())
                    .into(viewHolder.photo);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed at bind time; subtracting the header rows gives the index
                // without them.
                positionListener.onPosition(position - getHeaderCount());
            }
        });
    }

    /**
     * Joins details with the separator into one styled string: each detail in one of two colours
     * chosen by isTopAd, each separator in its own colour at 1.16 times the size. E.g. [A, BB]
     * builds "A | BB | " (length 9), then the last three characters are cut, leaving "A | BB". An
     * empty list gives an empty string.
     */
    private SpannableStringBuilder buildDetailsText(List<String> details, boolean isTopAd) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        for (String detail : details) {
            // Span offsets are taken before appending: the detail covers its own length from here,
            // the separator the next three characters.
            int previousSeparatorEnd = sb.length();
            int previousTagEnd = previousSeparatorEnd + detail.length();

            sb.append(detail);
            sb.setSpan(
                    new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, isTopAd ? R.color.ups_brown : R.color.primary_grey)),
                    previousSeparatorEnd,
                    previousTagEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.append(separator);
            sb.setSpan(
                    new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, isTopAd ? R.color.golden_shower : R.color.primary_background)),
                    previousTagEnd,
                    previousTagEnd + separator.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sb.setSpan(
                    new RelativeSizeSpan(1.16f),
                    previousTagEnd,
                    previousTagEnd + separator.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Drop the trailing separator
        if (sb.length() > separator.length()) {
            sb.delete(sb.length() - separator.length(), sb.length());
        }

        return sb;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(View view) {
        return new LargeViewHolder(view);
    }

    /**
     * Caches the card's child views once per inflated layout.
     */
    private class LargeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photo;
        private final TextView price;
        private final TextView time;
        private final TextView title;
        private final TextView metadata;
        private final TextView location;
        private final View topAdView;
        private final ImageView featuredBadge;
        private final View photoPriceContainer;

        public LargeViewHolder(View layout) {
            super(layout);
            photo = (ImageView) layout.findViewById(R.id.ad_item_large_photo);
            price = (TextView) layout.findViewById(R.id.ad_item_large_price);
            time = (TextView) layout.findViewById(R.id.ad_item_large_time);
            title = (TextView) layout.findViewById(R.id.ad_item_large_title);
            metadata = (TextView) layout.findViewById(R.id.ad_item_large_metadata);
            location = (TextView) layout.findViewById(R.id.ad_item_large_location);
            topAdView = layout.findViewById(R.id.ad_item_large_top_ad);
            featuredBadge = (ImageView) layout.findViewById(R.id.ad_item_large_featured_ad);

            photoPriceContainer = layout.findViewById(R.id.ad_item_large_photo_price_container);
        }

    }
}
