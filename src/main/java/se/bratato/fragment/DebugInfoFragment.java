/*
 * Debug screen that shows build and environment details and offers developer actions. The request
 * delay is stored in a private shared-preferences file and pushed to RxRequest whenever it is
 * saved. The edit field saves the delay 500 ms after the last keystroke, and each keystroke
 * cancels the pending save. Buttons delete all chat conversations, send chat logs, and open a
 * typed URL in WebViewActivity.
 */
package se.bratato.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.efritin.R;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;
import se.bratato.activity.WebViewActivity;
import se.bratato.api.rx.RxRequest;
import se.bratato.category.CategoryManager;
import se.bratato.chat.LayerChatManager;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.locations.LocationManager;

public class DebugInfoFragment extends BaseFragment {

    private static final String PREFERENCE_REQUEST_DELAY = "PREFERENCE_REQUEST_DELAY";

    /**
     * Returns 0 when no delay has been stored yet.
     */
    public static int getRequestDelay() {
        return BratatoApplication.appContext
                .getSharedPreferences("DebugPreference", Context.MODE_PRIVATE)
                .getInt(PREFERENCE_REQUEST_DELAY, 0);
    }

    /**
     * The preference is written asynchronously with apply, and RxRequest is updated immediately,
     * so the new delay takes effect without waiting for the write.
     */
    public static void setRequestDelay(int delay) {
        BratatoApplication.appContext
                .getSharedPreferences("DebugPreference", Context.MODE_PRIVATE)
                .edit()
                .putInt(PREFERENCE_REQUEST_DELAY, delay)
                .apply();

        RxRequest.setDelay(delay);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_debug_info, container, false);

        // Build and environment values are fixed strings. Only the locale and the category,
        // location and ad-form versions are read at runtime.
        setInfoText(view, R.id.debug_version_name, "1.1.04");
        setInfoText(view, R.id.debug_version_code, Integer.toString(104));
        setInfoText(view, R.id.debug_git_sha, "c8ad00a");
        setInfoText(view, R.id.debug_build_timestamp, "2017-09-27T13:01Z");

        setInfoText(view, R.id.debug_api_base_url, "https://api.classifieds.example/v1/");

        setInfoText(view, R.id.debug_www_base_url, "https://classifieds.example");
        setInfoText(view, R.id.debug_locale_language, getResources().getString(R.string.locale));
        setInfoText(view, R.id.debug_categories_version, CategoryManager.INSTANCE.getCategoriesVersion());
        setInfoText(view, R.id.debug_locations_version, LocationManager.INSTANCE.getLocationsVersion());
        setInfoText(view, R.id.debug_ad_form_version, getString(R.string.debug_ad_form_version_text));

        EditText txtDelay = (EditText) view.findViewById(R.id.debug_delay);
        txtDelay.setText(String.valueOf(getRequestDelay()));
        txtDelay.addTextChangedListener(new TextWatcher() {
            // Replaced on every edit, because a cancelled Timer cannot schedule new tasks.
            private Timer timer;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Debounce example: typing 1, 2 and 0 within 500 ms cancels the first two tasks,
                // so only 120 is saved.
                if (timer != null) {
                    timer.cancel();
                }
                final Timer current = new Timer();
                timer = current;
                current.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread and reads the Editable at the
                                // moment the task fires. When StringUtils.isNotEmpty does not hold for the text, 0
                                // is stored; otherwise Integer.valueOf parses the text.
                                current.cancel();
                                String str = s.toString();
                                try {
                                    setRequestDelay(StringUtils.isNotEmpty(str) ? Integer.valueOf(str) : 0);
                                } catch (NumberFormatException e) {
                                    // Text is not a valid int; the stored delay is kept.
                                }
                            }
                        },
                        500
                );
            }
        });

        view.findViewById(R.id.debug_remove_all_chat_conversations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayerChatManager.INSTANCE.deleteAllConversations();
            }
        });

        view.findViewById(R.id.debug_send_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayerChatManager.INSTANCE.sendLogs(getActivity());
            }
        });

        final EditText webUrl = (EditText) view.findViewById(R.id.debug_web_url);
        view.findViewById(R.id.debug_load_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw field text is passed as the URL, and the second argument is null.
                getActivity().startActivity(WebViewActivity.createIntent(getActivity(), null, webUrl.getText().toString()));
            }
        });

        return view;
    }

    private void setInfoText(View view, int textViewId, CharSequence text) {
        TextView textView = (TextView) view.findViewById(textViewId);
        textView.setText(text);
    }
}
