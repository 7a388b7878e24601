/*
 * Abstract RecyclerView adapter that puts an optional header row at position 0 and an optional
 * footer row after the data, while subclasses supply the data rows. A header or footer exists only
 * once its layout resource has been set. getItemCount, getItemAt, toAdapterPosition and the
 * position checks all shift by one when a header is present. getItemViewType sends header and
 * footer positions to fixed view types. onCreateViewHolder inflates those two layouts itself and
 * hands every other type to createItemViewHolder.
 */
package se.bratato.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An abstract {@linkplain android.support.v7.widget.RecyclerView.Adapter RecyclerView adapter} with multi view type support and optional header and footer items.
 *
 * Use {@link #setHeaderLayoutRes(int) setHeaderLayoutRes} to add a header and {@link #setFooterLayoutRes(int) setFooterLayoutRes} for the footer.
 *
 * @param <T> the type of data in this adapter
 */
public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Subclasses that return their own types from getDefaultViewType should avoid 10 and 30,
     * because onCreateViewHolder treats those values as header and footer.
     */
    protected final int viewTypeHeader = 10;
    protected final int viewTypeItem = 20;
    protected final int viewTypeFooter = 30;

    /**
     * Boxed so that null can mean no header or footer.
     */
    private Integer headerLayoutRes;
    private Integer footerLayoutRes;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == viewTypeHeader) {
            // Inflated against the parent to get layout params but not attached, because
            // RecyclerView attaches the holder's view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(headerLayoutRes, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == viewTypeFooter) {
            View view = LayoutInflater.from(parent.getContext()).inflate(footerLayoutRes, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            holder = createItemViewHolder(parent, viewType);
        }
        return holder;
    }

    /**
     * Create a user item view holder. Only called for view types that are not headers or footers.
     *
     * @see #isHeaderPosition(int)
     * @see #isFooterPosition(int)
     * @see #onCreateViewHolder(ViewGroup, int)
     */
    protected abstract RecyclerView.ViewHolder createItemViewHolder(final ViewGroup parent, final int viewType);

    protected abstract T getDataItem(final int position);

    protected abstract int getDataCount();

    @Override
    public final int getItemCount() {
        // Example: 5 data items with both a header and a footer set gives 7 rows; with neither set
        // it gives 5.
        return getDataCount() + (headerLayoutRes != null ? 1 : 0) + (footerLayoutRes == null ? 0 : 1);
    }

    protected T getItemAt(final int position) {
        // Converts an adapter position to a data index, so callers must pass data-row positions
        // only. For example, position 3 with a header maps to data item 2.
        return getDataItem(position - (headerLayoutRes != null ? 1 : 0));
    }

    /**
     * Inverse of getItemAt: data index 2 becomes adapter position 3 when a header is shown.
     */
    protected int toAdapterPosition(final int position) {
        return position + (headerLayoutRes != null ? 1 : 0);
    }

    protected int getDefaultViewType(final int position) {
        return viewTypeItem;
    }

    @Override
    public int getItemViewType(final int position) {
        return isHeaderPosition(position) ? viewTypeHeader : isFooterPosition(position) ? viewTypeFooter : getDefaultViewType(position);
    }

    protected boolean isHeaderPosition(final int position) {
        return headerLayoutRes == null ? false : (position == 0 ? true : false);
    }

    protected boolean isFooterPosition(final int position) {
        // With a header and 5 data items, the footer sits at position 6, the first position not
        // less than 5 + 1.
        return footerLayoutRes == null ? false : (position >= getDataCount() + (headerLayoutRes != null ? 1 : 0) ? true : false);
    }

    public void setHeaderLayoutRes(int headerLayoutRes) {
        this.headerLayoutRes = headerLayoutRes;
    }

    public void setFooterLayoutRes(int footerLayoutRes) {
        this.footerLayoutRes = footerLayoutRes;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
