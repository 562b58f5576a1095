package com.raldanex.client.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raldanex.client.R;

/**
 * Shows the page given in the "url" extra under the title given in "header".
 */
public class WebPageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_webpage);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.topBarWrapper).setOnClickListener(back);
		findViewById(R.id.topBack).setOnClickListener(back);

		((TextView) findViewById(R.id.topTitle)).setText(getIntent().getStringExtra("header"));

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links open inside this screen, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
