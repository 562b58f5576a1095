/*
 * Drives the stored-addresses screen, opened from the main screen's drawer, against the backend
 * replacement. After each user action it checks that the backend's "addresses" and "orders"
 * records follow. openAddresses signs in, starts the app and waits for the two seeded history
 * rows, so each test starts from the same list. The long test walks through the tabs, the star,
 * filtering into search suggestions, a confirmed delete, and picking an address back into the
 * order form to place an order. The other tests cover a cancelled delete, a failed favourites load
 * and a suggestion named from its address parts.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.activities.ClientAddresses;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.datasets.Addresses;
import com.raldanex.client.server.ServerUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * Stored addresses from the drawer (request 116). token-ana has address 1 (Strada Castanilor 30,
 * unit B2, building 1, favourite) and address 2 (Bulevardul Teilor 45, history).
 */
public class AddressesTest extends OrdersAndListsBase {

	/**
	 * Kept by openAddresses so that the first test can hand the addresses screen's result back to
	 * the main screen.
	 */
	private ClientTaxiClient main;

	private ClientAddresses openAddresses() throws Exception {
		signIn("token-ana");
		main = startApp();
		ClientAddresses addresses = openFromDrawer(main, R.id.addresses, ClientAddresses.class);
		ListView list = addresses.findViewById(R.id.addressesList);
		// A count of two means the history tab holds both seeded addresses; the tests index rows 0
		// and 1 on that basis.
		waitUntil("history", () -> list.getAdapter().getCount() == 2);
		return addresses;
	}

	/**
	 * The waits below read 1 here as a favourite and 0 as not.
	 */
	private static long status(long address) {
		return byId(control("addresses"), address).optLong("status");
	}

	private static ToggleButton star(ListView list, int position) {
		return row(list, position).findViewById(R.id.favorite);
	}

	@Test
	public void addressesShowTabsFilterStarDeleteAndPickIntoTheOrder() throws Exception {
		ClientAddresses addresses = openAddresses();
		ListView list = addresses.findViewById(R.id.addressesList);
		// Address 2 is in row 0 without a star, and favourite address 1 is in row 1, with its
		// block and entrance on a second line.
		assertEquals("Arcadia, Bulevardul Teilor 45", text(row(list, 0), R.id.line1));
		assertEquals("Arcadia, Strada Castanilor 30\nbloc B2 scara 1", text(row(list, 1), R.id.line1));
		assertFalse(star(list, 0).isChecked());
		assertTrue(star(list, 1).isChecked());

		// In the favourites tab only address 1 is left, so row 0 is address 1; unstarring it must
		// reach the backend as status 0.
		addresses.findViewById(R.id.favorites).performClick();
		waitUntil("favourites", () -> list.getAdapter().getCount() == 1);
		star(list, 0).performClick();
		waitUntil("no longer a favourite", () -> !star(list, 0).isChecked() && status(1) == 0);
		addresses.findViewById(R.id.history).performClick();
		waitUntil("history again", () -> list.getAdapter().getCount() == 2);
		// Back in history, row 0 is address 2, and starring it must set its stored status to 1.
		star(list, 0).performClick();
		waitUntil("a favourite now", () -> star(list, 0).isChecked() && status(2) == 1);

		EditText filter = addresses.findViewById(R.id.addressFilter);
		filter.setText("Castan");
		// A non-empty name marks a search suggestion; the stored rows checked below have empty
		// names.
		waitUntil("suggestions", () -> list.getAdapter().getCount() > 0 && ((Addresses) list.getAdapter().getItem(0)).name.length() > 0);
		assertTrue(text(row(list, 0), R.id.line1).startsWith("Arcadia, Strada Castanilor"));
		// A suggestion has no delete button.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete_btn).getVisibility());
		filter.setText("");
		waitUntil("stored addresses again", () -> list.getAdapter().getCount() == 2
				&& ((Addresses) list.getAdapter().getItem(0)).name.isEmpty());

		row(list, 0).findViewById(R.id.delete_btn).performClick();
		// Confirms the delete of row 0, whose city and street end the dialog text in the form the
		// app writes them.
		assertTrue(answerAlert(YES).endsWith("Arcadia ,Bulevardul Teilor 45"));
		waitUntil("address deleted", () -> list.getAdapter().getCount() == 1);
		// The delete must reach the backend, not only the list.
		assertNull(byId(control("addresses"), 2));

		// Picking a row finishes the screen with a result, which the test passes to the main
		// screen through its shadow.
		tapRow(list, 0);
		assertTrue(addresses.isFinishing());
		shadowOf(main).receiveResult(opened, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		View form = main.getWindow().getDecorView();
		// The picked address is split into the street, number, block and entrance fields of the
		// order form.
		assertEquals("Arcadia, Strada Castanilor", text(form, R.id.street));
		assertEquals("30", text(form, R.id.order_number));
		assertEquals("B2", text(form, R.id.order_block));
		assertEquals("1", text(form, R.id.order_scara));
		assertEquals(View.VISIBLE, main.findViewById(R.id.orderDetailsLayout2).getVisibility());

		// The order is placed only once the server connection reports ready.
		waitUntil("socket ready", () -> ServerUtils.getInstance().ready());
		main.findViewById(R.id.startAparat).performClick();
		main.findViewById(R.id.confirmAddress).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
		waitForStarted(main, ChooseDriverActivity.class);
		waitUntil("order stored", () -> control("orders").length() == 1);
		// The order must refer to address id 1 without storing a new address, so exactly one
		// address remains.
		assertEquals("the stored address, not a copy", 1, control("orders").getJSONObject(0).getLong("address_id"));
		assertEquals(1, control("addresses").length());
	}

	@Test
	public void cancelledDeleteKeepsTheAddress() throws Exception {
		ClientAddresses addresses = openAddresses();
		ListView list = addresses.findViewById(R.id.addressesList);
		row(list, 0).findViewById(R.id.delete_btn).performClick();
		// After NO and half a second of running time, both the list and the backend must still
		// hold two addresses.
		answerAlert(NO);
		runFor(500);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, control("addresses").length());

		// Makes the favourites request answer HTTP 500; the screen must still hide its progress
		// bar and keep the list visible.
		Backend.control("fault", "path", "/api/client-fav-address-limit-get.php", "code", "500");
		addresses.findViewById(R.id.favorites).performClick();
		waitUntil("failed load ends", () -> addresses.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/** A search result without name details is named from its address. */
	@Test
	public void aSuggestionWithoutNameDetailsIsNamedFromItsAddress() throws Exception {
		// Search returns one result with only road and city, from which the app must build the
		// name "Arcadia, Strada Noua".
		Backend.control("fault", "path", "/search", "code", "200",
				"body", "[{\"lat\":\"44.43\",\"lon\":\"26.09\",\"address\":{\"road\":\"Strada Noua\",\"city\":\"Arcadia\"}}]");
		ClientAddresses addresses = openAddresses();
		ListView list = addresses.findViewById(R.id.addressesList);
		((EditText) addresses.findViewById(R.id.addressFilter)).setText("Noua");
		waitUntil("the suggestion", () -> list.getAdapter().getCount() == 1
				&& "Arcadia, Strada Noua".equals(((Addresses) list.getAdapter().getItem(0)).name));
	}
}
