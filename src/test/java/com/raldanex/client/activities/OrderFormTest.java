/*
 * Fills the order form on the main screen in three ways and checks, through lastOrder, the order
 * the backend received. The first path uses ride options, the airport shortcut and the start fee.
 * The second uses a destination picked on the map in a city left with one service type. The third
 * comes from a deep link that carries pickup and destination coordinates. Each path ends when the
 * main screen starts ChooseDriverActivity, and only then is the stored order read.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.raldanex.client.OrderTestBase;
import com.raldanex.client.R;
import com.raldanex.client.server.ServerData;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderFormTest extends OrderTestBase {

	@Test
	public void optionsAirportAndStartFeeGoIntoTheOrder() throws Exception {
		ClientTaxiClient main = mainScreen();
		// The first confirm only opens the details panel; the second confirm, after the options
		// are set, submits the order.
		tap(main, R.id.confirmAddress);
		assertEquals(View.VISIBLE, main.findViewById(R.id.orderDetailsLayout2).getVisibility());
		assertEquals("Arcadia, Bulevardul Teilor", text(main, R.id.street));
		tap(main, R.id.order_ac);
		tap(main, R.id.order_animal);
		tap(main, R.id.otopeni);
		((SeekBar) main.findViewById(R.id.maxValue)).setProgress(10);
		// With progress 10 the label reads 15 lei, and the order later carries maxInitCost 15.
		assertEquals("15 lei", text(main, R.id.maxAmount));

		tap(main, R.id.confirmAddress);
		tapInDialog(R.id.btn_accept); // the start fee
		ListView services = ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView);
		// Three service types are offered; item 1 is clicked, and the order reports premium 3 for
		// it.
		assertEquals(3, services.getAdapter().getCount());
		services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
		tapInDialog(R.id.btn_accept);
		waitForStarted(main, ChooseDriverActivity.class);

		JSONObject order = lastOrder();
		assertEquals(1, order.getInt("opt_ac"));
		assertEquals(0, order.getInt("opt_smoking"));
		assertEquals(1, order.getInt("opt_animal"));
		assertEquals(3, order.getInt("premium"));
		assertEquals("1", order.getString("payInitialDistance"));
		assertEquals(15, order.getInt("maxInitCost"));
		JSONObject dest = order.getJSONObject("dest");
		// The airport shortcut gives a destination of type 1 at fixed coordinates.
		assertEquals(1, dest.getInt("type"));
		assertEquals(44.571422, dest.getDouble("lat"), 1e-6);
		assertEquals(26.074756, dest.getDouble("lng"), 1e-6);
	}

	@Test
	public void mapSelectedDestinationIsEstimatedAndOrderedWithoutStartFee() throws Exception {
		ClientTaxiClient main = mainScreen();
		// Removing entries 1 and 2 leaves one service type, so no service question is asked and
		// the order carries premium 1.
		ServerData.getInstance().serviceTypes.subList(1, 3).clear(); // a city with one service type
		tap(main, R.id.confirmAddress);
		// Asking for a cost estimate with no destination yet only toasts destination_empty.
		tap(main, R.id.costControl);
		assertEquals(main.getString(R.string.destination_empty), ShadowToast.getTextOfLatestToast());

		tap(main, R.id.map_select);
		MapSelectActivity select = next(main, MapSelectActivity.class);
		double startLat = select.getIntent().getDoubleExtra("lat", 0); // the picked point, not the map's centre under the form
		// Dragging the map to this point makes the select screen look up its address, which
		// arrives later and is therefore polled.
		dragTo(select.findViewById(R.id.mapSelect), 44.46, 26.02);
		waitUntil("address of the motorway", () -> text(select, R.id.selectAddress).startsWith("Autostrada Soarelui "));
		String address = text(select, R.id.selectAddress);
		tap(select, R.id.selectConfirm);
		giveResult(main, select);
		// The returned result fills the destination field with the same address the select screen
		// showed.
		assertEquals(address, text(main, R.id.destinationEditText));

		// Worked: 8 × 1.39 = 11.12, × 1.1 = 12.232, which rounds up to 13.
		tap(main, R.id.costControl); // 6.4 km: (6 + 2) * 1.39 * 1.1, rounded up
		String cost = main.getString(R.string.cost_value, 13.0);
		// The estimate shows as an alert message, polled until it equals cost_value formatted with
		// 13.0.
		waitUntil(cost, () -> cost.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		tap(main, R.id.alta_localitate);
		// startAparat was checked, so one tap clears it; with it unchecked no start-fee dialog
		// appears and payInitialDistance is 0.
		tap(main, R.id.startAparat);
		assertFalse(((CheckBox) main.findViewById(R.id.startAparat)).isChecked());
		tap(main, R.id.confirmAddress);
		waitForStarted(main, ChooseDriverActivity.class);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertFalse("no start fee or service question", shown != null && shown.isShowing());

		JSONObject order = lastOrder();
		assertEquals(1, order.getInt("premium"));
		assertEquals(order.getDouble("lat"), startLat, 1e-6);
		assertEquals("0", order.getString("payInitialDistance"));
		JSONObject dest = order.getJSONObject("dest");
		// A map-picked destination has type 3, keeps the looked-up address, and matches the drag
		// point to within 1e-4.
		assertEquals(3, dest.getInt("type"));
		assertEquals(address, dest.getString("address"));
		assertEquals(44.46, dest.getDouble("lat"), 1e-4);
		assertEquals(26.02, dest.getDouble("lng"), 1e-4);
	}

	@Test
	public void deepLinkOpensTheFormWithBothAddresses() throws Exception {
		signIn("token-ana");
		// The link's start and end coordinates fill both address fields, and the pickup's house
		// number shows as 30.
		ClientTaxiClient main = startApp(new Intent(Intent.ACTION_VIEW,
				Uri.parse("taxiclient://order?startLat=44.437949&startLng=26.086475&endLat=44.4400&endLng=26.1000")));
		waitUntil("order form", () -> main.findViewById(R.id.orderDetailsLayout2).getVisibility() == View.VISIBLE);
		assertEquals("Arcadia, Strada Castanilor", text(main, R.id.street));
		assertEquals("30", text(main, R.id.order_number));
		assertEquals("Strada Morii Noi", text(main, R.id.destinationEditText));

		// Runs the loop 1500 ms so the form's pending work settles before the order is submitted.
		runFor(1500);
		// This tap sets startAparat, and the start-fee dialog that follows is accepted.
		tap(main, R.id.startAparat);
		tap(main, R.id.confirmAddress);
		tapInDialog(R.id.btn_accept);
		waitForStarted(main, ChooseDriverActivity.class);
		JSONObject order = lastOrder();
		// The pickup is checked only to 1e-4, while the destination keeps the link's values to
		// 1e-6.
		assertEquals("pickup", 44.437949, order.getDouble("lat"), 1e-4);
		assertEquals(26.086475, order.getDouble("lng"), 1e-4);
		assertEquals("destination", 44.44, order.getJSONObject("dest").getDouble("lat"), 1e-6);
		assertEquals(26.1, order.getJSONObject("dest").getDouble("lng"), 1e-6);
	}
}
