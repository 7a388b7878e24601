package se.bratato.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.bratato.json.Json;

/**
 * The texts the user searched for, newest first, kept across launches. A text searched again
 * moves to the front instead of standing twice; the oldest fall off past {@link #MAX_SEARCHES}.
 */
public class SearchHistory {

    private static final String PREFERENCES_NAME = "SEARCH_HISTORY";
    private static final String KEY_SEARCHES = "searches";
    static final int MAX_SEARCHES = 50;

    private final SharedPreferences prefs;

    public SearchHistory(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @param prefix the start the searches must have, ignoring case; "" gives the newest ones.
     * @param limit  the most searches returned.
     * @return a new, modifiable list of the matching searches, newest first.
     */
    public List<String> findSearches(String prefix, int limit) {
        final String start = prefix.toLowerCase(Locale.getDefault());
        final List<String> result = new ArrayList<>();
        for (String search : readSearches()) {
            if (result.size() >= limit) {
                break;
            }
            if (search.toLowerCase(Locale.getDefault()).startsWith(start)) {
                result.add(search);
            }
        }
        return result;
    }

    public void addSearch(String search) {
        final List<String> searches = readSearches();
        for (int i = 0; i < searches.size(); i++) {
            if (searches.get(i).equalsIgnoreCase(search)) {
                searches.remove(i);
                break;
            }
        }
        searches.add(0, search);
        while (searches.size() > MAX_SEARCHES) {
            searches.remove(searches.size() - 1);
        }
        prefs.edit().putString(KEY_SEARCHES, Json.toJson(searches)).apply();
    }

    public void clear() {
        prefs.edit().remove(KEY_SEARCHES).apply();
    }

    private List<String> readSearches() {
        final String[] searches = Json.fromJson(prefs.getString(KEY_SEARCHES, null), String[].class);
        return searches == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(searches));
    }
}
