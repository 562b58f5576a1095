/*
 * Shows the bundled local page Dispatch.html in a WebView, on a blue background set before the
 * page loads.
 */
package com.raldanex.client.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.raldanex.client.R;

public class DispecherActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispecher_layout);
        WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings();

        myWebView.setBackgroundColor(Color.parseColor("#004c92"));

        myWebView.loadUrl("file:///android_asset/Dispatch.html");
    }

    /**
     * Same as the system back button.
     */
    public void onBackArrow(View v) {
        onBackPressed();
    }

}
