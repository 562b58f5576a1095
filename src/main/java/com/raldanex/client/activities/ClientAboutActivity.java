/*
 * Shows an about screen with a back bar and a three-row list. Tapping a row opens the legal
 * screen, an email chooser prefilled with recipient, subject and body, or the app-update screen. A
 * result code of 301 that reaches this activity is passed on to its caller before it closes.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.raldanex.client.R;

public class ClientAboutActivity extends FragmentActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.client_list_about);
	    
	    
	    // One listener serves both the whole top bar and its back button, so a tap on either
	    // closes the screen.
	    View.OnClickListener back=new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		};
	   
	   findViewById(R.id.topBarWrapper).setOnClickListener(back);
	   findViewById(R.id.topBack).setOnClickListener(back);
	    
	    setUpListMessages();
	}
	
	
	
	private void setUpListMessages() {
	    
	    ListView list=(ListView)findViewById(R.id.listview);
	    
	    
	    // The row order here must match the position cases in the click listener below: 0 is
	    // legal, 1 is contact, 2 is update.
	    String [] itemsArray = new String[]{
    		getString(R.string.LEGAL),
    		getString(R.string.CONTACT_US),
    		getString(R.string.APPUP_VERSION)
    		};
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter(this,R.layout.client_menu_about_details,R.id.menu_item_name,itemsArray);
	   
	    list.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	    
	    
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, final View arg1,
					int position, long arg3) {
				
				switch(position)
				{
					case 0:
						startActivity(new Intent(ClientAboutActivity.this,ClientLegalActivity.class));
					break;
					
					case 1:
						// ACTION_SEND with a text/plain type lets the chooser offer any app that
						// can send text, not only mail apps.
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"office@company.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Subject");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"Text");
						
						startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					break;
					
					case 2:
						startActivity(new Intent(ClientAboutActivity.this,ApplicationUpdateActivity.class));
					break;
					
					
				}
			}
	    });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code is ignored and this screen stays open.
		if(resultCode==301){
			setResult(301);
			finish();
		}
	}
}
