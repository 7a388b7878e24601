/*
 * Pages a list of ads through an Rx request for a ListView and lays out, around the ads, rows that
 * reflect the request state: a full loading row, a header, a panel, load-more or loading footers,
 * error and empty rows and a trailing spacer. load starts a request built by the subclass's fetch,
 * and the success callback hands the result to parsePagination, where subclasses append the new
 * ads; the error handler records which failure row to show. Every state change goes through
 * setLoadState, which fires the status listener and redraws, and getItemType then maps each
 * position onto the row sequence using count methods that subclasses may override. Subclasses
 * supply layouts and row contents through getLayoutResId, initView and bindView.
 */
package se.bratato.ads.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SimpleAd;

/**
 * An adapter for use with ListViews. The adapter provides different view types for ads depending on requesting state,
 * i.e. initial loading, next page loading, load error and more.
 *
 * @param <T> Request result.
 */
public abstract class AdListAdapter<T> extends BaseAdapter {

    /**
     * Ordinals double as ListView view type ids, so getViewTypeCount reports the number of
     * constants.
     */
    protected static enum ItemType {

        EMPTY_LOADING, HEADER, ITEM, FOOTER_PANEL, FOOTER_MORE, FOOTER_LOADING, FOOTER_DONE, FOOTER_ERROR, SPACER,
        NO_MATCH, NO_INTERNET_CONNECTION;

        private int getIndex() {

            return ordinal();
        }
    }

    /**
     * Callback interface for notifying when the adapter status changed.
     */
    public interface OnStatusChangeListener {

        /**
         * Fired when the status changes.
         *
         * @param state Loading state.
         */
        void onStatusChanged(final LoadState state);
    }

    private final List<SimpleAd> ads;
    protected final Context context;
    private OnStatusChangeListener statusListener;
    private rx.Observable<T> request;
    /**
     * Last successful result; null before the first result and again after reset, which makes
     * hasNextPage false.
     */
    private T response;
    private Pagination pagination;
    /**
     * Starts as DONE so the first load call is accepted.
     */
    private LoadState loadState = LoadState.DONE;
    private boolean emptyAllowed;
    /**
     * Which failure or empty row to show: NO_MATCH and NO_INTERNET_CONNECTION count as state
     * footers, FOOTER_ERROR as the error footer, null when none.
     */
    private ItemType footerType;
    private int removedCount;
    /**
     * Kept from the latest fetched request, so a RETRY of a refresh still clears the old ads when
     * its result arrives.
     */
    private boolean refreshRequest;

    public AdListAdapter(final Context context) {

        this.context = context;
        ads = new ArrayList<SimpleAd>();
    }

    public final void setStatusListener(final OnStatusChangeListener statusListener) {

        this.statusListener = statusListener;
    }

    /**
     * Drops the result, the failure row and all ads, then redraws; pagination keeps its value, but
     * hasNextPage ignores it while response is null.
     */
    private void reset() {

        response = null;
        footerType = null;
        ads.clear();
        notifyDataSetChanged();
    }

    public final void load(final LoadAction action) {

        // Calls made while a request is running are ignored, so a second tap on load more starts
        // nothing.
        if (!loadState.isInProgress()) {
            if (action == LoadAction.NEW) {
                reset();
            }
            // NEW has already cleared the ads, so it lands in FIRST_LOADING; REFRESH keeps the old
            // ads on screen until the result arrives.
            if (action == LoadAction.REFRESH) {
                setLoadState(LoadState.REFRESHING);
            } else if (ads.isEmpty()) {
                setLoadState(LoadState.FIRST_LOADING);
            } else {
                setLoadState(LoadState.LOADING);
            }
            // RETRY does not call fetch; it subscribes again to the request kept from the previous
            // call, so an earlier load must have set it.
            if (action == LoadAction.RETRY) {
                footerType = null;
                request.retry();
            } else {
                // Only PAGE with a next page passes a URL; every other action, including PAGE on
                // the last page, fetches the first page with null.
                request = fetch(action == LoadAction.PAGE && hasNextPage() ? pagination.getNextPageUrl() : null);
                refreshRequest = action == LoadAction.REFRESH;
            }
            request.subscribe(new rx.functions.Action1<T>() {

                @Override
                public void call(final T result) {
                    // A refresh clears the old ads only now, before parsePagination appends the
                    // new ones, so both sets are never shown together.
                    if (refreshRequest) {
                        reset();
                    }
                    response = result;
                    footerType = null;
                    removedCount = 0;
                    // parsePagination is where subclasses add the result's ads, so the emptiness
                    // check below sees the new page.
                    pagination = parsePagination(result);
                    // Unless empty lists are allowed, an empty result shows the NO_MATCH row and
                    // ends in FAILED rather than DONE.
                    if (ads.isEmpty() && !emptyAllowed) {
                        footerType = ItemType.NO_MATCH;
                        setLoadState(LoadState.FAILED);
                    } else {
                        setLoadState(LoadState.DONE);
                    }
                }
            }, new ErrorHandler() {
                
                @Override
                protected void onCode(final int code) {
                    // A code of 0 while no ads are shown selects the no-connection row; any other
                    // failure keeps the ads, adds the error footer and passes the code on to
                    // ErrorHandler.
                    if (ads.isEmpty() && code == 0) {
                        footerType = ItemType.NO_INTERNET_CONNECTION;
                        setLoadState(LoadState.FAILED);
                    } else {
                        footerType = ItemType.FOOTER_ERROR;
                        setLoadState(LoadState.FAILED);
                        super.onCode(code);
                    }
                }
            });
        }
    }

    /**
     * The listener hears only real changes, but the list is redrawn on every call, since
     * footerType or the ads may have changed while the state did not.
     */
    private void setLoadState(final LoadState state) {

        final LoadState oldState = loadState;
        loadState = state;
        if (statusListener != null && oldState != state) {
            statusListener.onStatusChanged(state);
        }
        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(final int position) {

        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(final int position) {

        return getAd(position);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {

        final View v;
        final ItemType type = getItemType(position);
        // initView runs only for freshly inflated views; recycled views skip it, so anything that
        // depends on the position must be set in bindView.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(getLayoutResId(type), parent, false);
            initView(v, type);
        } else {
            v = convertView;
        }
        bindView(v, type, position);
        return v;
    }

    @Override
    public final boolean isEnabled(final int position) {

        // Only ad rows can be clicked or selected, which is why areAllItemsEnabled returns false.
        return getItemType(position) == ItemType.ITEM;
    }

    @Override
    public final boolean areAllItemsEnabled() {

        return false;
    }

    @Override
    public final int getItemViewType(final int position) {

        return getItemType(position).getIndex();
    }

    @Override
    public final int getViewTypeCount() {

        return ItemType.values().length;
    }

    private ItemType getItemType(final int position) {

        // While the first page loads, the list holds just this one row, matching getCount.
        if (loadState == LoadState.FIRST_LOADING) {
            return ItemType.EMPTY_LOADING;
        }
        final int headerCount = getHeaderCount();
        final int adCount = getAdCount();
        final int panelCount = getPanelCount();
        final int stateFooterCount = getStateFooterCount();
        final int loadingFooterCount = getLoadingFooterCount();
        final int errorFooterCount = getErrorFooterCount();
        final int doneFooterCount = getDoneFooterCount();
        // Rows run in order: header, ads, panel, state footer, loading slot, done footer, error
        // footer, spacer. The loading slot is FOOTER_LOADING while LOADING and FOOTER_MORE when
        // DONE with a next page. Example for FavoritesAdapter with three ads, DONE and a next
        // page: header at 0, ads at 1 to 3, panel at 4, load more at 5, for a count of 6.
        return position < headerCount
            ? ItemType.HEADER
            : position < headerCount + adCount
            ? ItemType.ITEM
            : position < headerCount + adCount + panelCount
            ? ItemType.FOOTER_PANEL
            : position < headerCount + adCount + panelCount + stateFooterCount
            ? footerType
            : position < headerCount + adCount + panelCount + stateFooterCount + loadingFooterCount
            && loadState.isInProgress() && loadState != LoadState.REFRESHING
            ? ItemType.FOOTER_LOADING
            : position < headerCount + adCount + panelCount + stateFooterCount + loadingFooterCount
            && hasNextPage() && loadState != LoadState.REFRESHING
            ? ItemType.FOOTER_MORE
            : position < headerCount + adCount + panelCount + stateFooterCount + loadingFooterCount
            + doneFooterCount
            ? ItemType.FOOTER_DONE
            : position < headerCount + adCount + panelCount + stateFooterCount + loadingFooterCount
            + doneFooterCount + errorFooterCount
            ? footerType
            : ItemType.SPACER;
    }

    public final boolean hasNextPage() {

        // response is checked first because pagination is only set together with it.
        return response != null && pagination.getNextPageUrl() != null;
    }

    public final boolean isLoading() {

        return loadState.isInProgress();
    }

    public final boolean isRefreshing() {

        return loadState == LoadState.REFRESHING;
    }

    public final boolean hasFailed() {

        return loadState.isFailed();
    }

    public final void removeAd(final String id) {

        // Linear search by id; the first match becomes an adapter position by adding the header
        // count, which removeAt subtracts again.
        int position = -1;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getId().equals(id)) {
                position = getHeaderCount() + i;
                break;
            }
        }
        if (position >= 0) {
            removeAt(position);
        }
    }

    private void removeAt(final int position) {

        final int headerCount = getHeaderCount();
        // Positions outside the ad rows are ignored.
        if (position >= headerCount && position < headerCount + getAdCount()) {
            removedCount++;
            ads.remove(position - headerCount);
            // Removing the last ad, when empty lists are not allowed, switches to the NO_MATCH
            // row.
            if (ads.isEmpty() && !emptyAllowed) {
                footerType = ItemType.NO_MATCH;
                setLoadState(LoadState.FAILED);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public final List<SimpleAd> getAds() {

        // Returns the live list, so changes made through it are not followed by
        // notifyDataSetChanged.
        return ads;
    }

    @Override
    public final int getCount() {

        // Must agree with getItemType: one row during FIRST_LOADING, otherwise the sum of every
        // section's count.
        return loadState == LoadState.FIRST_LOADING ? 1
            : getHeaderCount() + getAdCount() + getPanelCount() + getStateFooterCount() + getLoadingFooterCount()
                + getErrorFooterCount() + getDoneFooterCount() + getSpacerCount();
    }

    public final SimpleAd getAd(final int position) {

        final int headerCount = getHeaderCount();
        final int adCount = getAdCount();
        // Returns null for every row that is not an ad.
        return position < headerCount || position >= headerCount + adCount
            ? null
            : ads.get(position - headerCount);
    }

    /**
     * Neither add method redraws; in the shown subclasses addAds runs inside parsePagination, and
     * the setLoadState call that follows redraws.
     */
    protected final void addAd(final SimpleAd ad) {

        ads.add(ad);
    }

    protected final void addAds(final List<SimpleAd> list) {

        ads.addAll(list);
    }

    protected final void setEmptyAllowed(final boolean emptyAllowed) {

        this.emptyAllowed = emptyAllowed;
    }

    protected abstract int getLayoutResId(final ItemType type);

    protected abstract rx.Observable<T> fetch(final String nextPageUrl);

    protected abstract Pagination parsePagination(final T response);

    protected abstract void initView(final View v, final ItemType type);

    protected abstract void bindView(final View v, final ItemType type, final int position);

    protected int getHeaderCount() {

        // A header row appears only while there is at least one ad.
        return getAdCount() > 0 ? 1 : 0;
    }

    protected final int getAdCount() {

        return ads.size();
    }

    protected int getPanelCount() {

        return ads.isEmpty() ? 0 : 1;
    }

    private int getStateFooterCount() {

        // Counts NO_MATCH and NO_INTERNET_CONNECTION; FOOTER_ERROR is counted by
        // getErrorFooterCount instead.
        return footerType != null && footerType != ItemType.FOOTER_ERROR ? 1 : 0;
    }

    private int getErrorFooterCount() {

        // The error footer is hidden during a refresh.
        return footerType == ItemType.FOOTER_ERROR && loadState != LoadState.REFRESHING ? 1 : 0;
    }

    private int getLoadingFooterCount() {

        // One slot while LOADING or when DONE with a next page, none otherwise.
        return loadState != LoadState.LOADING && (loadState != LoadState.DONE || !hasNextPage()) ? 0 : 1;
    }

    protected int getDoneFooterCount() {

        return 0;
    }

    protected int getSpacerCount() {

        // One trailing spacer by default; subclasses may return zero.
        return 1;
    }
}
