/*
 * Shows a two-entry list, terms and conditions then privacy policy. Tapping an entry opens
 * WebPageActivity for the matching server page, with a header title. The back arrow and the top
 * bar both finish the activity.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.raldanex.client.R;

/** Afiseaza un meniu cu :
 * 		- Termeni si conditii
 * 		- Politica de confidentialitate
 *
 * Fiecare buton afiseaza informații dintr-o pagina de web.
 */
public class ClientLegalActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.client_list_about);
		
		// The back arrow and the whole top bar share this listener, so tapping either one finishes
		// the activity.
		View.OnClickListener backListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		};
		
		View topBarWrapper=findViewById(R.id.topBarWrapper);
		ImageButton back=(ImageButton)findViewById(R.id.topBack);
		
		topBarWrapper.setOnClickListener(backListener);
		back.setOnClickListener(backListener);
		
		setUpListMenu();
	}
	
	private void setUpListMenu()
	{
		ListView itemsList=(ListView)findViewById(R.id.listview);
		final Resources res=getResources();
		
		String[] list=new String[]{res.getString(R.string.TERMS_AND_CONDITIONS),res.getString(R.string.PRIVACY)};
		final ArrayAdapter<String> adapter=new ArrayAdapter<String>(ClientLegalActivity.this, R.layout.client_menu_about_details, R.id.menu_item_name,list);
		itemsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int selectedItem, long id) 
			{
					// The position follows the order of the list array: 0 is terms and 1 is
					// privacy, and any other position does nothing. Each branch passes the page
					// address as "url" and the title as "header".
					switch (selectedItem) {
						case 0:
							Intent terms=new Intent(ClientLegalActivity.this,WebPageActivity.class);
							terms.putExtra("url", "https://app.taxi-client.example/api/terms-get.php");
							terms.putExtra("header", res.getString(R.string.TERMS_AND_CONDITIONS));
							startActivity(terms);
							break;
						case 1:
							Intent privacy=new Intent(ClientLegalActivity.this,WebPageActivity.class);
							privacy.putExtra("url", "https://app.taxi-client.example/api/privacy-get.php");
							privacy.putExtra("header", res.getString(R.string.PRIVACY));
							startActivity(privacy);
						break;
					}

			}
		});

	}
}
