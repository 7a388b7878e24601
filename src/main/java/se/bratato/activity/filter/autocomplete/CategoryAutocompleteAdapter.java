/*
 * Feeds a RecyclerView of category autocomplete rows. Each row shows a localized phrase that names
 * the category and its parent, with the typed query bolded and underlined inside the category name
 * and the parent type's search icon drawn in place of a placeholder. A click hides the keyboard
 * and reports the category id to the listener. The query set through setQuery applies to rows
 * bound after the call.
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

import se.bratato.category.Category;
import se.bratato.resources.StringResources;
import se.bratato.ui.LazyDrawableSpan;
import se.bratato.ui.UiUtils;

public class CategoryAutocompleteAdapter extends RecyclerView.Adapter<CategoryAutocompleteAdapter.CategoryViewHolder> {

    public interface OnCategoryClickListener {

        void onItemClick(int categoryId);

    }

    private final Context context;

    /**
     * Kept by reference and not copied, so the adapter shows the list as the caller holds it.
     */
    private final List<Category> items;
    /**
     * An empty query makes indexOf return 0, so the styled range has length zero and no text is
     * highlighted.
     */
    private String query = "";

    private OnCategoryClickListener listener;

    public CategoryAutocompleteAdapter(Context context, List<Category> items, OnCategoryClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Does not notify the adapter, so rows already on screen keep their old highlight until they
     * are bound again.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public CategoryAutocompleteAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(CategoryAutocompleteAdapter.CategoryViewHolder viewHolder, int position) {
        bindItem(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CategoryViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_search_autocomplete, viewGroup, false);
        return new CategoryViewHolder(v);
    }

    public void bindItem(CategoryAutocompleteAdapter.CategoryViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    /**
     * An inner class, so rows can reach the adapter's context and listener.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private Category item;

        CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.search_item_autocomplete);
            // The listener is set once per holder but reads item when clicked, so a recycled row
            // reports the category it is currently bound to.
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

        void bind(Category item) {
            this.item = item;
            final String category = this.item.getName();
            // the " ICON " placeholder is replaced below by the parent category's icon
            final String phrase = StringResources.formatPhrase(R.string.filter_search_l2_in_l1, new String[
                    ]{"category", category, "icon", " ICON ", "parent", this.item.getParent().getName()});
            // Finds the first place the category name occurs in the phrase, and the highlight
            // offset is measured from there.
            final int categoryStart = phrase.indexOf(category);
            final SpannableStringBuilder sb = new SpannableStringBuilder(phrase);
            // Matching ignores case; with the name at 0 and the query "of" in "Sofas", the match
            // starts at 1 and covers 2 characters. The query must occur in the name, because
            // indexOf returns -1 otherwise.
            final int matchStart = categoryStart + category.toLowerCase().indexOf(query.toLowerCase());
            // Finds "ICON" inside the placeholder, so the spaces around it stay as plain text on
            // either side of the icon.
            final int iconStart = phrase.indexOf("ICON");
            final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            final UnderlineSpan underlineSpan = new UnderlineSpan();
            // The icon comes from the parent category's type, not from the category itself.
            final LazyDrawableSpan drawableSpan = new LazyDrawableSpan(context,
                    this.item.getParent().getType().getSearchIconResourceId());
            sb.setSpan(boldSpan, matchStart, matchStart + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(underlineSpan, matchStart, matchStart + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The drawable span covers the four letters of the placeholder, so the icon is drawn
            // where they would appear.
            sb.setSpan(drawableSpan, iconStart, iconStart + "ICON".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(sb);
        }
    }

}
