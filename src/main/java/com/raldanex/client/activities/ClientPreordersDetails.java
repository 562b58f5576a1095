/*
 * Edits one preorder passed in the intent as "preorder". It fills the address, detail fields,
 * option toggles, destination type and pickup time from it, and shows its location on a map with a
 * client marker. A picker lets the user change the time, and only times inside a fixed window from
 * now are accepted. Save copies every field back into the same Preorder object and hands it to
 * PreorderController.editPreorder.
 */
package com.raldanex.client.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.utils.Log;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.raldanex.client.R;
import com.raldanex.client.contollers.PreorderController;
import com.raldanex.client.datasets.Preorder;
import com.raldanex.client.map.MapUtils;
import com.raldanex.client.utils.AlertManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.views.MapView;

public class ClientPreordersDetails extends FragmentActivity {

    private Preorder preorder;
    private EditText nr;
    private EditText unit;
    private EditText building;
    private EditText message;
    private TextView preorder_date;
    private ToggleButton opt_ac;
    private ToggleButton opt_smoking;
    private ToggleButton opt_animal;
    private RadioButton localitate;
    private RadioButton alta_localitate;
    /**
     * Holds the chosen pickup time as a Date; the shown text and the saved string are both
     * formatted from it, and it also seeds the picker's initial date.
     */
    private Date preorder_date2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_preorders_details);
        preorder = (Preorder) getIntent().getSerializableExtra("preorder");
        setUpBackButtonListeners();
        TextView street = (TextView) findViewById(R.id.street);
        street.setText(preorder.address);
        nr = (EditText) findViewById(R.id.order_number);
        nr.setText(preorder.nr);
        unit = (EditText) findViewById(R.id.order_block);
        unit.setText(preorder.unit);
        building = (EditText) findViewById(R.id.order_scara);
        building.setText(preorder.building);
        message = (EditText) findViewById(R.id.messageDriver);
        message.setText(preorder.observations);
        opt_ac = (ToggleButton) findViewById(R.id.order_ac);
        opt_ac.setChecked(preorder.opt_ac);
        opt_animal = (ToggleButton) findViewById(R.id.order_animal);
        opt_animal.setChecked(preorder.opt_animal);
        opt_smoking = (ToggleButton) findViewById(R.id.order_fumator);
        opt_smoking.setChecked(preorder.opt_smoking);
        MapView map = (MapView) findViewById(R.id.mapPreorder);
        MapUtils mapUtils = new MapUtils(map, this);
        mapUtils.setUpMap();
        Location location = new Location("");
        location.setLatitude(preorder.lat);
        location.setLongitude(preorder.lng);
        // The map is centred on the preorder's coordinates at zoom 17 with the client marker, and
        // setEnabled(false) is called last.
        mapUtils.setCenter(location, 17f);
        mapUtils.addClientMarker(location);
        mapUtils.setEnabled(false);
        preorder_date2 = preorder.getDate();
        preorder_date = (TextView) findViewById(R.id.preorder_date);
        preorder_date.setText(preorder.getDateOrder());

        preorder_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(
                        new SlideDateTimeListener() {

                            @Override
                            public void onDateTimeSet(Date date) {
                                // Seconds and milliseconds are zeroed before the bounds are added,
                                // e.g. at 10:07:42 the window runs from 10:22:00 today to 10:22:00
                                // two days later.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(new Date());
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                // Valid window: from 15 minutes to two days and 15 minutes from now
                                Date minDate = new Date(calendar.getTimeInMillis() + 1000 * 60 * 15);
                                Date maxDate = new Date(calendar.getTimeInMillis() + 1000 * 60 * 60 * 24 * 2 + 1000 * 60 * 15);
                                // Both bounds count as valid; a date outside them keeps the
                                // earlier value and shows the date error alert.
                                if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
                                    Log.d("date is valid");
                                    preorder_date2 = date;
                                    // The display uses day-month-year, while save writes
                                    // year-month-day, so the shown text is never parsed back; only
                                    // preorder_date2 is used.
                                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                    preorder_date.setText(format.format(preorder_date2));
                                } else {
                                    AlertManager.alertDateError(ClientPreordersDetails.this);
                                    Log.d("date is invalid");
                                }
                            }
                        }
                )
                        .setInitialDate(preorder_date2)
                        .build()
                        .show();
            }
        });
        localitate = (RadioButton) findViewById(R.id.localitate);
        alta_localitate = (RadioButton) findViewById(R.id.alta_localitate);
        // Value 2 checks localitate and 3 checks alta_localitate; any other value leaves both
        // radio buttons unchecked.
        if (preorder.dest_type == 2) {
            localitate.setChecked(true);
        } else if (preorder.dest_type == 3) {
            alta_localitate.setChecked(true);
        }
        TextView save = (TextView) findViewById(R.id.savePreorder);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Writes the edited fields straight into the Preorder from the intent, formats preorder_date2
     * as "yyyy-MM-dd HH:mm" into dateOrder, and passes the object to
     * PreorderController.editPreorder.
     */
    private void save() {
        preorder.nr = nr.getText().toString();
        preorder.unit = unit.getText().toString();
        preorder.building = building.getText().toString();
        preorder.observations = message.getText().toString();
        preorder.opt_ac = opt_ac.isChecked();
        preorder.opt_animal = opt_animal.isChecked();
        preorder.opt_smoking = opt_smoking.isChecked();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        preorder.dateOrder = format.format(preorder_date2);
        // If neither radio button is checked, dest_type keeps the value it arrived with.
        if (localitate.isChecked()) {
            preorder.dest_type = 2;
        } else if (alta_localitate.isChecked()) {
            preorder.dest_type = 3;
        }
        PreorderController.editPreorder(this, preorder);
    }

    /**
     * The back arrow and the top bar both finish the screen without saving, so edits made without
     * Save are lost.
     */
    private void setUpBackButtonListeners() {
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientPreordersDetails.this.finish();
            }
        };
        ((ImageButton) findViewById(R.id.topBack)).setOnClickListener(backListener);
        findViewById(R.id.topBarWrapper).setOnClickListener(backListener);
    }
}
