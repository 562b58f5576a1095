/*
 * Shows a single-entry list for the language. Tapping the entry opens ChooseLanguageActivity with
 * request code 300. A 301 result is forwarded to this screen's caller and the screen closes; any
 * other result leaves it open.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.raldanex.client.R;

/**
 * One entry, the language. ChooseLanguageActivity answers 301 after a change, which this screen
 * passes to its caller and closes.
 */
public class SettingsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_list_about);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.topBarWrapper).setOnClickListener(back);
		findViewById(R.id.topBack).setOnClickListener(back);

		ListView list = (ListView) findViewById(R.id.listview);
		String[] items = new String[]{getString(R.string.settings_language)};
		// Each row inflates the about-menu layout and puts the string into its menu_item_name
		// view.
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.client_menu_about_details, R.id.menu_item_name, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is ignored, since the list has only one entry.
				startActivityForResult(new Intent(SettingsActivity.this, ChooseLanguageActivity.class), 300);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is compared; the request code 300 is not checked.
		if (resultCode == 301) {
			setResult(301);
			finish();
		}
	}
}
