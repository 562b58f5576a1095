/*
 * Lets the user pick a point by moving the map under a fixed centre target. The map opens on the
 * "lat"/"lng" extras at zoom 17. Every scroll or zoom, after a 100 ms DelayedMapListener delay,
 * reverse-geocodes the current centre. Each reply overwrites address and its label. Confirm reads
 * the centre at that moment together with the latest address.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raldanex.client.R;
import com.raldanex.client.map.MapUtils;
import com.raldanex.client.map.ReverseGeocoder;

import java.util.Locale;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;

/**
 * Picks a destination: the point under the centre target, opened on the "lat"/"lng" extras. The
 * address under the centre is reverse-geocoded after each move. Confirm returns RESULT_OK with
 * "address" (String), "lat" and "lng" (double).
 */
public class MapSelectActivity extends FragmentActivity {

	private MapUtils mapUtils;
	private TextView addressView;
	/**
	 * Stays "" until a geocoding reply arrives or when a reply has no parts; confirm then falls
	 * back to coordinates.
	 */
	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_map_select);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.topBarWrapper).setOnClickListener(back);
		findViewById(R.id.topBack).setOnClickListener(back);

		addressView = (TextView) findViewById(R.id.selectAddress);

		MapView map = (MapView) findViewById(R.id.mapSelect);
		mapUtils = new MapUtils(map, this);
		mapUtils.setUpMap();
		Location start = new Location("");
		// These defaults apply when the caller passes no coordinates.
		start.setLatitude(getIntent().getDoubleExtra("lat", 44.4332));
		start.setLongitude(getIntent().getDoubleExtra("lng", 26.0913));
		mapUtils.setCenterNoAnimation(start, 17f);
		// Moving the map programmatically raises no listener event here, so the starting point is
		// looked up explicitly.
		requestReverseGeocode();

		map.setMapListener(new DelayedMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				requestReverseGeocode();
				// Returning false leaves the event unconsumed.
				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				requestReverseGeocode();
				return false;
			}
		}, 100));

		findViewById(R.id.selectConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Location center = mapUtils.getCenter();
				Intent result = new Intent();
				// Before any geocoding answer the coordinates stand in for the address.
				result.putExtra("address", address.length() != 0 ? address : String.format(Locale.US, "%.5f, %.5f", center.getLatitude(), center.getLongitude()));
				result.putExtra("lat", center.getLatitude());
				result.putExtra("lng", center.getLongitude());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	private void requestReverseGeocode() {
		// Each move starts its own lookup, and whichever callback runs last sets the address.
		new ReverseGeocoder(this, new ReverseGeocoder.OnGeocodeComplete() {
			@Override
			public void onComplete(String street, String number, String city) {
				// The parts are joined with a space and trimmed. For example, street "Main St ",
				// number "" and city "Town" become "Main St", then "Main St, Town". With only a
				// city the text is the city alone, and with all parts empty it is "".
				String text = (street.trim() + " " + number).trim();
				if (city.length() != 0)
					text = text.length() != 0 ? text + ", " + city : city;
				address = text;
				addressView.setText(address);
			}
		}).execute(mapUtils.getCenter());
	}
}
