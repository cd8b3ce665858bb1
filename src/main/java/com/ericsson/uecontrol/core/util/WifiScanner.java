/*
 * Starts a Wi-Fi scan and logs each access point found once the scan results arrive. start
 * registers the inner receiver for the scan-results broadcast before asking for the scan, so the
 * result broadcast cannot arrive before the receiver is listening. stop unregisters the receiver
 * and has to follow a start, because unregistering a receiver that is not registered throws.
 */
package com.ericsson.uecontrol.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ericsson.uecontrol.gui.MainActivity;

import java.util.List;

import org.apache.log4j.Logger;

public class WifiScanner {
    private final static Logger log = Logger.getLogger(WifiScanner.class);

    private WifiReceiver receiverWifi;
    private WifiManager mainWifi;

    public WifiScanner() {
        Context context = MainActivity.getContext();
        mainWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        receiverWifi = new WifiReceiver();
    }

    protected void start() {
        Context context = MainActivity.getContext();
        context.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mainWifi.startScan();
    }

    protected void stop() {
        Context context = MainActivity.getContext();
        context.unregisterReceiver(receiverWifi);
    }

    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The results come from the manager's latest scan, not from the intent, and nothing is
            // kept after they are logged.
            List<ScanResult> scanList = mainWifi.getScanResults();

            for (ScanResult item : scanList) {
                log.debug("WiFi scan found SSID: " + item);
            }
        }
    }

}
