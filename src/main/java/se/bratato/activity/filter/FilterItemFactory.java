/*
 * Builds filter widgets from the server's filter descriptions and then restores earlier choices
 * onto them. Each response filter is mapped by its type string to an enum, numeric or money item.
 * Every saved request filter is then applied to each item with an equal key.
 */
package se.bratato.activity.filter;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import se.bratato.api.models.response.Filter;

public class FilterItemFactory {
    public static List<FilterItem> createItems(Context context, List<Filter> responseFilters, List<se.bratato.api.models.request.Filter> requestFilters) {

        List<FilterItem> items = new ArrayList<>();

        // With null response filters the list stays empty, and the saved request filters are
        // ignored as well, because the matching loop sits inside this block.
        if (responseFilters != null) {

            for (Filter filter : responseFilters) {
                String type = filter.getType();
                if (type != null) {
                    // A null or unrecognised type string produces no item, so that filter is
                    // dropped without notice.
                    switch (type) {
                        case "enum":
                            items.add(new EnumFilterItem(context, (se.bratato.api.models.response.EnumFilter) filter));
                            break;
                        case "numeric":
                            items.add(new NumericFilterController(context,
                                    (se.bratato.api.models.response.NumericFilter) filter));
                            break;
                        case "money":
                            items.add(new MoneyFilterItem(context, (se.bratato.api.models.response.MoneyFilter) filter));
                            break;
                    }
                }
            }

            if (requestFilters != null && !requestFilters.isEmpty()) {
                for (se.bratato.api.models.request.Filter filter : requestFilters) {
                    for (FilterItem item : items) {
                        // StringUtils.equals treats two nulls as equal, so a request filter with a
                        // null key would match any item whose key is null.
                        if (StringUtils.equals(filter.getKey(), item.getKey())) {
                            item.applyFilter(filter);
                        }
                    }
                }
            }
        }

        return items;
    }
}
