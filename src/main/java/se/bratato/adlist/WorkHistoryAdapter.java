/*
 * Feeds a RecyclerView with work history entries, optionally framed by one header row showing a
 * title and a footer row with two buttons. Row positions come from headerCount and footerCount,
 * which start at zero and are raised by setHeader and addFooter. getItemViewType turns a position
 * into a row type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills it, shifting item positions past the header. Clicks on items reach the
 * OnItemClickListener as indexes into the item list, while both footer buttons report to one
 * shared View.OnClickListener.
 */
package se.bratato.adlist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import java.util.List;

import se.bratato.api.models.response.GetJobSeekerProfile;

public class WorkHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept by reference, so later changes to it change the rows, but nothing here
     * notifies the RecyclerView of them.
     */
    private final List<GetJobSeekerProfile.RepeatableItem> items;
    private final OnItemClickListener listener;
    private final View.OnClickListener footerClickListener;

    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_ITEM = 1;
    private final int TYPE_FOOTER = 2;
    private String headerTitle;
    /**
     * Zero or one; added to item indexes to form adapter positions.
     */
    private int headerCount = 0;
    /**
     * Raised only by addFooter; its value is part of getItemCount.
     */
    private int footerCount = 0;

    public WorkHistoryAdapter(List<GetJobSeekerProfile.RepeatableItem> items, OnItemClickListener listener,
                              View.OnClickListener footerClickListener) {
        this.items = items;
        this.listener = listener;
        this.footerClickListener = footerClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_HEADER) {
            final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_resume_work_history_list_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_resume_work_history_list_footer, parent, false);
            viewHolder = new FooterViewHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_resume_work_history_list_item, parent, false);
            viewHolder = new ItemViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Adapter positions include the header, so with a header set, position 1 reads
            // items.get(0).
            final GetJobSeekerProfile.RepeatableItem item = items.get(position - headerCount);
            itemViewHolder.titleView.setText(item.getFieldTitleDescription().getTitle());
            itemViewHolder.descriptionView.setText(item.getFieldTitleDescription().getDescription());
            // A new listener is attached on every bind and replaces the one from the view's
            // previous position, so a recycled row reports its current item.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the index in the item list, not the adapter position.
                    listener.onItemClick(position - headerCount);
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            // The header layout's root view is cast straight to TextView, so that layout must
            // consist of a TextView.
            final TextView headerTextView = (TextView) holder.itemView;
            headerTextView.setText(headerTitle);
        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Both buttons get the same listener, which must tell them apart by the clicked view.
            footerViewHolder.addAnotherView.setOnClickListener(footerClickListener);
            footerViewHolder.doneView.setOnClickListener(footerClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // Example: a header, three items and one footer give 1 + 3 + 1 = 5 rows.
        return items.size() + headerCount + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With a header and three items, position 0 is the header, positions 1 to 3 are items and
        // position 4 (items.size() + headerCount) is the footer.
        if (position < headerCount) return TYPE_HEADER;
        else if (position == items.size() + headerCount) return TYPE_FOOTER;
        else return TYPE_ITEM;
    }

    /**
     * Stores the title bound into the header row and turns the header on; repeated calls still
     * leave exactly one header. Neither this nor addFooter calls a notify method.
     */
    public void setHeader(String headerTitle) {
        this.headerTitle = headerTitle;
        headerCount = 1;
    }

    /**
     * Each call adds one to footerCount; getItemViewType marks only the position right after the
     * last item as a footer.
     */
    public void addFooter() {
        footerCount++;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private final TextView addAnotherView;
        private final TextView doneView;

        private FooterViewHolder(View itemView) {
            super(itemView);
            addAnotherView = (TextView) itemView.findViewById(R.id.my_resume_work_history_footer_add_another);
            doneView = (TextView) itemView.findViewById(R.id.my_resume_work_history_footer_done);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.my_resume_work_history_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.my_resume_work_history_item_description);
        }
    }

    /**
     * Receives the clicked item's index into the list passed to the constructor.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
