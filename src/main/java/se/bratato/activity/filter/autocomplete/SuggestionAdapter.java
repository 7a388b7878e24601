/*
 * Feeds a RecyclerView of location suggestions whose titles have the typed query bolded and
 * underlined. setQuery stores the text used by later binds, each holder keeps the node it last
 * bound, and a click hides the keyboard and passes that node's id to the listener.
 */
package se.bratato.activity.filter.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import java.util.List;

import se.bratato.locations.LocationTree;
import se.bratato.ui.UiUtils;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

    public interface OnSuggestionClickListener {

        void onItemClick(int suggestionId);

    }

    private final Context context;

    /**
     * Kept by reference, so the rows follow the list the caller passed in.
     */
    private final List<LocationTree.LocationNode> items;
    /**
     * With the empty default, indexOf returns 0 and the styled range is empty.
     */
    private String query = "";

    private OnSuggestionClickListener listener;

    public SuggestionAdapter(Context context, List<LocationTree.LocationNode> items,
                             OnSuggestionClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Does not notify the adapter, so rows already shown keep their highlight until they are
     * rebound.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder viewHolder, int position) {
        bindItem(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SuggestionViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches each row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_search_autocomplete, viewGroup, false);
        return new SuggestionViewHolder(v);
    }

    public void bindItem(SuggestionViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private LocationTree.LocationNode item;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.search_item_autocomplete);
            // Reads item when clicked, so a recycled holder reports the node it is bound to now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context must be an Activity, otherwise this cast throws
                    // ClassCastException.
                    UiUtils.hideKeyboard((Activity) context);
                    if (listener != null) {
                        listener.onItemClick(item.getId());
                    }
                }
            });
        }

        void bind(LocationTree.LocationNode item) {
            this.item = item;
            final String title = this.item.getTitle();
            final SpannableStringBuilder sb = new SpannableStringBuilder(title);
            // Matching ignores case; the title "Lakeside" with the query "SIDE" gives a start of 4
            // and a styled range from 4 to 8. The query must occur in the title, since indexOf
            // returns -1 otherwise.
            final int matchStart = title.toLowerCase().indexOf(query.toLowerCase());
            final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            final UnderlineSpan underlineSpan = new UnderlineSpan();
            // Bold and underline share the same range, so the matched text gets both styles.
            sb.setSpan(boldSpan, matchStart, matchStart + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(underlineSpan, matchStart, matchStart + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(sb);
        }
    }

}
