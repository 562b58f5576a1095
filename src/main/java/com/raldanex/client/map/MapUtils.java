/*
 * Wraps an osmdroid MapView for the client screens. setUpMap picks the tile source and the first
 * view, and the center and zoom methods move the camera. A single ItemizedIconOverlay, added in
 * the constructor, holds the pins; the client and driver pins are kept in fields so each update
 * replaces the previous one, and showAllMarkers fits the view to both. setEnabled blocks or
 * restores touch input by adding or removing a DisableOverlay. calculateCostControl geocodes a
 * typed address if needed, gets a driving distance and shows a price estimate, while
 * calculateBoundingBox builds a bounded Nominatim search URL.
 */
package com.raldanex.client.map;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.widget.Toast;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.utils.AlertManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapUtils {

    public static int initCost;
    private final Context ctx;
    private final ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    private final MapView map;
    private final DisableOverlay disableMap;
    public static boolean ready;
    public static double ratePerKm = 1.39;
    /**
     * Per-kilometre rate used by both price calculations in calculateCostControl; the static
     * ratePerKm above is not read there.
     */
    private final double pricePerKm = 1.39;
    /**
     * Tracked pins, so a later update can remove the old item from the overlay; null means that
     * pin is not on the map.
     */
    private OverlayItem clientMarker;
    private OverlayItem driverMarker;
    /**
     * Fallback center for setUpMap; it is still null when the constructor checks it, so the
     * constructor always fills it.
     */
    private Location initalLoc;

    /**
     * Registers the shared pin overlay with the map and builds, but does not add, the overlay that
     * blocks input; tiles and the first view are left to setUpMap.
     */
    public MapUtils(final MapView map, final Context ctx) {
        this.map = map;
        this.ctx = ctx;
        clientMarker = driverMarker = null;
        if (initalLoc == null) {
            initalLoc = new Location("");
            initalLoc.setLatitude(44.4332);
            initalLoc.setLongitude(26.0913);
        }
        final ArrayList<OverlayItem> items = new ArrayList<>();
        // Both gesture callbacks return true, so taps and long presses on a pin are reported as
        // handled and trigger nothing further.
        this.currentLocationOverlay = new ItemizedIconOverlay<>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }

            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }
        }, new DefaultResourceProxyImpl(this.ctx));
        map.getOverlays().add(this.currentLocationOverlay);
        this.disableMap = new DisableOverlay(this.ctx);
    }

    /**
     * Call after construction: resets the static ready flag to false, sets the tile source and
     * touch options, then centers on initalLoc.
     */
    public void setUpMap() {
        ready = false;

        final Location loc = initalLoc;
        // The user agent and the tile cache and offline paths are configured before the tile
        // source is assigned; both paths point at the app's private files directory.
        OpenStreetMapTileProviderConstants.setUserAgentValue(System.getProperty("http.agent"));
        OpenStreetMapTileProviderConstants.setCachePath(ctx.getFilesDir().getAbsolutePath());
        OpenStreetMapTileProviderConstants.setOfflineMapsPath(ctx.getFilesDir().getAbsolutePath());
        // Without a city (its request failed) or with a null or empty mapSource, the single
        // default base URL is used.
        String[] baseUrl = ServerData.getInstance().getCity() != null ? ServerData.getInstance().getCity().mapSource : null;
        if(baseUrl == null || baseUrl.length ==0) {
            baseUrl = new String[]{"http://tiles.example/osm_tiles/"};
        }
        // Zoom levels 0 to 18, 256-pixel PNG tiles; each tile is fetched as a base URL followed by
        // zoom/x/y.png.
        final XYTileSource tileSource = new XYTileSource("Mapnik", 0, 18, 256, ".png", baseUrl);
        map.setTileSource(tileSource);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(false);
        // 17.0F is cast to the int zoom level 17 inside setCenterNoAnimation.
        setCenterNoAnimation(loc, 17.0F);


        Log.d("map setup");
    }

    /**
     * Returns a new Location with only latitude and longitude copied from the map center;
     * provider, time and accuracy stay unset.
     */
    public Location getCenter() {
        final Location center = new Location("");
        center.setLatitude(map.getMapCenter().getLatitude());
        center.setLongitude(map.getMapCenter().getLongitude());
        return center;
    }

    public void setCenter(final Location center) {
        Log.d("setCenter to: " + center.toString());
        map.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
        // This overload always resets zoom to 11, whatever the current level.
        map.getController().setZoom(11);
    }

    public void setCenterNoZoom(final Location center) {
        Log.d("setCenterNoZoom to: " + center.toString());
        map.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
    }

    /**
     * The float zoom is cast, so fractions are dropped: 15.8 becomes zoom 15.
     */
    public void setCenter(final Location center, final float zoom) {
        Log.d("setCenter with zoom to: " + center.toString());
        map.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
        map.getController().setZoom((int) zoom);
    }

    /**
     * Same steps as setCenter(Location, float), with a different log line.
     */
    public void setCenterNoAnimation(final Location center, final float zoom) {
        Log.d("setCenter no anim");
        map.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
        map.getController().setZoom((int) zoom);
    }

    /**
     * Fits the view around the client and driver pins and does nothing unless both exist; bounds
     * are gathered from integer microdegree (E6) coordinates.
     */
    public void showAllMarkers() {
        if (driverMarker != null && clientMarker != null) {
            final ArrayList<OverlayItem> items = new ArrayList<>();
            items.add(driverMarker);
            items.add(clientMarker);
            int mMaxLat;
            int mMinLat;
            int mMaxLon;
            int mMinLon;
            // Seeded with the opposite extremes so the first pin sets all four bounds.
            mMinLat = mMinLon = Integer.MAX_VALUE;
            mMaxLat = mMaxLon = Integer.MIN_VALUE;
            for (final OverlayItem item : items) {
                if (item.getPoint().getLatitudeE6() < mMinLat) {
                    mMinLat = item.getPoint().getLatitudeE6();
                }
                if (item.getPoint().getLatitudeE6() > mMaxLat) {
                    mMaxLat = item.getPoint().getLatitudeE6();
                }
                if (item.getPoint().getLongitudeE6() < mMinLon) {
                    mMinLon = item.getPoint().getLongitudeE6();
                }
                if (item.getPoint().getLongitudeE6() > mMaxLon) {
                    mMaxLon = item.getPoint().getLongitudeE6();
                }
            }
            // BoundingBoxE6 takes north, east, south, west. Example: driver at 44.40/26.05 and
            // client at 44.45/26.10 give north 44450000, east 26100000, south 44400000, west
            // 26050000.
            final BoundingBoxE6 box = new BoundingBoxE6(mMaxLat, mMaxLon, mMinLat, mMinLon);
            map.zoomToBoundingBox(box);
        }
    }

    /**
     * Removes only the two tracked pins; pins from addMarker and addClientMarker are not held in
     * fields and stay on the overlay.
     */
    public void removeMarkers() {
        if (clientMarker != null) {
            currentLocationOverlay.removeItem(clientMarker);
            clientMarker = null;
        }
        if (driverMarker != null) {
            currentLocationOverlay.removeItem(driverMarker);
            driverMarker = null;
        }
    }

    /**
     * Adds an untracked taxi pin: no field keeps it, so repeated calls stack pins, and neither
     * removeMarkers nor removeDriverMarker can take them off.
     */
    public void addMarker(final Location point) {
        Log.d("addMarker");
        final OverlayItem marker = new OverlayItem("", "", new GeoPoint(point.getLatitude(), point.getLongitude()));
        marker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_taxi));
        currentLocationOverlay.addItem(marker);
    }

    /**
     * Same as addMarker, but with the client pin image; also untracked.
     */
    public void addClientMarker(final Location point) {
        Log.d("addMarker");
        final OverlayItem marker = new OverlayItem("", "", new GeoPoint(point.getLatitude(), point.getLongitude()));
        marker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_client_old));
        currentLocationOverlay.addItem(marker);
    }

    /**
     * Replaces the client pin rather than moving it: the old item is removed before a new one
     * titled nameOrderIndex is added, so at most one tracked client pin is shown.
     */
    public void updateClientMarker(final Location locationOrder, final String nameOrderIndex) {
        if (clientMarker == null) {
            clientMarker = new OverlayItem(nameOrderIndex, "", new GeoPoint(locationOrder.getLatitude(), locationOrder.getLongitude()));
            clientMarker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_client_old));
            currentLocationOverlay.addItem(clientMarker);
        } else {
            currentLocationOverlay.removeItem(clientMarker);
            clientMarker = new OverlayItem(nameOrderIndex, "", new GeoPoint(locationOrder.getLatitude(), locationOrder.getLongitude()));
            clientMarker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_client_old));
            currentLocationOverlay.addItem(clientMarker);
        }
    }

    //This marker indicates the location of an order made in radar mode
    public void updateClientMarkerRadar(final Location locationOrder) {
        // Shares clientMarker with updateClientMarker, so either method replaces whichever client
        // pin was shown, image included.
        if (clientMarker == null) {
            clientMarker = new OverlayItem("", "", new GeoPoint(locationOrder.getLatitude(), locationOrder.getLongitude()));
            clientMarker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_order));
            currentLocationOverlay.addItem(clientMarker);
        } else {
            currentLocationOverlay.removeItem(clientMarker);
            clientMarker = new OverlayItem("", "", new GeoPoint(locationOrder.getLatitude(), locationOrder.getLongitude()));
            clientMarker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_order));
            currentLocationOverlay.addItem(clientMarker);
        }
    }

    public void removeDriverMarker() {
        if (driverMarker != null) {
            currentLocationOverlay.removeItem(driverMarker);
            driverMarker = null;
        }
    }

    /**
     * Same replace-not-move steps as updateClientMarker, with the taxi pin image; showAllMarkers
     * needs this pin and the client pin both set.
     */
    public void updateDriverMarker(final Location location) {
        Log.i("updateDriverMarker");
        if (driverMarker == null) {
            driverMarker = new OverlayItem("", "", new GeoPoint(location.getLatitude(), location.getLongitude()));
            driverMarker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_taxi));
            currentLocationOverlay.addItem(driverMarker);
        } else {
            currentLocationOverlay.removeItem(driverMarker);
            driverMarker = new OverlayItem("", "", new GeoPoint(location.getLatitude(), location.getLongitude()));
            driverMarker.setMarker(ctx.getResources().getDrawable(R.drawable.pin_taxi));
            currentLocationOverlay.addItem(driverMarker);
        }
    }

    /**
     * Disabling turns off multitouch, enabled state and focus, and lays the DisableOverlay on top;
     * enabling reverses these and removes it. setClickable(false) runs in both cases.
     */
    public void setEnabled(final boolean enabled) {
        map.setMultiTouchControls(enabled);
        map.setEnabled(enabled);
        map.setFocusable(enabled);
        map.setFocusableInTouchMode(enabled);
        map.setClickable(false);
        if (enabled) {
            removerOverlay();
        } else {
            appendOverlay();
        }
    }

    private void removerOverlay() {
        if (map.getOverlayManager().contains(disableMap)) {
            map.getOverlayManager().remove(disableMap);
        }
    }

    private void appendOverlay() {
        // The contains checks in both helpers keep the overlay from being added twice or removed
        // when absent, so repeated setEnabled calls with the same value change nothing.
        if (!map.getOverlayManager().contains(disableMap)) {
            map.getOverlayManager().add(disableMap);
        }
    }

    /**
     * The zoom is cast to int and applied at once; the 110 ms duration is then set on the view's
     * animator.
     */
    public void setZoomWithAnim(final float zoom) {
        map.getController().setZoom((int) zoom);
        map.animate().setDuration(110);
    }

    /**
     * Shows a progress dialog, gets the driving distance from orderLatLng to the destination, then
     * shows a price alert or an error toast. With destPoint null, the typed address is geocoded
     * first; otherwise destPoint's coordinates go straight to the distance request. Every callback
     * path dismisses the dialog.
     */
    public void calculateCostControl(final ClientTaxiClient clientTaxiClient,
                                     final Location orderLatLng, final Location destPoint, final Editable destAddress,
                                     boolean cityVerified) {
        // Returns before the dialog is created, so nothing is left on screen.
        if (destAddress == null) {
            return;
        }
        final String address = destAddress.toString();
        final CustomizedProgressDialog pd = new CustomizedProgressDialog(clientTaxiClient);
        pd.show();
        if (destPoint == null) {
            Geocoder geo = new Geocoder(clientTaxiClient, new Geocoder.OnComplete() {
                @Override
                public void onComplete(boolean success, String result) {
                    // The typed address was not found: no distance to ask for.
                    if (result == null) {
                        pd.dismiss();
                        Toast.makeText(clientTaxiClient, clientTaxiClient.getString(R.string.cost_control_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The origin is sent as "lat,lng"; the geocoder's result string is passed
                    // unchanged as the destination.
                    getDistance(orderLatLng.getLatitude() + "," + orderLatLng.getLongitude(), result, new Geocoder.OnComplete() {
                        @Override
                        public void onComplete(boolean success, String result) {
                            pd.dismiss();
                            if (success) {
                                Log.d("initial value:" + Integer.parseInt(result));
                                // Integer division truncates metres to whole kilometres, then 2 km
                                // are added and the sum is priced at pricePerKm plus 10%, rounded
                                // up. Example: 12345 m gives 12, base 14, and 14 * 1.39 * 1.1 =
                                // 21.406, which becomes 22.
                                int rounded = Integer.parseInt(result) / 1000;
                                double base = Double.isNaN(rounded + 2) ? 0 : rounded + 2;
                                double price = Math.ceil(base * pricePerKm * 1.1); // round up
                                Log.d("rounded value:" + rounded);
                                Log.d("price: " + price);
                                AlertManager.costEstimateAdvance(clientTaxiClient, price);
                            } else {
                                Toast.makeText(clientTaxiClient, clientTaxiClient.getString(R.string.cost_control_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // When cityVerified is set and the server's city has a name, the query becomes
            // "<city>, <address>"; otherwise the bare address is sent.
            if (cityVerified) {
                if (ServerData.getInstance().getCity() != null && ServerData.getInstance().getCity().city != null) {
                    geo.execute(ServerData.getInstance().getCity().city + ", " + address);
                } else {
                    geo.execute(address);
                }
            } else {
                geo.execute(address);
            }
        } else {
            // Known destination: both ends are sent as lat,lng pairs, and the price steps are the
            // same as on the geocoded path.
            getDistance(orderLatLng.getLatitude() + "," + orderLatLng.getLongitude(),
                    destPoint.getLatitude() + "," + destPoint.getLongitude(), new Geocoder.OnComplete() {
                        @Override
                        public void onComplete(boolean success, String result) {
                            pd.dismiss();
                            if (success) {
                                Log.d("initial value:" + Integer.parseInt(result));
                                int rounded = Integer.parseInt(result) / 1000;
                                double base = Double.isNaN(rounded + 2) ? 0 : rounded + 2;
                                double price = Math.ceil(base * pricePerKm * 1.1); // round up
                                Log.d("rounded value:" + rounded);
                                Log.d("price: " + price);
                                AlertManager.costEstimateAdvance(clientTaxiClient, price);
                            } else {
                                Toast.makeText(clientTaxiClient, clientTaxiClient.getString(R.string.cost_control_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Asks the Distance Matrix service for a metric driving distance and calls ocl with (true,
     * metres as a decimal string) or (false, null). Parameters are appended without URL encoding,
     * so origin and destination must already be valid query text.
     */
    private void getDistance(String latlng, String destination, final Geocoder.OnComplete ocl) {
        String requestUrl = new StringBuilder().append("https://maps.googleapis.com/maps/api/distancematrix/json?").append("mode=driving").toString()
                + "&units=metric";
        requestUrl += "&origins=" + latlng;
        requestUrl += "&destinations=" + destination;
        Log.d(requestUrl);
        new JSONReader(requestUrl, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(final JSONObject result, final boolean success) {
                if (success) {
                    try {
                        // Only the first row and its first element are read, since one origin and
                        // one destination are sent.
                        if (result.getString("status").equalsIgnoreCase("OK")) {
                            final JSONArray rows = result.getJSONArray("rows");
                            final JSONObject row = rows.length() > 0 ? rows.getJSONObject(0) : null;
                            if (row == null) {
                                ocl.onComplete(false, null);
                                return;
                            }
                            final JSONArray elements = row.getJSONArray("elements");
                            final JSONObject element = elements.length() > 0 ? elements.getJSONObject(0) : null;
                            if (element == null) {
                                ocl.onComplete(false, null);
                                return;
                            }
                            // An element without a distance object, such as one for an unreachable
                            // destination, throws here, and the catch below reports failure.
                            final JSONObject distance = element.getJSONObject("distance");
                            final String dist = distance.getInt("value") + "";
                            ocl.onComplete(true, dist);
                        } else {
                            ocl.onComplete(false, null);
                        }
                    } catch (JSONException je) {
                        ocl.onComplete(false, null);
                        Log.printStackTrace(je);
                    }
                } else {
                    ocl.onComplete(false, null);
                }
            }
        });
    }

    /**
     * Builds a Nominatim search URL for q, restricted by bounded=1 to a box reaching radius km
     * around location, limited to 20 results with address and name details and country code RO.
     */
    public static String calculateBoundingBox(Location location, String q, int radius) {
        double lon = location.getLongitude();
        double lat_min, lat_max, lon_min, lon_max;
        double eradius = 6371; //km
        // bounding box max lat = lat + rad2deg(radius / eradius)
        // bounding box max long = long + rad2deg(radius / eradius / cos(deg2rad(lat))
        // Note: below, radius is in km.
        // As latitude nears ±90, cos nears 0 and the longitude offset grows without bound.
        double cosLat = Math.cos(Math.toRadians(location.getLatitude()));
        // Example: radius 10 km at latitude 45 gives 10 / 6371 = 0.00157 rad, or 0.0899 degrees of
        // latitude; dividing by cos 45 = 0.707 gives 0.127 degrees of longitude.
        double lonOffset = Math.toDegrees(radius / eradius / cosLat);

        lon_min = lon - lonOffset;
        // Recomputes the same value as lonOffset, so the box is symmetric around lon.
        lon_max = lon + Math.toDegrees(radius / eradius / Math.cos(Math.toRadians(location.getLatitude())));
        lat_max = location.getLatitude() + Math.toDegrees(radius / eradius);
        lat_min = location.getLatitude() - Math.toDegrees(radius / eradius);

        // Nominatim reads viewbox as x1,y1,x2,y2; here that is west, north, east, south.
        final String viewbox = new StringBuilder().append(lon_min).append(",").append(lat_max).append(",").append(lon_max).append(",").append(lat_min).toString();
        final Uri.Builder uri = new Uri.Builder();
        // Uri.Builder encodes q and the viewbox, so free text with spaces or commas is safe to
        // pass.
        uri.scheme("https").authority("nominatim.openstreetmap.org").appendPath("search")
                .appendQueryParameter("q", q).appendQueryParameter("format", "json")
                .appendQueryParameter("bounded", "1").appendQueryParameter("countrycodes", "RO")
                .appendQueryParameter("addressdetails", "1").appendQueryParameter("namedetails", "1")
                .appendQueryParameter("limit", "20")
                .appendQueryParameter("viewbox", viewbox);
        String url = uri.build().toString();
        Log.d(url);
        return url;
    }
}
