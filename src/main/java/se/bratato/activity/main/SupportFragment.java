/*
 * Shows a localized FAQ page in a WebView and opens ContactSupportActivity, instead of loading the
 * page, for any link containing help/contact. ScreenTracker is called once per creation, while the
 * Google Analytics and Snowplow views are sent on every resume.
 */
package se.bratato.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.activity.ContactSupportActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.ui.UiUtils;
import se.bratato.ui.WebViewConfigurer;

public class SupportFragment extends  BaseFragment {
    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("Support");
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsTracker.sendScreenView("Support");
        SnowplowTracker.trackPageView("Support");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.support_actionbar_title));

        View view = inflater.inflate(R.layout.fragment_support, container, false);
        WebView webView = (WebView) view.findViewById(R.id.support_webview);
        WebViewConfigurer.configure(getContext(), webView);
        webView.setWebViewClient(createWebViewClient());
        // The FAQ path is turned into a full URL for the current language by UiUtils.
        webView.loadUrl(UiUtils.buildLocalizedUrl("/android/faq"));
        return view;
    }

    /**
     * Overrides normal navigation when the WebView contains the help/contact link.
     */
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            // The String overload is deprecated on newer API levels but still called on older
            // ones.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                // A substring match, so any URL with help/contact anywhere in it is caught.
                if (url.contains("help/contact")) {
                    startActivity(ContactSupportActivity.createIntent(getContext()));
                    override = true;
                }
                // Returning true cancels the WebView's own load; any other URL returns false and
                // loads inside the WebView as usual.
                return override;
            }
        };
    }
}
