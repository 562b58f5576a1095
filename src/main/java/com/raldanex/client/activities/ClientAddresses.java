/*
 * Lets the user pick an address and returns it to the caller under result code 116. Addresses come
 * either from a paged server list of past or favourite addresses, or from map suggestions once a
 * filter is typed. Two toggles pick the tab through status (0 for history, 1 for favourites);
 * changing tab clears the filter, and the now-empty filter reloads the first page. Typing
 * schedules getSuggestions after a 200 ms pause, which the next keystroke cancels. Both loaders
 * fill the shared addresses list behind the adapter, and each drops a reply whose tab or term has
 * changed since it was sent.
 */
package com.raldanex.client.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.LoadMoreListView;
import com.talnotix.conceptlib.utils.Log;
import com.talnotix.conceptlib.utils.OnLoadMoreListener;
import com.raldanex.client.R;
import com.raldanex.client.adapters.ClientAddressesListAdapter;
import com.raldanex.client.datasets.Addresses;
import com.raldanex.client.datasets.City;
import com.raldanex.client.map.GetSuggestions;
import com.raldanex.client.map.MapUtils;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAddresses extends FragmentActivity {
	
	/**
	 * Pause between the last keystroke and the suggestion request it triggers.
	 */
	private final long DELAY=200; // milliseconds
	private String searchTerm = "";
	/**
	 * Replaced on every non-empty keystroke, while beforeTextChanged cancels the previous one, so
	 * only the last task scheduled in a burst of typing runs.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Centre for the suggestion search; both stay 0.0 unless the intent carries them.
	 */
	private double lat, lng;
	
	private ClientAddressesListAdapter adapter;
	
	private LoadMoreListView list;
	
	private ToggleButton favorites;
	private ToggleButton history;
	private EditText filter;
	
	private ProgressBar progressBar;
	/**
	 * Rows behind the list. Every clear, add or remove below is followed by notifyDataSetChanged.
	 */
	private final ArrayList<Addresses> addresses = new ArrayList<Addresses>();
	/**
	 * Tab sent to the server: 0 after history is selected, 1 after favourites. It starts at 0 to
	 * match history being the disabled, active tab at start.
	 */
	private int status=0;
	
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.client_addresses);
	    
	    setUpBackButtonListeners();
	    
	    list=(LoadMoreListView)findViewById(R.id.addressesList);
	    
	    history=(ToggleButton)findViewById(R.id.history);
	    favorites=(ToggleButton)findViewById(R.id.favorites);
	    
	    
	    adapter=new ClientAddressesListAdapter(this, addresses);
	    
	    // The active tab's button is disabled so it can't be clicked again; history starts active,
	    // matching status 0.
	    history.setEnabled(false);
	    favorites.setEnabled(true);
	    
	    
	    filter=(EditText)findViewById(R.id.addressFilter);
	    progressBar=(ProgressBar)findViewById(R.id.progress_bar);
	    
	    // Passing false shows the keyboard on the filter. Passing true starts
	    // the window with the keyboard hidden.
	    if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("keyboard"))showOrHideKeyboard(filter,false);
	    else showOrHideKeyboard(filter,true); 
	    
	    // lat is read under the same check as lng, so the caller is expected to pass both.
	    if(getIntent().hasExtra("lng")){
			lat = getIntent().getExtras().getDouble("lat");
			lng = getIntent().getExtras().getDouble("lng");
		}
	    
	    
	    
	    history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// A ToggleButton flips its own checked state before this runs, so the other toggle
				// is set to the opposite.
				favorites.setChecked(!history.isChecked());
				
				if(history.isChecked()){
					
					
					history.setEnabled(false);
					favorites.setEnabled(true);
					status=0;
					
					
					// Clearing the filter fires the TextWatcher, whose empty-term branch reloads
					// page one for the new status.
					filter.setText("");
				}
				
			}
		});

	    favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				history.setChecked(!favorites.isChecked());
				
				if(favorites.isChecked()){
					
					
					favorites.setEnabled(false);
					history.setEnabled(true);
					status=1;

					
					
					
					filter.setText("");
				}
				
			}
		});
	    
	    
	    list.setAdapter(adapter);
	    list.setOnLoadMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				getData(false);
				
			}
		});
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent data=new Intent();
				Addresses address=addresses.get(position);
				
				// Each field goes back under its own extra key for the caller to read after result
				// code 116.
				data.putExtra("city", address.city);
				data.putExtra("street", address.street);
				data.putExtra("number", address.nr);
				data.putExtra("building", address.building);
				data.putExtra("unit", address.unit);
				data.putExtra("lat", address.lat);
				data.putExtra("lng", address.lng);
				
				Log.d(address.lat+"   "+address.lng);
				// The keyboard is hidden before finish so it doesn't stay open over the caller's
				// screen.
				hideKeyboard(filter);
				
				setResult(116, data);
				finish();
				
			}
		});
	    
	    
	    filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchTerm = s.toString();
				
				// Example: typing a then b quickly cancels the timer for a in beforeTextChanged,
				// so one suggestion request runs, for ab, 200 ms after the last key.
				if(searchTerm.length() > 0){
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getSuggestions();
								}
							});

						}
					}, DELAY);
				}else{
					// An empty filter returns to the server list for the current tab, clearing it
					// and showing progress.
					getData(true);
				}
			}
			public void afterTextChanged(final Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				// Cancels the pending suggestion task before the text changes; this is the other
				// half of the debounce.
				if(timer != null){
					timer.cancel();
				}
				
				
			}
		});
	    
	    getData(true);
	    
	}

	@Override
	public void onBackPressed() {
		hideKeyboard(filter);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the latest timer so its pending suggestion task does not run after the activity is
		// gone.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Requests one page of 20 for the current status. With showProgress true it starts over by
	 * clearing the rows first; with false, used by load-more, it appends. The offset is the
	 * adapter's current count, for example 40 after two full pages.
	 */
	private void getData(boolean showProgress) {
		
		if(showProgress){
			addresses.clear();
			adapter.notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
			
		}
		
		
		ArrayList<Pair<String,String>> pairs=new ArrayList<Pair<String,String>>();
		pairs.add(new Pair<String, String>("token", SessionManager.userToken));
		pairs.add(new Pair<String, String>("status", status+""));
		pairs.add(new Pair<String, String>("limit", "20"));
		pairs.add(new Pair<String, String>("offset", adapter.getCount()+""));
		
		
		
		if(searchTerm.length() > 0) {
			pairs.add(new Pair<String, String>("searchTerm", searchTerm));
		}
		
		final int forStatus = status;
		new JSONReader("https://app.company.example/api/client-fav-address-limit-get.php", pairs,new JSONReader.OnCompleteListener() {
			
			@Override
			public void onComplete(JSONObject response, boolean code) {
				// A late answer for the tab left meanwhile is dropped.
				if(forStatus != status) return;
				progressBar.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				if(code)
				{
					try {
						
						// Each element of data becomes one Addresses row. On a parse error the
						// rows added before it are kept.
						JSONArray data=response.getJSONArray("data");
						for(int i=0;i<data.length();i++)
						{
							Addresses addr=new Addresses(data.getJSONObject(i));
							
							
							addresses.add(addr);
							
							Log.d(addr.toString());
							
						}
						
						
						
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				// Every answer ends the load, an empty or failed page too.
				list.onLoadMoreComplete();
				Log.d(adapter.getCount());
				adapter.notifyDataSetChanged();
				
			}
		});
		
		
	}
	
	/**
	 * Replaces the rows with map suggestions for the current term, searched inside a bounding box
	 * that MapUtils builds around lat and lng.
	 */
	private void getSuggestions(){
		
		addresses.clear();
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.VISIBLE);
		list.setVisibility(View.INVISIBLE);

		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lng);
	
		// The distance passed to the bounding box is 30 when ServerData has a city and 10
		// otherwise; the city's own radius is only logged.
		int distance = 10;						// default to 10
		City city = ServerData.getInstance().getCity();
		if(city != null){
			Log.d("city radius is: " + city.radius);
			distance = 30;
		}
		
		
		final String term = searchTerm;
		new GetSuggestions(MapUtils.calculateBoundingBox(location, searchTerm, distance), new GetSuggestions.OnComplete() {
			@Override
			public void onComplete(ArrayList<Addresses> result) {
				// Suggestions for a filter since changed or cleared (a tab switch clears it) are dropped.
				if(!term.equals(searchTerm)) return;
				progressBar.setVisibility(View.INVISIBLE);
				list.setVisibility(View.VISIBLE);
				addresses.addAll(result);
				
				adapter.notifyDataSetChanged();
				// Also ends any pending load-more state of the list.
				list.onLoadMoreComplete();
			}
		});
	}
	
	
	
	
	private void setUpBackButtonListeners() {
	    
        View.OnClickListener backAction = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideKeyboard(filter);
				finish();
				
			}
		};
        
        
        ImageButton back=(ImageButton)findViewById(R.id.topBack);
        back.setOnClickListener(backAction);
        // The whole top bar acts as back too, and both paths hide the keyboard before closing.
        findViewById(R.id.topBarWrapper).setOnClickListener(backAction);
		
	}
	
	/**
	 * Unmarks a favourite on the server. The row's status becomes 0 only when the reply reports
	 * success and stays unchanged otherwise.
	 */
	private void removeFavoriteAddress(final Addresses item){
		
		List<Pair<String,String>> pairs=new ArrayList<Pair<String,String>>();
		pairs.add(new Pair<String, String>("token", SessionManager.userToken));
		pairs.add(new Pair<String, String>("id", item.id+""));
		new JSONReader("https://app.company.example/api/client-fav-address-delete.php", pairs,new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject response, boolean code) {
				if(code)
				{
					item.status = 0;
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Mirror of removeFavoriteAddress: marks the address as a favourite and sets its status to 1
	 * only on success.
	 */
	private void addFavoriteAddress(final Addresses item){
		
		List<Pair<String,String>> pairs=new ArrayList<Pair<String,String>>();
		pairs.add(new Pair<String, String>("token", SessionManager.userToken));
		pairs.add(new Pair<String, String>("id", item.id+""));
		new JSONReader("https://app.company.example/api/client-fav-address-add.php", pairs,new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject response, boolean code) {
				if(code)
				{
					item.status = 1;
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	
	/**
	 * Toggles the favourite mark of the row at position: status 1 sends a delete, any other status
	 * sends an add.
	 */
	public void notifyClick(int position){
		Log.d("notifiy click: " + position);
		
		if(addresses.get(position).status == 1)						removeFavoriteAddress(addresses.get(position));
		else														addFavoriteAddress(addresses.get(position));
		
	}
	
	
	private void showOrHideKeyboard(View editText,boolean hide){
	    InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    
	    // hide only selects between hiding through the window's soft-input mode and showing the
	    // keyboard for editText.
	    if(hide) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    else imm.showSoftInput(editText, 0);
    }
	
	private void hideKeyboard(View editText){
	    InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
    
	    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
    }
	
	
	/**
	 * Takes the row from the adapter and passes the delete to AlertManager. That object is removed
	 * from addresses only when the reply given to the listener reports success.
	 */
	public void deleteAddress(int position){
		final Addresses address = adapter.getItem(position);
		
		AlertManager.deleteAddressAlert(this, address, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject response, boolean code) {
				if(code){			
					addresses.remove(address);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		
		
	}

}
