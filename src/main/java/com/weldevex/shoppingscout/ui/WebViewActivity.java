/*
 * Shows the web page named by the intent extra "url", with the title taken from the extra "title".
 * A WebViewClient replaces the title when a page that starts loading has a URL containing
 * terms.html or privacy.html.
 */
package com.weldevex.shoppingscout.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldevex.shoppingscout.R;

public class WebViewActivity extends SSActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getIntent().getStringExtra("title"));
		setContentView(R.layout.activity_webview);
		
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new MyWebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// This is a substring match, checked when loading starts. Any URL containing the name,
			// even in its query, changes the title before the page has finished loading.
			if(url.contains("terms.html")) {
				setTitle("Terms and Conditions");
			} else if(url.contains("privacy.html")) {
				setTitle("Privacy Policy");
			}
		}
	}
}
