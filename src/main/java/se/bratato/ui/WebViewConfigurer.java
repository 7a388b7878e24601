/*
 * Prepares a WebView: JavaScript and DOM storage on, an app cache in the context's cache
 * directory, and loading from cache before network. A null context or WebView leaves everything
 * unchanged.
 */
package se.bratato.ui;

import android.content.Context;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

public class WebViewConfigurer {

    @SuppressWarnings("deprecation")
    public static void configure(Context context, WebView webview) {
        if (webview == null || context == null) {
            return;
        }

        // Enable Javascript
        webview.getSettings().setJavaScriptEnabled(true);

        // Enable localStorage
        webview.getSettings().setDomStorageEnabled(true);

        // Set the app cache size on older platforms
        if (Build.VERSION.SDK_INT < 18) {
            // 8388608 bytes, that is 8 MiB, set only below API 18.
            webview.getSettings().setAppCacheMaxSize(8388608);
        }

        // Handle when cache reaches max
        webview.setWebChromeClient(new WebChromeClient() {
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

                if (Build.VERSION.SDK_INT < 18) {
                    // Below API 18 the quota becomes twice the space requested; newer platforms
                    // keep the default behaviour.
                    quotaUpdater.updateQuota(spaceNeeded*2);
                } else {
                    super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
                }

            }
        });

        String cachePath = context.getCacheDir().getAbsolutePath();
        webview.getSettings().setAppCachePath(cachePath);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        // Uses any cached copy, even an expired one, and goes to the network only when none
        // exists.
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

}
