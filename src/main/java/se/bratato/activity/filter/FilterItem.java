/*
 * Contract shared by filter widgets: view, current selection, restoring a saved filter, and key.
 */
package se.bratato.activity.filter;

import android.view.View;

import se.bratato.api.models.request.Filter;

public interface FilterItem<T extends View, V extends Filter> {
    T getView();

    Filter getSelectedFilter();

    void applyFilter(V filter);

    String getKey();
}
