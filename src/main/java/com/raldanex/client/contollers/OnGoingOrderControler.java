/*
 * Keeps the ongoing orders as OnGoingDetailsFragment pages in a ViewPager and keeps the map and
 * the host activity in step with them. New orders enter through addNewOnGoingOrder, which stamps a
 * timeout unless a recovery is running. refreshVisibility then shows or hides the pager and
 * refocuses the map. Selecting a page moves the driver marker to that page's driver or removes it.
 * Incoming positions reach the matching driver's fragment through updateDriverLocation, and reach
 * the map through updateMap only when they belong to the page being shown. recoverOrder rebuilds
 * an order from a saved message and keeps that message for recoverOrderMessage.
 */
package com.raldanex.client.contollers;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.adapters.OnGoingPagerAdapter;
import com.raldanex.client.fragments.ChooseDriverFragment;
import com.raldanex.client.fragments.OnGoingDetailsFragment;
import com.raldanex.client.server.MessageFactory;
import com.raldanex.client.utils.AlertManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OnGoingOrderControler {

    private final ViewPager orderPager;
    public final  OnGoingPagerAdapter onGoingPagerAdapter;
    public final ClientTaxiClient clientTaxiClient;
    /**
     * True only while recoverOrder is adding an order, so addNewOnGoingOrder keeps the timeout it
     * was given.
     */
    private boolean recover;
    /**
     * Last message passed to recoverOrder, kept even when that order was not added.
     */
    private String recoverInfo;

    public OnGoingOrderControler(ViewPager orderPager, FragmentManager supportFragmentManager, ClientTaxiClient clientTaxiClient) {
        this.orderPager = orderPager;

        this.onGoingPagerAdapter = new OnGoingPagerAdapter(supportFragmentManager);
        // The adapter holds this controller as a back reference, set before the adapter is
        // attached to the pager.
        onGoingPagerAdapter.orderControler = this;
        orderPager.setAdapter(onGoingPagerAdapter);
        this.clientTaxiClient = clientTaxiClient;
        onGoingPagerAdapter.notifyDataSetChanged();
        setUpOnChangeOrderPager();

    }

    private void setUpOnChangeOrderPager() {
        orderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(int position) {

                Location driverLocation = ((OnGoingDetailsFragment) onGoingPagerAdapter.getItem(position)).driverLocation;
                // A page with no known driver location removes the marker, so the previous
                // driver's marker is not left on the map. Markers are refitted in both branches.
                if(driverLocation != null) {
                    clientTaxiClient.mapUtils.updateDriverMarker(driverLocation);
                    clientTaxiClient.mapUtils.showAllMarkers();
                }
                else
                {
                    clientTaxiClient.mapUtils.removeDriverMarker();
                    clientTaxiClient.mapUtils.showAllMarkers();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    
    public void addNewOnGoingOrder (Bundle extras)
    {
        Log.d("new Order");
        if(onGoingPagerAdapter == null)
        {
            return;
        }
        if(!recover) {
            int timeout_min = extras.getInt("duration");
            // The timeout is an absolute epoch time: a duration of 5 gives now + 5*60*1000 = now +
            // 300000 ms. The product is computed as an int, so it overflows above 35791 minutes. A
            // missing duration reads as 0, which puts the timeout at now.
            long stopTime = System.currentTimeMillis() + timeout_min * 60 * 1000;
            Log.d("timeout" + System.currentTimeMillis() + " " + stopTime);
            extras.putLong("timeout", stopTime);
        }
        this.onGoingPagerAdapter.addNewOnGoingOrder(extras);
        
        // The chat name follows the most recently added order. A missing name or surname appears
        // as "null" in it.
        AlertManager.setChatName(extras.getString("name") +" " +extras.getString("surname"));
        clientTaxiClient.mapUtils.showAllMarkers();
        refreshVisibility();
    }
    
    public OnGoingDetailsFragment getOnGoingOrderDriverId(int id_driver) {
        return onGoingPagerAdapter.getOrderbyDriverId(id_driver);
    }
    public OnGoingDetailsFragment getOnGoingOrderIdOrder(int id_order) {
        return onGoingPagerAdapter.getOrderbyOrderId(id_order);
    }
    
    public void processLateOneMin(String data)
    {
        Log.d("driverPickUpMessage"+data);
        int id_order;
        try {
            JSONObject message = new JSONObject(data);
            // A malformed message, or one without id_order, is logged and dropped. An id that has
            // no page is ignored.
            id_order = message.getInt("id_order");
        } catch (JSONException ex) {
            Log.printStackTrace(ex);
            return;
        }
        OnGoingDetailsFragment orderbyOrderId = getOnGoingOrderIdOrder(id_order);
        if (orderbyOrderId != null) {
            orderbyOrderId.addOneMinute();
        }
    }

    public void refreshVisibility() {
        // An empty pager is hidden and the activity is told to dismiss its order placement. The
        // map focus is refreshed in either case.
        if (onGoingPagerAdapter.getCount() > 0) {
            orderPager.setVisibility(View.VISIBLE);
        } else {
            orderPager.setVisibility(View.GONE);
            clientTaxiClient.placeOrderDismiss();
        }    
        clientTaxiClient.updateMapFocus();
    }

    public void onDestroy() {
        // Once the adapter is empty, refreshVisibility also calls placeOrderDismiss.
        this.onGoingPagerAdapter.removeAll();
        refreshVisibility();
    }

    public void removeOrderDetails(int id_order) {
        this.onGoingPagerAdapter.removeOrderDetails(id_order);
        refreshVisibility();
    }

    public void updateMap(int id_driver, double lat, double lng) {
        
        int currentItem = orderPager.getCurrentItem();
        // Reads the driver of the page being shown. Positions for other drivers leave the map
        // unchanged.
        int current_id = ((OnGoingDetailsFragment) onGoingPagerAdapter.getItem(currentItem)).id_driver;
        Log.d(currentItem+" "+ current_id+" "+id_driver);
        if (id_driver == current_id){
            Location l = new Location("");
            l.setLatitude(lat);
            l.setLongitude(lng);
            clientTaxiClient.mapUtils.updateDriverMarker(l);
            clientTaxiClient.mapUtils.showAllMarkers();
        }
        
        
    }

    public boolean isVisible() {
        return onGoingPagerAdapter != null && onGoingPagerAdapter.getCount() > 0;
    }

    public void updateDriverLocation(int id_driver, double lat, double lng) {
        OnGoingDetailsFragment orderbyDriverId = getOnGoingOrderDriverId(id_driver);
        if (orderbyDriverId != null) {
            Log.d("update fragment");
            orderbyDriverId.updateDriverLocation(lat, lng);
        }
    }

    public void focusVisibleOrder() {
        int currentItem = orderPager.getCurrentItem();
        // Guards against an empty pager, where the current item can still be 0.
        if(currentItem<0 || currentItem>=onGoingPagerAdapter.getCount()){
            return;
        }
        Location driverLocation = ((OnGoingDetailsFragment) onGoingPagerAdapter.getItem(currentItem)).driverLocation;
        if (driverLocation != null){
            clientTaxiClient.mapUtils.updateDriverMarker(driverLocation);
            // The client marker is reset to the static order position only when the driver
            // position is known. All markers are refitted either way.
            clientTaxiClient.mapUtils.updateClientMarker(ClientTaxiClient.orderLatLng,"");
       
        }
            
        clientTaxiClient.mapUtils.showAllMarkers();

    }

    public boolean maximumLimit() {
        // Returns true, and shows an alert, only when exactly one order is ongoing. Any other
        // count returns false.
        if(onGoingPagerAdapter.getCount() == 1) {
            AlertManager.alertMaximumLimit(clientTaxiClient, 1);
            return true;
        }
        return false;
    }

    /**
     * Synchronized, so concurrent recoveries run one at a time. A driver that already has a page
     * is skipped, as is a message from which ChooseDriverFragment builds no bundle.
     */
    synchronized public void recoverOrder(int id_driver, String orderMessage, long stopTimeEst) {
        
       ChooseDriverFragment orderDetails = new ChooseDriverFragment();
       orderDetails.setInfo(orderMessage);
       Log.d(orderMessage);
       recoverInfo = orderMessage;
       if(getOnGoingOrderDriverId(id_driver) != null || orderDetails.createOngoingOrder() == null)
       {
           return;
       }
       // recover is raised around addNewOnGoingOrder, so stopTimeEst is kept rather than
       // recomputed from duration. createOngoingOrder is called again here to get the bundle that
       // is added.
       recover = true;
       Bundle extras = orderDetails.createOngoingOrder();
       extras.putLong("timeout", stopTimeEst);
       addNewOnGoingOrder(extras);
       recover = false;
    }

    public String recoverOrderMessage() {
        
        
        if(recoverInfo == null)
        {
            return null;
        }
        try {
            JSONObject orderDetails = new JSONObject(recoverInfo);
            // Rebuilds an order-init message from the lat, lng, address and observations of the
            // last recovered order. Any missing key makes it return null.
            return MessageFactory.clientInitOrderTaxi(clientTaxiClient, orderDetails.getDouble("lat"), orderDetails.getDouble("lng"), orderDetails.getString("address"), "", "", "", orderDetails.getString("observations"), null, null, 1, false, 0);
        } catch (JSONException ex) {
            Log.printStackTrace(ex);
            return null;
        }
        
       
    }

    public boolean noServerConnection() {
        // With no activity, the controller reports no server connection.
        return clientTaxiClient == null || clientTaxiClient.noServerConnection(); 
    }
    
}
