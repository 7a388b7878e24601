/*
 * Lists ads of one SimpleAd.Status on the base adapter's paging, with no header or spacer. The
 * status fixed at construction decides the endpoint used by fetch, whether rows get confirm/edit
 * and delete buttons or are shown dimmed and read-only, which title the empty row shows and
 * whether the panel footer appears. initView builds an AdViewHolder for each inflated ad row and
 * wires its buttons to the OnAdActionListener; bindView stores the row position in the buttons'
 * tags and fills the expiry and rejection texts. parsePagination appends each page and reports the
 * response's total to the OnTotalCountListener.
 */
package se.bratato.ads.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import java.util.concurrent.TimeUnit;

import se.bratato.api.ApiWrapper;
import se.bratato.api.models.response.GetAds;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.date.ExtendedCalendar;
import se.bratato.date.RelativeTimeFormatter;
import se.bratato.resources.StringResources;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.AdItemView;

/**
 * Adapter for displaying user ads in a list.
 */
public class UserAdsAdapter extends AdListAdapter<GetAds> {

    /**
     * Fixed for the adapter's lifetime; initView and bindView branch on it.
     */
    private final SimpleAd.Status status;
    private OnAdActionListener adActionListener;
    private OnTotalCountListener totalCountListener;

    /**
     * Callback interface for reporting ad actions.
     */
    public interface OnAdActionListener {

        /**
         * Called when the ad is confirming or editing.
         *
         * @param ad The ad to confirm or edit.
         */
        void onAdConfirmEdit(SimpleAd ad);

        /**
         * Called when the ad is deleted.
         *
         * @param ad The ad to delete.
         */
        void onAdDelete(SimpleAd ad);
    }

    /**
     * Callback interface for reporting total number of ads.
     */
    public interface OnTotalCountListener {

        /**
         * Called when the total count has changed.
         *
         * @param count The total amount of ads.
         */
        void onTotalCountChanged(int count);
    }

    /**
     * Kept in the row's tag by initView so bindView can reach the child views without looking them
     * up again.
     */
    private static class AdViewHolder {

        final AdItemView adView;
        final View confirmEditButton;
        final View deleteButton;
        final TextView daysLeftView;
        final TextView rejectionView;

        private AdViewHolder(AdItemView adView, View confirmEditButton, View deleteButton,
                             TextView daysLeftView, TextView rejectionView) {
            this.adView = adView;
            this.confirmEditButton = confirmEditButton;
            this.deleteButton = deleteButton;
            this.daysLeftView = daysLeftView;
            this.rejectionView = rejectionView;
        }
    }

    public UserAdsAdapter(final Context context, final SimpleAd.Status status) {
        super(context);
        this.status = status;
    }

    public void setAdActionListener(final OnAdActionListener l) {

        adActionListener = l;
    }

    public void setTotalCountListener(final OnTotalCountListener l) {

        totalCountListener = l;
    }

    @Override
    protected int getLayoutResId(final ItemType type) {

        final int resId;
        switch (type) {
            case EMPTY_LOADING: resId = R.layout.ad_list_item_empty_loading; break;
            case ITEM: resId = R.layout.account_ads_subset_list_item; break;
            case FOOTER_PANEL: resId = R.layout.fragment_user_ads_footer; break;
            case FOOTER_MORE: resId = R.layout.ad_list_item_load_more; break;
            case FOOTER_LOADING: resId = R.layout.ad_list_item_loading; break;
            case FOOTER_ERROR: resId = R.layout.ad_list_item_error; break;
            case NO_MATCH: resId = R.layout.account_ads_subset_list_no_match; break;
            case NO_INTERNET_CONNECTION: resId = R.layout.search_results_no_internet; break;
            // HEADER, SPACER and FOOTER_DONE are not listed and get -1; this adapter's counts for
            // those rows are zero.
            default: resId = -1; break;
        }
        return resId;
    }

    @Override
    protected void initView(final View v, final ItemType type) {

        switch (type) {
            case ITEM:
                final AdViewHolder holder = new AdViewHolder((AdItemView) v.findViewById(R.id.subset_aditemview),
                        v.findViewById(R.id.subset_confirm_edit), v.findViewById(R.id.subset_delete),
                        (TextView) v.findViewById(R.id.subset_days_left),
                        (TextView) v.findViewById(R.id.subset_rejection_reasons));
                v.setTag(holder);
                // Pending rows are read-only: buttons, dividers, expiry and rejection texts are
                // hidden, padding is removed and the row is drawn at half opacity.
                if (status == SimpleAd.Status.PENDING || status == SimpleAd.Status.PENDING_PAYMENT) {
                    ViewUtils.setVisibility(View.GONE, new View[]{v.findViewById(R.id.subset_buttons_layout),
                                   v.findViewById(R.id.subset_divider), holder.daysLeftView,
                                   holder.rejectionView, v.findViewById(R.id.subset_divider_2)});
                    v.setPadding(0, 0, 0, 0);
                    v.setAlpha(0.5f);
                } else {
                    // Unconfirmed ads never show rejection text and the shared button reads as
                    // confirm; REJECTED ads may show rejection text, set in bindView.
                    if (status == SimpleAd.Status.UNCONFIRMED) {
                        holder.rejectionView.setVisibility(View.GONE);
                        ((TextView) holder.confirmEditButton).setText(R.string.my_ads_button_confirm);
                    }
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            if (adActionListener != null) {
                                // The position comes from the button's tag, set in bindView,
                                // because this listener is created once while the row is recycled
                                // for other positions.
                                adActionListener.onAdDelete(getAd((Integer) v.getTag()));
                            }
                        }
                    });
                    holder.confirmEditButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            if (adActionListener != null) {
                                adActionListener.onAdConfirmEdit(getAd((Integer) v.getTag()));
                            }
                        }
                    });
                }
                break;
            case FOOTER_MORE:
                v.findViewById(R.id.serp_load_more).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        load(LoadAction.PAGE);
                    }
                });
                break;
            case FOOTER_ERROR:
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        load(LoadAction.RETRY);
                    }
                });
                break;
            case NO_MATCH:
                // Statuses not listed keep the layout's default title.
                switch (status) {
                    case PENDING:
                        ((TextView) v.findViewById(R.id.subset_ads_no_match_title)).setText(R.string.account_subset_ads_empty_pending_title);
                        break;
                    case PENDING_PAYMENT:
                        ((TextView) v.findViewById(R.id.subset_ads_no_match_title)).setText(R.string.account_subset_ads_empty_pending_payment_title);
                        break;
                    case UNCONFIRMED:
                        ((TextView) v.findViewById(R.id.subset_ads_no_match_title)).setText(R.string.account_subset_ads_empty_unconfirmed_title);
                        break;
                    case REJECTED:
                        ((TextView) v.findViewById(R.id.subset_ads_no_match_title)).setText(R.string.account_subset_ads_empty_rejected_title);
                        break;
                }
                break;
            case NO_INTERNET_CONNECTION:
                v.findViewById(R.id.no_internet_button_retry).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        load(LoadAction.NEW);
                    }
                });
                break;
        }
    }

    @Override
    protected void bindView(final View v, final ItemType type, final int position) {

        switch (type) {
            case ITEM:
                final AdViewHolder holder = (AdViewHolder) v.getTag();
                final SimpleAd ad = getAd(position);
                // Position tags are set only for statuses whose buttons were wired in initView.
                if (status != SimpleAd.Status.PENDING && status != SimpleAd.Status.PENDING_PAYMENT) {
                    holder.confirmEditButton.setTag(position);
                    holder.deleteButton.setTag(position);
                    final int R_string_timeText;
                    // REJECTED uses the rejection-time phrase; every other status reaching this
                    // branch uses the unconfirmed-time phrase.
                    if (status == SimpleAd.Status.REJECTED) {
                        R_string_timeText = R.string.account_subset_ads_rejection_time;
                        // The rejection text is shown only with at least one reason or a non-empty
                        // note, and is hidden otherwise so a recycled row drops the previous ad's
                        // text.
                        if (ad.getRejection() != null && (!ad.getRejection().getReasons().isEmpty()
                                || org.apache.commons.lang3.StringUtils.isNotEmpty(ad.getRejection().getNote()))) {
                            holder.rejectionView.setVisibility(View.VISIBLE);
                            holder.rejectionView.setText(buildRejectionText(ad.getRejection()));
                        } else {
                            holder.rejectionView.setVisibility(View.GONE);
                        }
                    } else {
                        R_string_timeText = R.string.account_subset_ads_unconfirmed_time;
                    }
                    // Without an expiry timestamp the days-left text is hidden.
                    if (ad.getExpires() == null) {
                        holder.daysLeftView.setVisibility(View.GONE);
                    } else {
                        holder.daysLeftView.setVisibility(View.VISIBLE);
                        final ExtendedCalendar expires = ExtendedCalendar.parseTimestamp(ad.getExpires());
                        // The chosen phrase's "unit" placeholder takes the expiry as formatted by
                        // RelativeTimeFormatter.
                        holder.daysLeftView.setText(StringResources.formatPhrase(R_string_timeText,
                            new String[]{"unit", RelativeTimeFormatter.formatElapsed(expires, TimeUnit.HOURS)}));
                    }
                }
                // Pending rows reach this too, so every row binds its ad.
                holder.adView.bindAd(ad, false, false, true, false);
                break;
            case NO_INTERNET_CONNECTION:
                v.findViewById(R.id.no_internet_button_retry).setEnabled(!isRefreshing());
                break;
        }
    }

    @Override
    protected Pagination parsePagination(final GetAds response) {

        // The base adapter checks for emptiness right after this call, so the ads must be added
        // here.
        addAds(response.getSimpleAds());
        if (totalCountListener != null) {
            // Called for every page with the total from that response's pagination.
            totalCountListener.onTotalCountChanged(response.getPagination().getTotal());
        }
        return response.getPagination();
    }

    @Override
    protected rx.Observable<GetAds> fetch(final String nextPageUrl) {

        // A null URL fetches the first page for this adapter's status.
        return nextPageUrl == null
            ? ApiWrapper.getAds(status)
            : ApiWrapper.getAds(nextPageUrl);
    }

    @Override
    protected int getHeaderCount() {

        // No header row, even when ads are present.
        return 0;
    }

    @Override
    protected int getPanelCount() {
        // The panel footer shows only for pending statuses, and then even when there are no ads.
        return status == SimpleAd.Status.PENDING || status == SimpleAd.Status.PENDING_PAYMENT ? 1 : 0;
    }

    @Override
    protected int getSpacerCount() {

        return 0;
    }

    /**
     * Builds the label followed by the reasons or the note, with only the label in bold. Example:
     * label L with reasons A and B gives "L A, B".
     */
    private CharSequence buildRejectionText(final SimpleAd.Rejection rejection) {

        final String label = StringResources.getString(R.string.account_subset_ads_rejection_reason_label);
        final SpannableStringBuilder text = new SpannableStringBuilder(label);
        // Reasons are listed when there is at least one or the note is empty; only with no reasons
        // and a non-empty note does the note follow the label.
        if (!rejection.getReasons().isEmpty() || !org.apache.commons.lang3.StringUtils.isNotEmpty(rejection.getNote())) {
            for (int i = 0; i < rejection.getReasons().size(); i++) {
                if (i != 0) {
                    text.append(',');
                }
                text.append(" ");
                final SimpleAd.Rejection.Reason reason = rejection.getReasons().get(i);
                // An OUTSIDE_MARKET reason has its "country" placeholder filled with the market
                // country string; other reasons use their title text unchanged.
                text.append(reason == SimpleAd.Rejection.Reason.OUTSIDE_MARKET
                    ? StringResources.formatPhrase(reason.getTitleResourceId(),
                        new String[]{"country", StringResources.getString(R.string.market_country)})
                    : StringResources.getString(reason.getTitleResourceId()));
            }
        } else {
            text.append(" ");
            text.append(rejection.getNote());
        }
        // Bolds only the label, which fills the first label.length() characters.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
