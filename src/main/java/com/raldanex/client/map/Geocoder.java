/*
 * Resolves a place name to a "lat,lng" string with the platform geocoder on a background thread
 * and hands the result to OnComplete on the UI thread.
 */
package com.raldanex.client.map;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import com.talnotix.conceptlib.utils.Log;

import java.io.IOException;
import java.util.List;

class Geocoder extends AsyncTask<String, String, String> {
	private final Context ctx;
	private final OnComplete ocl;
	
	interface OnComplete {
		void onComplete(boolean complete, String latlng);
	}
	
	Geocoder(Context ctx, OnComplete ocl) {
		this.ctx = ctx;
		this.ocl = ocl;
	}
	
	@Override
	protected String doInBackground(String... params) {
		android.location.Geocoder geocoder =  new android.location.Geocoder(ctx);
		 try {
			 Log.d(params[0]);
			    // Asks for at most one match.
			    List<Address> addressList = geocoder.getFromLocationName(params[0] , 1);
				// Null for no match (an empty or null list) or an IOException.
				if (addressList != null && addressList.size() > 0) {
					return addressList.get(0).getLatitude() + "," + addressList.get(0).getLongitude();
				} else return null;
			} catch (IOException e) {
				Log.printStackTrace(e);
				return null;
			}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The flag passed is always true; a null result is how no match or an IOException shows
		// up, so callers must check it.
		ocl.onComplete(true, result);
	}
}
