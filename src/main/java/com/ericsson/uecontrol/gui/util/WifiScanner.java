/*
 * Requests a Wi-Fi scan and logs each access point found at debug level. start must run before
 * stop: it registers the receiver and then triggers the scan. The receiver stays registered and
 * logs any later scan results too, until stop unregisters it. Calling stop without an earlier
 * start makes Android throw IllegalArgumentException.
 */
package com.ericsson.uecontrol.gui.util;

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

    private WifiManager mainWifi;
    private WifiReceiver receiverWifi;
    private static final Logger log = Logger.getLogger(WifiScanner.class);

    public WifiScanner() {

        mainWifi = (WifiManager) MainActivity.getContext().getSystemService(Context.WIFI_SERVICE);
        receiverWifi = new WifiReceiver();

    }

    protected void start() {
        MainActivity.getContext().registerReceiver(receiverWifi,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mainWifi.startScan();
    }

    protected void stop() {

        MainActivity.getContext().unregisterReceiver(receiverWifi);
    }

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are read from the manager, not from the intent, so this lists the latest
            // scan the system holds.
            List<ScanResult> scanList = mainWifi.getScanResults();
            for (ScanResult item : scanList) {
                log.debug("WiFi scan found SSID: " + item);
            }
        }
    }

}
