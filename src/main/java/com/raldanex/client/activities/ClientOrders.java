/*
 * Shows the client's orders in a LoadMoreListView and fetches them from the server 20 at a time.
 * Each request uses the adapter's current count as its offset, so each page continues after the
 * rows already shown. Tapping a row opens ClientOrdersDetails with that Order. The public
 * deleteOrder removes a row after AlertManager's delete call reports success. The orders list is
 * shared by the adapter, the fetch callback and deleteOrder.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.LoadMoreListView;
import com.talnotix.conceptlib.utils.Log;
import com.talnotix.conceptlib.utils.OnLoadMoreListener;
import com.raldanex.client.R;
import com.raldanex.client.adapters.ClientOrdersListAdapter;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.datasets.Order;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Contine o lista de comenzi. Elementele listei se incarca in continuare dupa scrollare.
 *
 * La click se deschid detaliile comenzii selectate.
 */
public class ClientOrders extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_orders);
		progressDialog=new CustomizedProgressDialog(this);
		// The adapter wraps the same orders list that getOrders appends to. It must exist before
		// getOrders runs, because getOrders reads its count for the offset.
		adapter=new ClientOrdersListAdapter(this,orders);
		list=(LoadMoreListView)findViewById(R.id.orderList);
		list.setAdapter(adapter);
		setUpBackButtonListeners();
		getOrders();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Order order=adapter.getItem(position);
				Intent intent=new Intent(ClientOrders.this,ClientOrdersDetails.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}
		});

		list.setOnLoadMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				getOrders();

			}
		});

	}

	private LoadMoreListView list;
	private ClientOrdersListAdapter adapter;
	/**
	 * Rows are added only in getOrders' callback and removed only in deleteOrder; each change is
	 * followed by notifyDataSetChanged.
	 */
	private final ArrayList<Order> orders=new ArrayList<Order>();	
	private CustomizedProgressDialog progressDialog;
	
	private void setUpBackButtonListeners()
	{
		View.OnClickListener backClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			}
		};
		ImageButton backButton=(ImageButton)findViewById(R.id.topBack);
		View wrapper=findViewById(R.id.topBarWrapper);
		backButton.setOnClickListener(backClickListener);
		wrapper.setOnClickListener(backClickListener);
	}

	private void getOrders()
	{
		progressDialog.show();
		List<Pair<String, String>> params=new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("token",SessionManager.userToken));
		params.add(new Pair<String, String>("limit","20"));
		// The offset equals the number of rows already loaded, so after two full pages it is "40".
		params.add(new Pair<String, String>("offset",adapter.getCount()+""));
		new JSONReader("https://app.taxi-client.example/api/client-orders-limit-get.php", params, new JSONReader.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result, boolean stare) {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				if(stare){
					try {
						// If a JSONException occurs partway through a page, the rows added before
						// it stay in the list.
						JSONArray rows=result.getJSONArray("data");
						for(int i=0;i<rows.length();i++){
							orders.add(new Order(rows.getJSONObject(i)));
						}
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}



				}
				// Every answer ends the load, a failed page too, so scrolling asks for it again.
				list.onLoadMoreComplete();
				adapter.notifyDataSetChanged();		
			}
		});
	}

	public void deleteOrder(final Order order)
	{
		AlertManager.deleteOrderAlert(this, order, new JSONReader.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject result, boolean stare) {
				// The row is removed locally only when the delete succeeds; on failure it stays
				// visible.
				if(stare){
					orders.remove(order);
					adapter.notifyDataSetChanged();
				}
			}
		});	
	}
}
