/*
 * Remembers one sub-category id per list name in a private SharedPreferences file, written in the
 * background with apply; getCategory returns null for a list never stored.
 */
package se.bratato.account;

import android.content.Context;
import android.content.SharedPreferences;

import se.bratato.BratatoApplication;

public enum CategoryPreferences {

    INSTANCE;

    public void putCategory(String listName, String subCategoryId) {
        prefs.edit().putString(listName, subCategoryId).apply();
    }

    public String getCategory(String listName) {
        return prefs.getString(listName, null);
    }

    private final SharedPreferences prefs = BratatoApplication.appContext.getSharedPreferences(
            "SERP_CATEGORY_PREFERENCE_NAME", Context.MODE_PRIVATE);
}
