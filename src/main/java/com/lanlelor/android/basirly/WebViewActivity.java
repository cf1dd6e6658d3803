/*
 * Loads one page from the intent's URL extra into a WebView with JavaScript and DOM storage on,
 * and closes when the extra is null or empty. The loader shows from the start of the load until
 * onPageFinished hides it. The up button closes the screen. Back first walks the WebView's history
 * and leaves only when there is no earlier page.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.StringUtils;

/**
 * Shows a page (terms, a notification's link) in the app. The URL comes as
 * Constants.WEB_VIEW_URL (= EXTRA_URL).
 */
public class WebViewActivity extends GeneralActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client is set before any load, so the first page's onPageFinished reaches it and
        // hides the loader.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loader != null)
                    loader.hide();
            }
        });
        String url = getIntent().getStringExtra(Constants.WEB_VIEW_URL);
        // The activity closes before the loader is shown, so no spinner is left up for a missing
        // URL.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        if (loader != null)
            loader.show();
        webView.loadUrl(StringUtils.formatUrl(url));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
