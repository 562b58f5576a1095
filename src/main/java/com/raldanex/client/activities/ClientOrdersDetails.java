/*
 * Shows one past order, passed in the intent as "order", and fills in the rest from three separate
 * server requests started in onCreate: the driver's profile, the driver's reviews and the order's
 * favourite status. initUi must run first because it binds the views that every callback writes
 * to, and it shows date, driver and address straight from the intent. Each callback touches its
 * own views, so this code does not rely on which request answers first. The profile callback
 * stores driverDetails and only then wires the call and review buttons, since both read it. The
 * order callback sets the favourite toggle and attaches the listener that sends add or remove
 * requests.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.ImageDownload;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.adapters.ClientOrdersReviewAdapter;
import com.raldanex.client.components.ClientOrdersDriverReview;
import com.raldanex.client.datasets.DriverDetails;
import com.raldanex.client.datasets.Order;
import com.raldanex.client.datasets.OrdersReviews;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientOrdersDetails extends FragmentActivity {

    private Order order;
    /**
     * Stays null until the profile request succeeds; the call button, the review dialog and
     * refreshProfileUi all read it, so they are set up only from that callback.
     */
    private DriverDetails driverDetails;
    private TextView detailsCar;
    private TextView detailsCompany;
    private ImageView detailsPhoto;
    private TextView detailsReviews;
    private ListView list;
    private ToggleButton favButton;
    /**
     * Created once per successful profile response and bound to the driverDetails loaded at that
     * moment.
     */
    private ClientOrdersDriverReview clientOrdersDriverReview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_orders_details);
        // The caller must put a serialized Order under "order"; initUi and all three requests read
        // its fields right away.
        order = (Order) getIntent().getSerializableExtra("order");
        initUi();
        setUpBackButtonListeners();
        getProfileDetails(order.driverId);
        getDriverReviews(order.driverId);
        getOrderDetails(order.id);
    }

    /**
     * The back arrow and the whole top bar share one listener, so tapping either finishes the
     * activity.
     */
    private void setUpBackButtonListeners() {
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientOrdersDetails.this.finish();
            }
        };
        ((ImageButton) findViewById(R.id.topBack)).setOnClickListener(backListener);
        findViewById(R.id.topBarWrapper).setOnClickListener(backListener);
    }

    private void initUi() {
        TextView detailsAddress = (TextView) findViewById(R.id.detailsAddress);
        TextView detailsDate = (TextView) findViewById(R.id.detailsDate);
        TextView detailsName = (TextView) findViewById(R.id.detailsName);
        detailsReviews = (TextView) findViewById(R.id.detailsReviews);
        detailsCar = (TextView) findViewById(R.id.detailsCar);
        detailsCompany = (TextView) findViewById(R.id.detailsCompany);
        list = (ListView) findViewById(R.id.OrderReviewsList);
        detailsPhoto = (ImageView) findViewById(R.id.detailsPhoto);
        favButton = (ToggleButton) findViewById(R.id.favButton);
        detailsDate.setText(order.date);
        detailsName.setText(order.driver);
        detailsAddress.setText(order.address);
    }

    /**
     * Runs only after driverDetails is set, so the phone number is known when the listener is
     * attached; before the profile loads, the call layer has no listener and taps do nothing.
     */
    private void setUpCallDriverButton() {
        TextView textView = (TextView) findViewById(R.id.detailsCallLayer);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent callIntent = new Intent(
                        Intent.ACTION_DIAL
                );
                callIntent.setData(
                        Uri.parse(
                                "tel:" + driverDetails.phone
                        )
                );
                startActivity(callIntent);
            }
        });
    }

    /**
     * The dialog takes driverDetails in its constructor, so this must run after the profile has
     * loaded; the window background is made transparent so only the dialog's own layout shows
     * around its content.
     */
    private void setUpAddReviewButton() {
        TextView textView = (TextView) findViewById(R.id.reviewsCallLayer);
        clientOrdersDriverReview = new ClientOrdersDriverReview(ClientOrdersDetails.this, driverDetails);
        // getWindow can be null on a dialog, so the background is set only when a window exists.
        if (clientOrdersDriverReview
                .getWindow() != null) {
            clientOrdersDriverReview.
                    getWindow().
                    setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT)
                    );
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientOrdersDriverReview.show();
            }
        });
    }

    /**
     * Sends the session token and the driver id; on success it reads the "data" object into
     * DriverDetails and then, in order, wires the call button, fills the profile views and builds
     * the review dialog. On failure, or if "data" is missing, none of these run and the profile
     * views keep their layout defaults.
     */
    private void getProfileDetails(int driver_id) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.userToken));
        params.add(new Pair<>("driverId", driver_id + ""));
        new JSONReader(
                "https://app.rideservice.example/api/selected-driver-get.php",
                params,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (success) {
                            try {
                                Log.d(
                                        result.toString()
                                );
                                JSONObject data = result.getJSONObject("data");
                                // Must be assigned before the three calls below, since each of
                                // them reads driverDetails.
                                driverDetails = new DriverDetails(data);
                                setUpCallDriverButton();
                                refreshProfileUi();
                                setUpAddReviewButton();
                            } catch (JSONException e) {
                                Log.
                                        printStackTrace(e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends the token and order id and uses only the first element of the "data" array; an empty
     * array throws JSONException, which is logged, and the toggle is then left without a listener.
     */
    private void getOrderDetails(int order_id) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.userToken));
        params.add(new Pair<>("id", order_id + ""));
        new JSONReader(
                "https://app.rideservice.example/api/client-order-get.php",
                params,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (success) {
                            try {
                                JSONArray data = result.getJSONArray("data");
                                JSONObject orderDetail = data.getJSONObject(0);
                                // A missing "status_fav" counts as 0, not favourite; only the
                                // value 1 checks the toggle.
                                order.status_fav = orderDetail.optInt("status_fav", 0);
                                // The checked state is set before the listener is attached, so
                                // showing the stored state does not send an add or remove request
                                // back to the server.
                                if (order.status_fav == 1) {
                                    favButton.setChecked(true);
                                } else {
                                    favButton.setChecked(false);
                                }
                                // From here on each user toggle sends one request: checked adds
                                // the order to favourites, unchecked removes it.
                                favButton.setOnCheckedChangeListener(
                                        new ToggleButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView,
                                                                         boolean isChecked) {
                                                if (isChecked) {
                                                    addToFavorites(order.id);
                                                } else {
                                                    removeFromFavorites(order.id);
                                                }
                                            }
                                        }
                                );
                            } catch (JSONException e) {
                                Log.
                                        printStackTrace(e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Does nothing while driverDetails is null; otherwise the photo is cropped to fill its view
     * and loaded from driverDetails.driver_id_photo, and the car and company texts are filled from
     * car_mdodel and company.
     */
    private void refreshProfileUi() {
        if (driverDetails != null) {
            detailsPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new ImageDownload(
                    driverDetails.driver_id_photo, detailsPhoto
            );

            detailsCar.setText(driverDetails.car_mdodel);
            detailsCompany.setText(driverDetails.company);

        }
    }

    /**
     * Sends the token and driver id (as "driver_id") and, unless the result is null, always sets a
     * new adapter. On success each entry of data.reviews becomes an OrdersReviews; on failure the
     * list gets an empty adapter.
     */
    private void getDriverReviews(int driver_id) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.userToken));
        params.add(new Pair<>("driver_id", driver_id + ""));
        new JSONReader(
                "https://app.rideservice.example/api/review-driver-get.php",
                params,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (result != null) {
                            Log.d(result.toString());
                            // Built outside the try, so reviews parsed before a JSONException are
                            // still shown; for example, if "nr" is missing, every review is listed
                            // but the count text is not set.
                            ArrayList<OrdersReviews> reviews = new ArrayList<>();
                            if (success) {
                                try {
                                    JSONObject data = result.getJSONObject("data");
                                    JSONArray array = data.getJSONArray("reviews");
                                    for (
                                            int
                                                    i = 0; i < array.length(); i++
                                            ) {
                                        JSONObject jsonReview = array.getJSONObject(i);
                                        OrdersReviews review = new OrdersReviews(
                                                jsonReview
                                        );
                                        reviews.
                                                add(review);
                                    }
                                    // The count comes from the "nr" field and is formatted into
                                    // the C_REVIEWS string, not taken from the length of the
                                    // array.
                                    detailsReviews.setText(String.format(getResources().getString(R.string.C_REVIEWS), "" + data.getString("nr")));
                                } catch (JSONException e) {
                                    Log.
                                            printStackTrace(e);
                                }
                            }
                            ClientOrdersReviewAdapter adapter = new ClientOrdersReviewAdapter(
                                    ClientOrdersDetails.this,
                                    reviews
                            );
                            list.
                                    setAdapter(adapter);
                        }
                    }
                }
        );
    }

    /**
     * Sends the token and the order id; the reply is only logged, and the toggle keeps the user's
     * state whatever the server answers.
     */
    private void addToFavorites(int o_id) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.userToken));
        params.add(new Pair<>("id", o_id + ""));
        new JSONReader(
                "https://app.rideservice.example/api/client-fav-address-add.php",
                params,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (result != null) {
                            Log.d(result.toString());
                        }
                    }
                }
        );
    }

    /**
     * Mirror of addToFavorites against the delete endpoint; the reply is only logged and the
     * toggle is not changed.
     */
    private void removeFromFavorites(int o_id) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.userToken));
        params.add(new Pair<>("id", o_id + ""));
        new JSONReader(
                "https://app.rideservice.example/api/client-fav-address-delete.php",
                params,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (result != null) {
                            Log.d(result.toString());
                        }
                    }
                }
        );
    }
}
