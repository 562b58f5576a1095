/*
 * Lists the user's favourite or blocked drivers twenty at a time, with two toggles choosing
 * between them through the favorites flag. Each tab change empties items and requests the first
 * page again. Reaching the end of the list requests the next page at an offset equal to the
 * adapter's count. Replies for a tab that was left are ignored, and a successful delete removes
 * the driver locally.
 */
package com.raldanex.client.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.LoadMoreListView;
import com.talnotix.conceptlib.utils.Log;
import com.talnotix.conceptlib.utils.OnLoadMoreListener;
import com.raldanex.client.R;
import com.raldanex.client.adapters.DriversListAdapter;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.datasets.Driver;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientDrivers extends FragmentActivity {
	
	private DriversListAdapter adapter;
	private LoadMoreListView list;
	/**
	 * Rows handed to the adapter; replies append to it and deletes remove from it.
	 */
	private ArrayList<Driver> items;
	private ToggleButton fav,blocked;
	/**
	 * Picks the server status: true sends 1 (favourites), false sends 0 (blocked).
	 */
	private boolean favorites = true;
	/**
	 * Shown for each request and dismissed by the reply that matches the current tab.
	 */
	private CustomizedProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	
	    setContentView(R.layout.client_drivers);
	    progressDialog=new CustomizedProgressDialog(this);
	    items=new ArrayList<Driver>();
	    
	    initUi();
	    setUpBackButtonListeners();
	}
	
	private void setUpBackButtonListeners() {
	    
        View.OnClickListener backAction = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		};
        
        
        ImageButton back=(ImageButton)findViewById(R.id.topBack);
        back.setOnClickListener(backAction);
        findViewById(R.id.topBarWrapper).setOnClickListener(backAction);
    }   
	
	
	private void initUi() {
		
		list=(LoadMoreListView)findViewById(R.id.driversList);
		
	    adapter=new DriversListAdapter(this, items);
	    
	    
	    fav=(ToggleButton)findViewById(R.id.driverFav);
	    blocked=(ToggleButton)findViewById(R.id.driverBlocked);
	    
	    // The first load runs before the listeners are set and while favorites is still true, so
	    // the favourites tab fills first.
	    getDrivers();
	    
	    fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The tab change and reload run on every click, before the checked test; disabling
				// the active button keeps this from running on the tab already selected.
				blocked.setChecked(!fav.isChecked());
				
				favorites = true;
				clearItems();
				getDrivers();
				
				if(fav.isChecked()){
					fav.setEnabled(false);
					blocked.setEnabled(true);
				}
				
			}
		});
	    
	    
	    blocked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				favorites = false;
				fav.setChecked(!blocked.isChecked());
				
				
				clearItems();
				getDrivers();
				
				if(blocked.isChecked()){
					blocked.setEnabled(false);
					fav.setEnabled(true);
				}
			}
		});
	    
	    // Starts on favourites: its button is checked and disabled, matching favorites being true.
	    fav.setEnabled(false);
	    fav.setChecked(true);
	    
	    
	    list.setAdapter(adapter);
	    list.setOnLoadMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				
				getDrivers();
				
			}
		});
	    
		
	}
	
	private void clearItems(){
		items.clear();
	}
	
	
	/**
	 * Shows the dialog and fetches one page of 20 for the current tab. Example: with 20 drivers
	 * loaded the offset is 20, so the next page starts at the 21st.
	 */
	private void getDrivers() {
		
		progressDialog.show();
		
		ArrayList<Pair<String,String>> pairs=new ArrayList<Pair<String,String>>();
		pairs.add(new Pair<String, String>("token", SessionManager.userToken));
		
	
		if(favorites)											pairs.add(new Pair<String, String>("status", "1"));
		else 													pairs.add(new Pair<String, String>("status", "0"));
		
		pairs.add(new Pair<String, String>("limit", "20"));
		pairs.add(new Pair<String, String>("offset", adapter.getCount()+""));
		
		
		final boolean forFavorites = favorites;
		new JSONReader("https://app.company.example/api/client-fav-driver-limit-get.php", pairs, new JSONReader.OnCompleteListener() {
			
			@Override
			public void onComplete(JSONObject response, boolean code) {
				// A late answer for the tab left meanwhile is dropped.
				if(forFavorites != favorites) return;
				// A stale reply returns before this line, so the dialog stays up until the current
				// tab's reply arrives.
				if(progressDialog.isShowing())progressDialog.dismiss();
				
				if(code)
				{
					try {
						
						JSONArray data=response.getJSONArray("data");
						for(int i=0;i<data.length();i++)
						{
							
							// Rows parsed before a JSONException are kept.
							Driver driver=new Driver(data.getJSONObject(i));
							Log.d(driver.toString());
							items.add(driver);
						}
											
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				// Every answer ends the load, an empty or failed page too.
				list.onLoadMoreComplete();
				Log.d(adapter.getCount());
				
				// Tells the adapter which tab the rows belong to, only once that tab's rows are
				// in.
				adapter.setShowFavorites(favorites);
				adapter.notifyDataSetChanged();
			}
		});
		
		
	}
	
	
	/**
	 * Passes the confirmation and server call to AlertManager. items loses the driver only when
	 * the reply reports success.
	 */
	public void deleteDriver(final Driver item){
		AlertManager.deleteDriverAlert(this, item, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject response, boolean code) {
				if(code){
					items.remove(item);
					adapter.notifyDataSetChanged();
				}
				
			}
		});
		
	}
	

}
