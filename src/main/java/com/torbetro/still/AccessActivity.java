package com.torbetro.still;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen browser for the server's access gate. The sign-in leaves its cookies in
 * CookieManager, and Immich sends them with every request to the server.
 */
public class AccessActivity extends Activity {
    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Links and redirects of the sign-in stay inside this view.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override public void onBackPressed() {
        CookieManager.getInstance().flush();
        finish();
    }
}
