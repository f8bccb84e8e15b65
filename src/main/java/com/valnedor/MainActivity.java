/*
 * Shows a single WebView as the whole screen and loads the "url" extra of the launching intent
 * into it, and again for each intent delivered later to the running activity, so one WebView is
 * reused.
 */
package com.valnedor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        loadProductUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadProductUrl(intent);
    }

    private void loadProductUrl(Intent intent) {
        // Without the extra nothing is loaded, so the WebView keeps whatever page it already
        // shows.
        if (intent.hasExtra("url")) {
            webView.loadUrl(intent.getStringExtra("url"));
        }
    }
}
