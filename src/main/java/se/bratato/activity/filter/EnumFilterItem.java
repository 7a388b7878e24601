/*
 * Wraps a server-described enum filter in a multi-select view. The constructor fills the options
 * from the response filter. applyFilter re-selects saved keys, and getSelectedFilter turns the
 * current selection into a request filter under the same key.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import se.bratato.api.models.request.EnumFilter;
import se.bratato.api.models.request.Filter;

public class EnumFilterItem implements FilterItem {

    private final EnumFilterLayout layout;
    private final String key;


    public EnumFilterItem(Context context, final se.bratato.api.models.response.EnumFilter filter) {
        key = filter.getKey();
        layout = new EnumFilterLayout(context);
        layout.getLabel().setText(filter.getLabel());
        layout.getMultiView().setHint(filter.getLabel());

        for (se.bratato.api.models.response.EnumFilter.Value value : filter.getValues()) {
            layout.getMultiView().addOption(value.getKey(), value.getLabel());
        }
    }

    public EnumFilterLayout getLayout() {
        return layout;
    }

    @Override
    public Filter getSelectedFilter() {
        // An empty selection yields null, so callers can leave this filter out. Otherwise the
        // selected keys are copied into a new list for the request.
        return layout.getMultiView().getSelectedKeys().isEmpty() ? null : new EnumFilter(new ArrayList<String>(
                layout.getMultiView().getSelectedKeys()), key);
    }

    @Override
    public void applyFilter(Filter filter) {
        // The cast relies on the caller pairing this item with an EnumFilter. Another Filter
        // subtype under the same key would throw ClassCastException.
        applyEnumFilter((EnumFilter) filter);
    }

    public void applyEnumFilter(EnumFilter filter) {

        for (String key : filter.getValues()) {
            layout.getMultiView().setSelectedFromKey(key);
        }

    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public View getView() {
        return getLayout();
    }
}
