/*
 * Reacts to connectivity-change broadcasts. When the active network is connected or still
 * connecting, it asks the shared ServerUtils instance to reconnect its socket; otherwise it only
 * logs.
 */
package com.raldanex.client.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.server.ServerUtils;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( final Context context, final Intent intent ) {
        Log.d("Network connectivity change");
        // A broadcast without extras is ignored entirely, so it causes neither a reconnect nor a
        // log line.
        if(intent.getExtras()!=null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also triggers the reconnect while the link is still coming
            // up, not only once it is fully connected.
            if(ni!=null && ni.isConnectedOrConnecting()) {
                Log.i( "Network " + ni.getTypeName() + " connected" );
                ServerUtils.getInstance().reconnectSocket();
            }
            else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false)) {
                Log.d("There's no network connectivity");
            }
        }
    }
}
