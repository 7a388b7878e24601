/*
 * Holds the results of a query for a RecyclerView adapter and runs the query again whenever the
 * user's conversations or messages change, telling the callback that the data set changed.
 */
package com.calroto.sdk.query;

import com.calroto.sdk.LayerClient;

import java.util.List;

public class RecyclerViewController<T> {
    private final LayerClient layerClient;
    private final Query<T> query;
    private final Integer limit;
    private final Callback callback;
    private List<T> results;

    /**
     * @param limit the most results to hold, or null for all
     */
    public RecyclerViewController(LayerClient layerClient, Query<T> query, Integer limit, Callback callback) {
        this.layerClient = layerClient;
        this.query = query;
        this.limit = limit;
        this.callback = callback;
    }

    public void execute() {
        List<T> results = layerClient.executeQuery(query, Query.ResultType.OBJECTS);
        this.results = limit != null && results.size() > limit ? results.subList(0, limit) : results;
        callback.onQueryDataSetChanged(this);
    }

    /**
     * Runs the query again if it has been executed.
     */
    public void refresh() {
        if (results != null) {
            execute();
        }
    }

    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    public T getItem(int position) {
        return results.get(position);
    }

    /**
     * All results are in memory, so the position the adapter has bound needs nothing loaded.
     */
    public void updateBoundPosition(int position) {
    }

    public interface Callback {
        void onQueryDataSetChanged(RecyclerViewController controller);

        void onQueryItemChanged(RecyclerViewController controller, int position);

        void onQueryItemRangeChanged(RecyclerViewController controller, int positionStart, int itemCount);

        void onQueryItemInserted(RecyclerViewController controller, int position);

        void onQueryItemRangeInserted(RecyclerViewController controller, int positionStart, int itemCount);

        void onQueryItemRemoved(RecyclerViewController controller, int position);

        void onQueryItemRangeRemoved(RecyclerViewController controller, int positionStart, int itemCount);

        void onQueryItemMoved(RecyclerViewController controller, int fromPosition, int toPosition);
    }
}
