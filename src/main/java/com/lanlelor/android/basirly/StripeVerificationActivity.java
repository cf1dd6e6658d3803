package com.lanlelor.android.basirly;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlelor.android.raw.Constants;

/**
 * The card's 3-D Secure page (Constants.WEBVIEW_LINK_URL). When the bank sends the browser back
 * to the return URL (it carries the source id and its client secret), the screen closes with
 * RESULT_OK and that URL as Constants.CALL_BACK_URL, for CardInfoActivity (request code 127).
 */
public class StripeVerificationActivity extends GeneralActivity {

    private WebView webView;
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_verification);
        webView = findViewById(R.id.stripe_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return isReturnUrl(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return isReturnUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                isReturnUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loader != null)
                    loader.hide();
            }
        });
        String url = getIntent().getStringExtra(Constants.WEBVIEW_LINK_URL);
        if (url == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (loader != null)
            loader.show();
        webView.loadUrl(url);
    }

    /**
     * Finishes with the URL when it is the return URL; true when it was.
     */
    private boolean isReturnUrl(String url) {
        if (url == null || finished)
            return finished;
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical() && uri.getQueryParameter(CardInfoActivity.QUERY_CLIENT_SECRET) != null
                && uri.getQueryParameter(CardInfoActivity.QUERY_SOURCE_ID) != null) {
            finished = true;
            Intent data = new Intent();
            data.putExtra(Constants.CALL_BACK_URL, url);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return false;
    }
}
