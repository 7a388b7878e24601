/*
 * Builds a numeric range filter from a response model and turns the user's input back into a
 * request filter. The constructor keeps the filter key and creates a NumericFilterView titled with
 * the filter label. getSelectedFilter parses both inputs into a NumericFilter under that key, and
 * applyFilter writes a saved NumericFilter back into the same inputs.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.view.View;

import se.bratato.ui.NumberFormatter;

public class NumericFilterController implements FilterItem {

    private final NumericFilterView view;

    private final String key;

    public NumericFilterController(Context context, se.bratato.api.models.response.NumericFilter numericFilter) {

        key = numericFilter.getKey();

        view = new NumericFilterView(context);
        view.getLabel().setText(numericFilter.getLabel());
    }

    @Override
    public String getKey() {

        return key;
    }

    @Override
    public View getView() {

        return getNumericView();
    }

    public NumericFilterView getNumericView() {

        return view;
    }

    @Override
    public se.bratato.api.models.request.Filter getSelectedFilter() {

        Double from;
        try {
            // An empty or non-numeric input makes Double.valueOf throw NumberFormatException, so
            // that bound becomes null, an open end; "500" and "" give 500.0 and null.
            String input = view.getMinimumView().getText().toString();
            from = Double.valueOf(input);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            from = null;
        }

        Double to;
        try {
            String input =  view.getMaximumView().getText().toString();
            to = Double.valueOf(input);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            to = null;
        }

        // bounds entered in reverse order are swapped
	    if (from != null && to != null && from > to) {
		    // For example, a from of 900 and a to of 100 produce a filter from 100 to 900.
		    return new se.bratato.api.models.request.NumericFilter(to, from, key);
	    } else {
            return new se.bratato.api.models.request.NumericFilter(from, to, key);
	    }
    }

    /**
     * Only non-null bounds are written, so a null bound leaves whatever text its field already
     * holds.
     */
    public void bindNumericFilter(se.bratato.api.models.request.NumericFilter filter) {

        if (filter.getMaximum() != null) {
            view.getMaximumView().setText(NumberFormatter.format(filter.getMaximum().doubleValue()));
        }
        if (filter.getMinimum() != null) {
            view.getMinimumView().setText(NumberFormatter.format(filter.getMinimum().doubleValue()));
        }
    }

    @Override
    public void applyFilter(se.bratato.api.models.request.Filter filter) {

        // The cast needs a NumericFilter; any other Filter subtype throws ClassCastException here.
        bindNumericFilter((se.bratato.api.models.request.NumericFilter) filter);
    }

}
