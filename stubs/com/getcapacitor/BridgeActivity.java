package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the web-view host framework's BridgeActivity, which is not fetched: a plain activity
 * that shows the app's bundled web page in a WebView, with no plugin bridge.
 */
public class BridgeActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    webView.loadUrl("file:///android_asset/public/index.html");
  }
}
