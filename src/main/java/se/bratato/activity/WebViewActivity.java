/*
 * Shows a web page in a WebView under a given title. createIntent puts the title and URL extras.
 * onCreate closes at once if the URL is missing and uses the market string if the title is
 * missing, then enables JavaScript and loads the page. The client shows the progress bar while a
 * link loads and hides it when a page finishes. Back steps through the WebView history before
 * leaving the screen.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.efritin.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private View progressBar;

    public static Intent createIntent(final Context context, final String title, final String webUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("webUrl", webUrl);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        String webUrl = getIntent().getStringExtra("webUrl");

        // Without a URL there is nothing to show, so the screen closes before any layout is set.
        if (webUrl == null) {
            finish();
            return;
        }

        setTitle(title == null ? getString(R.string.market) : title);
        setContentView(R.layout.activity_web_view);

        progressBar = findViewById(R.id.web_view_progressBar);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // The bar is shown again for each followed link and hidden by onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return false;
            }
        });

        webView.loadUrl(webUrl);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while the WebView has history; only then does it leave
        // the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
