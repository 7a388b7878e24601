/*
 * Keeps labels and values as two parallel lists that addOption grows together, shows the labels,
 * and returns the value at the same index from getItem and getValue. Count and emptiness come from
 * labels alone. The closed view shows a label as a TextView hint when it equals the text set
 * through setHint. Drop-down rows get a fixed text color and, when an icon provider is set, a left
 * drawable looked up by the row's value. indexOfLabel and indexOfValue turn a label or a value
 * back into a position.
 */
package se.bratato.widget.multiview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.bratato.widget.adform.KeyIndexMapper;

/**
 * Drop-down adapter that shows labels and hands out the value paired with each label.
 */
public class OptionAdapter extends ArrayAdapter {

    /**
     * Index i here pairs with index i in values.
     */
    private final List<String> labels;

    private final List<String> values = new ArrayList<String>();

    private KeyIndexMapper iconProvider;
    private CharSequence hint;

    public OptionAdapter(final Context context, final int textViewResourceId) {
        super(context, textViewResourceId);
        labels = new ArrayList<String>();
    }

    public OptionAdapter(final Context context, final int resource, final List<String> objects) {
        super(context, resource, objects);
        // The given list itself becomes labels; each given label also serves as its own value.
        this.labels = objects;
        values.addAll(objects);
    }

    @Override
    public Object getItem(final int position) {
        // ArrayAdapter's inflation fills the row text from getItem, so the text starts as the
        // value until getView or getDropDownView replaces it with the label.
        return getValue(position);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        final TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
        dropDownView.setTextColor(getContext().getResources().getColor(R.color.primary_dark));
        dropDownView.setText(labels.get(position));
        if (iconProvider != null) {
            // The provider's index for the value is used as the left drawable's resource id; the
            // other three sides are cleared.
            dropDownView.setCompoundDrawablesWithIntrinsicBounds(iconProvider.indexOfKey(values.get(position)), 0, 0, 0);
        }
        return dropDownView;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    public String getValue(final int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row shares id 0, which is why hasStableIds reports false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView result = (TextView) super.getView(position, convertView, parent);
        final String label = labels.get(position);
        // A hint shows only while the text is empty, and at this point the text is still the one
        // ArrayAdapter set from the value.
        if (hint != null && hint.equals(label)) {
            result.setHint(label);
        } else {
            result.setText(label);
        }
        return result;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return labels.isEmpty();
    }

    int indexOfLabel(final String label) {
        for (int i = 0; i < labels.size(); i++) {
            // The first match wins, so duplicate labels always resolve to the lowest index; -1
            // means no label matched.
            if (labels.get(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfValue(final String value) {
        for (int i = 0; i < values.size(); i++) {
            // Returns the first index whose value matches under StringUtils.equals, or -1 if none does.
            if (StringUtils.equals(values.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }

    public void addOption(final String value, final String label) {
        labels.add(label);
        values.add(value);
        // Both lists grow in the same call, so their indices stay paired.
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Both lists are emptied together so the pairing still holds afterwards.
        labels.clear();
        values.clear();
        notifyDataSetChanged();
    }

    void setIconProvider(final KeyIndexMapper provider) {
        iconProvider = provider;
    }

    void setHint(final CharSequence hint) {
        this.hint = hint;
    }
}
