/*
 * Small view helpers. They hide the soft keyboard, bold the numeric run in a title, and build web
 * and data URLs. The web URL carries the language of the locale held by SettingsManager.
 */
package se.bratato.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.efritin.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.bratato.account.SettingsManager;
import se.bratato.resources.StringResources;

public class UiUtils {

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When no view has focus there is no window token to use, so nothing is hidden.
        if (view != null) {
            hideKeyboardFromView(activity, view);
        }
    }

    public static void hideKeyboardFromView(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static Spannable boldNumbers(String title) {

        // The greedy match runs from the first digit to the last one. For example, "Room 2 of 10"
        // bolds "2 of 10". The second alternative covers a title with a single digit.
        Pattern p = Pattern.compile("([0-9].*[0-9])|([0-9])"); // From the first digit to the last one
        Matcher m = p.matcher(title);

        SpannableString str = new SpannableString(title);
        // Only the first match is styled. A title with no digits is returned without any span.
        if (m.find()) {
            str.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
        }

        return str;
    }

    public static String buildLocalizedUrl(String path) {
        StringBuilder builder = new StringBuilder();
        String hostName = "https://classifieds.example";

        Locale local = SettingsManager.INSTANCE.getLocale();

        // No slash is added after the language, so path should start with "/". For example,
        // language "sv" and "/terms" give host/sv/terms.
        builder.append(hostName)
                .append("/")
                .append(local.getLanguage())
                .append(path);

        return builder.toString();
    }

    public static String buildDataUrl(String path) {
        StringBuilder builder = new StringBuilder();
        // A slash is always inserted here, so path should not start with one.
        builder.append(StringResources.getString(R.string.data_host_name))
                .append("/")
                .append(path);

        return builder.toString();
    }
}
