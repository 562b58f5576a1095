/*
 * Lets the user pick English or Romanian from a two-item list and stores the choice under
 * "Language" in the "CommonPrefs" preferences. Picking the language already in use shows a toast;
 * another choice goes to AlertManager.changeLanguageAlert, after which changeLang saves the code,
 * applies the locale to the base context's resources, returns result 301 and finishes. setLang
 * reapplies the stored locale to any activity.
 */
package com.raldanex.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.utils.AlertManager;

import java.util.Locale;

public class ChooseLanguageActivity extends FragmentActivity{
    private Context ctx;
    /**
     * Language in use, read once in onCreate; it falls back to "ro" when nothing is stored.
     */
    private String currentLang;
    private String newLang = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_list_about);
        ctx = this;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        final ImageButton topBackButton = (ImageButton) findViewById(R.id.topBack);

        topBackButton.setOnClickListener(listener);
        // The list is built before currentLang is read; taps can only happen after onCreate
        // returns, so the value is set by then.
        setUpListMessages();
        getCurrentLanguage();
    }

    /**
     * An empty stored value falls back to "ro", the language setLang applies then.
     */
    private void getCurrentLanguage(){
        Log.d("getCurrentLanguage");
        SharedPreferences pre = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        currentLang = pre.getString("Language", "");
        if (currentLang.length() == 0){
            currentLang = "ro";
        }
    }


    private void setUpListMessages() {
        Log.d("setUpListMessages");

        ListView listview = (ListView) findViewById(R.id.listview);
        final String[] menuitems = {
                getString(R.string.ENGLISH_LANGUAGE_EN),
                getString(R.string.ROMANIAN_LANGUAGE_EN),
        };
        ArrayAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.client_menu_about_details, R.id.menu_item_name, menuitems);
        listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // List positions map to codes: 0 is "en", 1 is "ro"; any other position keeps
                // "ro".
                newLang = "ro";
                switch (position) {
                    case 0:
                        newLang = "en";
                        break;
                    case 1:
                        newLang = "ro";
                        break;
                }
                // Codes are compared ignoring case, so a stored "EN" counts as English.
                if (currentLang.equalsIgnoreCase(newLang)) {
                    Log.d("same language is clicked" + currentLang);
                    String alertMsg = String.format(getString(R.string.LANGUAGE_USED), menuitems[position]);
                    Toast.makeText(ctx, alertMsg, Toast.LENGTH_LONG).show();
                } else {
                    Log.d("language change alert" + currentLang + " " + newLang);
                    // The flag is true only when English is chosen; the item label and code go
                    // along for the alert.
                    AlertManager.changeLanguageAlert(ChooseLanguageActivity.this, newLang.equals("en"), menuitems[position], newLang);
                }
            }

        });


    }

    public void changeLang(String lang) {
        Log.d("changeLang" + currentLang + " " + newLang);
        // An empty code leaves preferences and locale unchanged and keeps the screen open.
        if (lang.equalsIgnoreCase(""))
            return;
        Locale myLocale = new Locale(lang);
        // Saved before applying, so setLang finds the new code on later starts.
        saveLocale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(
                config,
                getBaseContext().getResources().getDisplayMetrics());
        // Result 301 tells the caller that the language changed.
        this.setResult(301);
        this.finish();
    }

    private void saveLocale(String lang) {
        Log.d("saveLocale save changes to shared preferences" + lang);
        SharedPreferences.Editor editor = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("Language", lang);
        // commit writes synchronously, so the value is stored before the screen finishes.
        editor.commit();
    }

    /**
     * Defaults to "ro" when nothing is stored, as getCurrentLanguage does. A stored empty string
     * leaves the locale unchanged.
     */
    public static void setLang(Activity ctx) {
        SharedPreferences pre = ctx.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        String language = pre.getString("Language", "ro");
        if (language.equalsIgnoreCase("")){
            return;
        }
        // Applied to the base context's resources and the default locale, the same way changeLang
        // does.
        Locale myLocale = new Locale(language);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        ctx.getBaseContext().getResources().updateConfiguration(
                config,
                ctx.getBaseContext().getResources().getDisplayMetrics());
    }


}
