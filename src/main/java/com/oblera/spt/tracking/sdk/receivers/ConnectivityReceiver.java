/*
 * Listens for connectivity broadcasts, records the current state in the shared CisUtils flag, and
 * on reconnection identifies the device and starts EventDispatcherService to send queued events.
 * The state comes from the NetworkInfo extra, and a missing intent, extras or info counts as
 * disconnected. Identification and dispatch happen only when a config with a cis section is
 * available and events are queued.
 */
package com.oblera.spt.tracking.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblera.spt.tracking.sdk.CisUtils;
import com.oblera.spt.tracking.sdk.configuration.Config;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;

/**
 * Receives network connectivity notifications.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    /**
     *
     *  Retrieve notification and determine whether we are currently connected. Updates global network connectivity
     *  flag so that incoming events can be identified and possibly enqueued instead of dispatched.
     *
     *  Upon re-connection, identifies the device and begins dispatch queued events.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNetworkEnabled = isNetworkEnabled(intent);
        // The flag is updated on every broadcast, connected or not, and before identify and
        // dispatch are started.
        CisUtils.setHasNetworkConnection(isNetworkEnabled);
        if (isNetworkEnabled) {
            handleNetworkEnabled(context);
        } else {
            SPTLog.d(TAG, "Network disconnected");
        }
    }

    private void handleNetworkEnabled(Context context) {
        SPTLog.d(TAG, "Network connected");

        // Uses the config held in memory, or reads the stored one from disk; the result may still
        // be null.
        Config config = ConfigurationProvider.getConfig(context);
        // All three conditions must hold; otherwise nothing is sent and only a log line is
        // written.
        if (config != null && config.cis != null && CisUtils.hasQueuedUpEvents()) {
            // Identify is called before the dispatch service is started.
            CisUtils.identify(context, config);
            dispatchEvents(context);
        }
        else
            SPTLog.d(TAG, "Notified of network connection but unable to retrieve config");
    }

    private void dispatchEvents(Context context) {

        Intent transmitIntent = new Intent(context, EventDispatcherService.class);
        transmitIntent.setAction(EventDispatcherService.DISPATCH_EVENTS);
        // Dispatching runs inside EventDispatcherService, which is selected by the DISPATCH_EVENTS
        // action, rather than in this receiver.
        context.startService(transmitIntent);
    }

    private boolean isNetworkEnabled(Intent intent) {
        boolean isNetworkEnabled = false;
        if (intent != null && intent.getExtras() != null) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only the CONNECTED state counts; states such as CONNECTING are treated as
            // disconnected.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                isNetworkEnabled = true;
            }
        }
        return isNetworkEnabled;
    }
}
