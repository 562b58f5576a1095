/*
 * Reads the raw countries resource line by line in onCreate, turns each line with enough
 * comma-separated fields into a Prefix, and then shows the list. Tapping a row finishes with
 * RESULT_OK and that row's prefix; leaving any other way sets no result.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.adapters.LocationPrefixListAdapter;
import com.raldanex.client.datasets.Prefix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lists phone prefixes read from the raw countries resource and returns the chosen one under
 * EXTRA_PREFIX.
 */
public class ClientPhonePrefixActivity extends FragmentActivity {

    /**
     * ClientPhoneActivity reads the chosen prefix under this same constant, so both sides stay in
     * step if the value changes.
     */
    public final static String EXTRA_PREFIX = "ClientPhonePrefixActivity";

    private ArrayList<Prefix> prefixes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_phone_prefix);
        prefixes = new ArrayList<>();
        loadPrefixes();
    }

    private void setUpListLocationPrefix() {
        ListView listview = (ListView) findViewById(R.id.listview);
        final LocationPrefixListAdapter adapter = new LocationPrefixListAdapter(this, prefixes);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        Prefix prefix = adapter.getItem(position);
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_PREFIX, prefix.prefix);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
        );
    }

    /**
     * Takes a View so it can serve as a click handler; it finishes without calling setResult, so
     * the caller gets RESULT_CANCELED, which ClientPhoneActivity ignores.
     */
    public void onBackArrow(View v) {
        super.onBackPressed();
    }

    /**
     * Each line is split on plain commas; lines with fewer than 10 fields are skipped, e.g. a line
     * with 12 fields is kept and one with 9 is dropped, and fields 1 and 8 are passed to Prefix.
     */
    private void loadPrefixes() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.countries)))) {
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                String[] data = mLine.split(",");
                if (data.length >= 10) {
                    Prefix prefix = new Prefix(data[1], data[8]);
                    prefixes.add(prefix);
                }
            }
        } catch (IOException e) {
            // On a read error the lines read so far stay in the list.
            Log.printStackTrace(e);
        }
        // Called after the try block, so the list is shown even when reading stopped early,
        // possibly empty.
        setUpListLocationPrefix();
    }
}
