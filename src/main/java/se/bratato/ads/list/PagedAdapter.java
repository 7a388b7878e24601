/*
 * Drives a paged RecyclerView list. load starts or continues a request, its success handler
 * replaces or extends the rows through the subclass hooks, and setState records the new LoadState,
 * tells the listener and schedules a full redraw. Rows are computed, not stored: item count and
 * view type come from the header, data, panel, error, loading, done, retry and spacer counts,
 * which depend on state, failure and pagination. Only one request runs at a time, because load
 * returns early while one is in progress.
 */
package se.bratato.ads.list;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import async.Request;
import async.callback.ResultCallback;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.Pagination;
import se.bratato.api.models.response.SimpleAd;

public abstract class PagedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private StateListener listener;

    /**
     * The last request created; RETRY re-executes it rather than building a new one.
     */
    private Request<T> request;
    /**
     * Last successful response; null until one arrives and after reset, which makes hasNextPage
     * false and getRemainingCount zero.
     */
    private T data;
    private LoadState state = LoadState.DONE;
    private Pagination pagination;
    private List<Object> items = new ArrayList<>();
    /**
     * Which failure row to show, or null. NO_MATCH and NO_INTERNET_CONNECTION use the error slot
     * after the panel; FOOTER_ERROR uses the retry slot near the end.
     */
    private PagedRowType failure;
    /**
     * Ads removed locally since the last successful page, subtracted from the server total in
     * getRemainingCount.
     */
    private int removedCount;
    /**
     * Carries across the async call whether the current request is a refresh, so old rows are
     * cleared only once new data has arrived.
     */
    private boolean refreshRequest;

    public final void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * Subclass state is cleared first through onClear, then the rows; pagination and removedCount
     * stay until the next response replaces them.
     */
    private void reset() {
        data = null;
        failure = null;

        onClear();

        items.clear();
        notifyDataSetChanged();
    }

    /**
     * REFRESH keeps the current rows on screen under REFRESHING; other actions use FIRST_LOADING
     * when the list is empty and LOADING otherwise.
     */
    public final void load(final LoadAction action) {
        // A call while a request runs is dropped, so taps on load-more or retry during a load do
        // nothing.
        if (state.isInProgress()) {
            return;
        }
        if (action == LoadAction.NEW) {
            reset();
        }

        if (action == LoadAction.REFRESH) {
            setState(LoadState.REFRESHING);
        } else if (items.isEmpty()) {
            setState(LoadState.FIRST_LOADING);
        } else {
            setState(LoadState.LOADING);
        }

        String next;
        // RETRY re-executes the last request, so it needs an earlier load to have created one.
        if (action == LoadAction.RETRY) {
            failure = null;
            this.request.retry();
        } else {
            // Only PAGE with a known next URL continues; NEW, REFRESH and PAGE without a next page
            // all pass null.
            next = action == LoadAction.PAGE && hasNextPage() ? pagination.getNextPageUrl() : null;
            refreshRequest = action == LoadAction.REFRESH;
            this.request = createRequest(next);
        }

        this.request.execute(new ResultCallback<T>() {
            @Override
            public void call(T t) {
                // A refresh drops the old rows only now, so a failed refresh leaves them in place.
                if (refreshRequest) {
                    reset();
                }
                data = t;
                failure = null;
                removedCount = 0;
                // items is checked right after this call, so any rows from this page must be added
                // inside extractPagination, for example through addItems.
                pagination = extractPagination(t);
                // An empty list after a successful response becomes the NO_MATCH failure rather
                // than DONE.
                if (items.isEmpty()) {
                    failure = PagedRowType.NO_MATCH;
                    setState(LoadState.FAILED);
                } else {
                    setState(LoadState.DONE);
                }
            }
        }, new ErrorHandler() {
            @Override
            protected void onCode(int code) {
                // A code of 0 with no rows shows the full no-connection row; any other code, or
                // any failure once rows exist, shows the retry footer and also runs the default
                // handling.
                if (items.isEmpty() && code == 0) {
                    failure = PagedRowType.NO_INTERNET_CONNECTION;
                    setState(LoadState.FAILED);
                } else {
                    failure = PagedRowType.FOOTER_ERROR;
                    setState(LoadState.FAILED);
                    super.onCode(code);
                }
            }
        });
    }

    /**
     * The listener hears only real transitions, but a redraw is always posted, since rows also
     * depend on failure and pagination; the Handler defers notifyDataSetChanged to a later message
     * on the calling thread's Looper instead of running it mid-call.
     */
    private void setState(LoadState state) {
        LoadState oldState = this.state;
        this.state = state;
        if (listener != null && oldState != state) {
            listener.onStateChanged(state);
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Walks the row order with cumulative counts. Example: three ads, state DONE with a next page
     * and no failure gives 7 rows: 0 header, 1 to 3 ads, 4 panel, 5 the loading/more slot, 6
     * spacer. Slot 5 is FOOTER_MORE unless the state counts as in progress.
     */
    @Override
    public int getItemViewType(int position) {
        // A first load shows a single EMPTY_LOADING row, matching the count of 1 in getItemCount.
        if (state == LoadState.FIRST_LOADING) {
            return PagedRowType.EMPTY_LOADING.getIndex();
        }
        // Row order: header, items, panel, error, loading/more, done, retry, spacer
        int headerCount = getHeaderCount();
        int itemCount = getDataCount();
        int panelCount = getPanelCount();
        int errorFooterCount = getErrorFooterCount();
        int loadingFooterCount = getLoadingFooterCount();
        int retryFooterCount = getRetryFooterCount();
        int doneFooterCount = getDoneFooterCount();

        if (position < headerCount) {
            return PagedRowType.HEADER.getIndex();
        } else if (position < headerCount + itemCount) {
            Object item = getItem(position);

            // Non-ad objects in items render as BANNER rows.
            if (item instanceof SimpleAd) {
                return PagedRowType.ITEM.getIndex();
            }
            return PagedRowType.BANNER.getIndex();
        } else if (position < headerCount + itemCount + panelCount) {
            return PagedRowType.FOOTER_PANEL.getIndex();
        } else if (position < headerCount + itemCount + panelCount + errorFooterCount) {
            return failure.getIndex();
        } else if (position <
            headerCount + itemCount + panelCount + errorFooterCount + loadingFooterCount
                && state.isInProgress() && state != LoadState.REFRESHING) {
            return PagedRowType.FOOTER_LOADING.getIndex();
        } else if (position <
            headerCount + itemCount + panelCount + errorFooterCount + loadingFooterCount
                && hasNextPage() && state != LoadState.REFRESHING) {
            return PagedRowType.FOOTER_MORE.getIndex();
        } else if (position <
            headerCount
                + itemCount
                + panelCount
                + errorFooterCount
                + loadingFooterCount
                + doneFooterCount) {
            return PagedRowType.FOOTER_DONE.getIndex();
        } else if (position <
            headerCount
                + itemCount
                + panelCount
                + errorFooterCount
                + loadingFooterCount
                + doneFooterCount
                + retryFooterCount) {
            return failure.getIndex();
        } else {
            return PagedRowType.SPACER.getIndex();
        }
    }

    /**
     * Server total minus local removals, e.g. a total of 10 with 2 removed gives 8; 0 before any
     * data.
     */
    public final int getRemainingCount() {
        return data == null ? 0 : pagination.getTotal() - removedCount;
    }

    public final boolean hasNextPage() {
        return data != null && pagination.getNextPageUrl() != null;
    }

    public final boolean isLoading() {
        return state.isInProgress();
    }

    public final boolean isRefreshing() {
        return state == LoadState.REFRESHING;
    }

    public final boolean isFailed() {
        return state.isFailed();
    }

    /**
     * Linear search for the first SimpleAd with that id, skipping other row objects; an unknown id
     * changes nothing.
     */
    public final void removeAd(String id) {
        int position = -1;
        Object adItem;
        for (int i = 0, l = items.size(); i < l; i++) {
            adItem = items.get(i);

            if (!(adItem instanceof SimpleAd)) {
                continue;
            }
            SimpleAd item = (SimpleAd) adItem;

            if (item.getId().equals(id)) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            removeAt(position);
            ++removedCount;
        }
    }

    /**
     * Removing the last row turns the list into the NO_MATCH failure, whose setState also posts
     * the redraw; otherwise the redraw is requested directly.
     */
    private void removeAt(int position) {
        items.remove(position);
        if (items.isEmpty()) {
            failure = PagedRowType.NO_MATCH;
            setState(LoadState.FAILED);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list itself, so changes made through it are not followed by a redraw.
     */
    public final List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return state == LoadState.FIRST_LOADING
            ? 1
            : getHeaderCount()
            + getDataCount()
            + getPanelCount()
            + getErrorFooterCount()
            + getLoadingFooterCount()
            + getRetryFooterCount()
            + getDoneFooterCount()
            + getSpacerCount();
    }

    /**
     * Maps an adapter position to an items index, shifted by the header count; positions outside
     * the data rows return null. With one header, position 1 maps to index 0.
     */
    public final Object getItem(int position) {
        int headerCount = getHeaderCount();
        int dataCount = getDataCount();
        return position < headerCount || position >= headerCount + dataCount
            ? null
            : items.get(position - headerCount);
    }

    /**
     * Appends without notifying the view.
     */
    protected final void addItems(List<SimpleAd> items) {
        this.items.addAll(items);
    }

    protected int getHeaderCount() {
        return 1;
    }

    protected int getDataCount() {
        return items.size();
    }

    /**
     * The panel row appears only when there are rows.
     */
    protected int getPanelCount() {
        return items.isEmpty() ? 0 : 1;
    }

    private int getErrorFooterCount() {
        return failure == null || failure == PagedRowType.FOOTER_ERROR ? 0 : 1;
    }

    /**
     * Hidden during a refresh, so the old list shows no error footer while it reloads.
     */
    private int getRetryFooterCount() {
        return failure == PagedRowType.FOOTER_ERROR && state != LoadState.REFRESHING ? 1 : 0;
    }

    /**
     * Reads as LOADING, or DONE with a next page, since && binds before ||; REFRESHING and
     * FIRST_LOADING add no footer.
     */
    private int getLoadingFooterCount() {
        return state == LoadState.LOADING || state == LoadState.DONE && hasNextPage() ? 1 : 0;
    }

    protected int getDoneFooterCount() {
        return 0;
    }

    protected int getSpacerCount() {
        return 1;
    }

    /**
     * Called with each successful response before the emptiness check; the returned pagination
     * feeds hasNextPage and getRemainingCount.
     */
    protected abstract Pagination extractPagination(T data);

    /**
     * pageUrl is null except for PAGE loads with a known next page.
     */
    protected abstract Request<T> createRequest(String pageUrl);

    /**
     * Called at the start of each reset, before the rows are cleared.
     */
    protected abstract void onClear();

    public interface StateListener {
        void onStateChanged(LoadState state);
    }

    /**
     * View type numbers are the ordinals, so reordering the constants changes every view type
     * number.
     */
    public enum PagedRowType {
        EMPTY_LOADING,
        HEADER,
        ITEM,
        BANNER,
        FOOTER_PANEL,
        FOOTER_MORE,
        FOOTER_LOADING,
        FOOTER_DONE,
        FOOTER_ERROR,
        SPACER,
        NO_MATCH,
        NO_INTERNET_CONNECTION;

        private int getIndex() {
            return ordinal();
        }
    }
}
