/*
 * A dialog for rating a driver: it shows the driver's name and photo, takes a star rating, an
 * optional review text and a favourite or block choice, then posts them with the session token and
 * closes. The two toggles are kept mutually exclusive, and their listeners keep favouriteState in
 * step with whichever is checked. sendValues reads that field when send is pressed. Sending with
 * zero stars keeps the dialog open and shows an alert instead.
 */
package com.raldanex.client.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnotix.conceptlib.net.ImageDownload;
import com.talnotix.conceptlib.net.JSONReader;
import com.raldanex.client.R;
import com.raldanex.client.datasets.DriverDetails;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClientOrdersDriverReview extends Dialog {

	private final Activity act;
	private final DriverDetails driverDetails;

	public ClientOrdersDriverReview(Activity act, DriverDetails driverDetails) {
		super(act);
		// The no-title feature must be requested before setContentView, and initUi needs the
		// inflated layout for its findViewById calls, so these steps keep this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.client_orders_review);
		this.act = act;
		this.driverDetails = driverDetails;
		initUi();
	}

	private void initUi() {

		TextView name = (TextView) findViewById(R.id.reviewName);
		name.setText(driverDetails.name);
		ImageView img = (ImageView) findViewById(R.id.reviewImage);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		new ImageDownload(driverDetails.driver_id_photo, img);
		final EditText text = (EditText) findViewById(R.id.reviewText);
		final RatingBar rating = (RatingBar) findViewById(R.id.reviewRating);

		setUpBlockFavouriteActions();
		TextView cancel = (TextView) findViewById(R.id.reviewCancel);
		TextView send = (TextView) findViewById(R.id.reviewSend);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(text);
				ClientOrdersDriverReview.this.dismiss();
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero stars counts as no rating, so the dialog stays open and only the alert is
				// shown. Any other value is sent as text: 4 stars, widened from 4.0f to a double,
				// becomes "4.0".
				if (rating.getRating() != 0f) {
					hideKeyboard(text);
					sendValues(driverDetails.id, rating.getRating(), text.getText().toString(), favouriteState);
					ClientOrdersDriverReview.this.dismiss();
					AlertManager.alertThankYou(act);
				} else {
					AlertManager.noStarsNoRating(act);
				}
			}
		});

	}

	/**
	 * -1 means no choice, 1 favourite and 0 block; sendValues leaves the fav field out for -1.
	 */
	private int favouriteState = -1;
	private void setUpBlockFavouriteActions(){
		final ToggleButton favButton; 
		final ToggleButton blockButton;
		
		LinearLayout blockLayout = (LinearLayout)findViewById(R.id.reviewBlock);
		LinearLayout favoritesLayout = (LinearLayout)findViewById(R.id.reviewFavorites);
		blockLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
		favoritesLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});	
		favButton = (ToggleButton)findViewById(R.id.favButton);
		blockButton = (ToggleButton)findViewById(R.id.blockButton);
		
		
		// The stored status is applied before any change listener is attached. It shows on the
		// toggles without an alert and without changing favouriteState, so it is sent again only
		// if the user toggles.
		if (driverDetails.status == 0){
			blockButton.setChecked(true);
		}else if (driverDetails.status == 1){
			favButton.setChecked(true);
		}
		
		favButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Block is cleared before favouriteState is set, because clearing it runs the
				// block listener, which writes -1. In the other order a favourite would be sent as
				// no choice.
				if (isChecked){
					blockButton.setChecked(false);
				}
			
				
				if (isChecked){
					favouriteState = 1;
					AlertManager.favSelectedAlert(act);
				}else{
					favouriteState = -1;
				}
			}
		});
		blockButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {               
				// Favourite is unchecked first, as above, so its reset to -1 does not undo the block.
				if (isChecked){
					favButton.setChecked(false);
				}			

				if (isChecked){
					favouriteState = 0;
					AlertManager.blockSelectedAlert(act);
				}else{
					favouriteState = -1;
				}
			}
		});
	}

	/**
	 * Builds the form fields in the order token, driver_id, rating, review and, only when a choice
	 * was made, fav, and hands them to JSONReader with a listener that ignores the reply.
	 */
	private void sendValues(int driver_id, double rating, String text, int fav) {
		List<Pair<String, String>> data = new ArrayList<Pair<String,String>>();
		data.add(new Pair<String, String>("token", SessionManager.userToken));
		data.add(new Pair<String, String>("driver_id", driver_id + ""));
		data.add(new Pair<String, String>("rating", rating + ""));
		data.add(new Pair<String, String>("review", text));
		if(fav != -1){
			data.add(new Pair<String, String>("fav", fav + ""));
		}
		new JSONReader("https://app.service.example/api/review-driver-put.php", data,
				new JSONReader.OnCompleteListener() {

			@Override
			public void onComplete(JSONObject json, boolean sucess) {}
		});
	}


	/**
	 * Uses the given view's window token, so it is called before dismiss, while the text field is
	 * still attached to the dialog window.
	 */
	private void hideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

}
