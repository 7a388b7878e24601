/*
 * Money range filter that picks a single- or multi-currency view from the number of currencies
 * offered. It restores minimum, maximum and currency from a saved request filter and reads them
 * back as a request filter under the same key. The bounds are kept as text in the view and parsed
 * to integers on read.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import se.bratato.api.models.request.Filter;
import se.bratato.api.models.request.MoneyFilter;

public class MoneyFilterItem implements FilterItem {
    private final MoneyFilterView itemView;
    private final String key;

    public MoneyFilterItem(Context context, final se.bratato.api.models.response.MoneyFilter filter) {
        this.key = filter.getKey();
        // Two or more currencies select the multi-currency view. One or none selects the
        // single-currency view.
        boolean multiCurrency = filter.getCurrencies().size() > 1;

        if (multiCurrency) {
            itemView = new MultiCurrencyMoneyFilterView(context);
        } else {
            itemView = new SingleCurrencyMoneyFilterView(context);
        }

        itemView.setCurrencies(filter.getCurrencies());
        itemView.setLabel(filter.getLabel());
    }

    public RelativeLayout getLayout() {
        return itemView;
    }

    @Override
    public Filter getSelectedFilter() {
        Integer min;
        // Blank or non-numeric text makes Integer.valueOf throw, which leaves that bound null.
        try {
            min = Integer.valueOf(itemView.getMinimum());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            min = null;
        }
        Integer max;
        try {
            max = Integer.valueOf(itemView.getMaximum());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            max = null;
        }

        // For example, min 500 and max 100 produce a filter from 100 to 500. A bound that is
        // missing is never swapped. A filter object is returned even when both bounds are null.
        if ((min != null) && (max != null)) {
            // If minimum value is larger than maximum flip them
            if (min > max) {
                return new MoneyFilter(max, min, itemView.getCurrency(), key);
            }
        }
        return new MoneyFilter(min, max, itemView.getCurrency(), key);
    }

    @Override
    public void applyFilter(Filter filter) {
        applyMoneyFilter((MoneyFilter) filter);
    }

    public void applyMoneyFilter(MoneyFilter filter) {
        // Only non-null parts are written, so any field absent from the saved filter keeps its
        // current view value.
        if (filter.getMaximum() != null) {
            itemView.setMaximum(String.valueOf(filter.getMaximum()));
        }
        if (filter.getMinimum() != null) {
            itemView.setMinimum(String.valueOf(filter.getMinimum()));
        }
        if (filter.getCurrency() != null) {
            itemView.setCurrency(filter.getCurrency());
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
