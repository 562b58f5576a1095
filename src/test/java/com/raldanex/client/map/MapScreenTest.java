/*
 * Robolectric tests of the main map screen: the address shown for the map centre, the GPS button,
 * the side menu, address search and the taxi radar. The search and radar screens it opens close
 * with a choice. Their result is handed back to the main screen through giveResult, after which
 * the order form must show the chosen address.
 */
package com.raldanex.client.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.raldanex.client.OrderTestBase;
import com.raldanex.client.R;
import com.raldanex.client.activities.ClientAddresses;
import com.raldanex.client.activities.ClientRadarActivity;
import com.raldanex.client.activities.ClientTaxiClient;

import org.junit.Test;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import backend.Backend;

public class MapScreenTest extends OrderTestBase {

	@Test
	public void movingTheMapShowsTheAddressAndGpsRecentres() throws Exception {
		ClientTaxiClient main = mainScreen();
		assertTrue(text(main, R.id.reversGeocodingAddress).startsWith("Bulevardul Teilor "));
		MapView map = main.findViewById(R.id.mapClient);

		// Dragging to another point must reverse-geocode the new centre, and that answer arrives
		// later, hence the wait.
		dragTo(map, 44.4380, 26.0865);
		waitUntil("address of the new centre", () -> text(main, R.id.reversGeocodingAddress).startsWith("Strada Castanilor "));

		tap(main, R.id.gpsLocation);
		// GPS recentres the map at once, to within 0.0001 of LAT and LNG, while the address for it
		// is awaited.
		assertTrue(distance(map.getMapCenter(), LAT, LNG) < 0.0001);
		waitUntil("address of the fix", () -> text(main, R.id.reversGeocodingAddress).startsWith("Bulevardul Teilor "));

		DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
		tap(main, R.id.hamburgerIconClient);
		// The drawer opens through an animation, so each poll moves it on before asking whether it
		// is open.
		waitUntil("drawer open", () -> {
			drawer.computeScroll(); // the frames that move it
			return drawer.isDrawerOpen(GravityCompat.START);
		});
		assertEquals("Ana Pop", text(main, R.id.menu_item_name));
	}

	@Test
	public void searchedAddressOpensTheOrderForm() throws Exception {
		ClientTaxiClient main = mainScreen();
		tap(main, R.id.searchIcon);
		ClientAddresses search = next(main, ClientAddresses.class);
		// The search screen is opened with the keyboard extra set to true.
		assertTrue(search.getIntent().getBooleanExtra("keyboard", false));
		ListView list = search.findViewById(R.id.addressesList);
		// The progress bar hiding marks the address history as loaded before any filter text is
		// typed.
		waitUntil("history", () -> search.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);

		((EditText) search.findViewById(R.id.addressFilter)).setText("castanilor 12");
		// Typing replaces the history with suggestions, and exactly one is expected for this text.
		waitUntil("one suggestion instead of the history", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Picking the suggestion finishes the search screen, and giveResult passes its result back
		// to the main screen.
		assertTrue(search.isFinishing());
		giveResult(main, search);

		assertEquals(View.VISIBLE, main.findViewById(R.id.orderDetailsLayout2).getVisibility());
		// The street line is the city and street, with the house number in its own field.
		assertEquals("Arcadia, Strada Castanilor", text(main, R.id.street));
		assertEquals("12", text(main, R.id.order_number));
	}

	@Test
	public void radarShowsNearTaxisAndOrdersFromThere() throws Exception {
		ClientTaxiClient main = mainScreen();
		tap(main, R.id.radarButton);
		ClientRadarActivity radar = next(main, ClientRadarActivity.class);
		MapView map = radar.findViewById(R.id.mapClients);
		// The taxi markers are read from the first overlay of the radar map.
		ItemizedIconOverlay<?> taxis = (ItemizedIconOverlay<?>) map.getOverlays().get(0);
		waitUntil("taxis on the radar", () -> taxis.size() > 0);
		// The radar must show as many taxis as the backend lists drivers.
		assertEquals(new JSONObject(Backend.control("drivers")).getJSONArray("data").length(), taxis.size());
		controllers.get(controllers.size() - 1).pause().resume(); // a short look away while the map zooms out
		// The zoom level is read after the pause and resume and must still drop afterwards, so the
		// zoom-out continues after the pause.
		int zoom = map.getZoomLevel();
		waitUntil("the map zooming out on", () -> map.getZoomLevel() < zoom);

		tap(radar, R.id.orderTaxi);
		// Ordering from the radar closes it, and the form opens at the radar's address, here the
		// same street as at the start.
		assertTrue(radar.isFinishing());
		giveResult(main, radar);
		assertEquals(View.VISIBLE, main.findViewById(R.id.orderDetailsLayout2).getVisibility());
		assertEquals("Arcadia, Bulevardul Teilor", text(main, R.id.street));
	}
}
