/*
 * Writes a semicolon-separated log file with one header row and one row per call to write. Each
 * row holds the time, a behaviour name, two throughput figures cut to whole numbers, and the radio
 * state read from Android system services at that moment. The constructor fixes the file path
 * once, from the logging_path preference or a uecontrol folder on external storage plus the start
 * time, so each instance owns one file. Text set through addComment goes into the next row only.
 * Each row is appended by reopening the file and is skipped when external storage is not mounted.
 */
package com.ericsson.uecontrol.gui.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ericsson.uecontrol.gui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class CSVWriter {

    /**
     * Every field in the header and in each record is followed by this separator, so rows end with
     * a trailing one and the column counts of header and records match.
     */
    public final static String DELIMITER = ";";

    private final static Logger log = Logger.getLogger(CSVWriter.class);
    private File file;
    /**
     * The order must match the order of appends in write; both have nine columns.
     */
    static final public String[] HEADINGS = { "Timestamp", "Behaviour", "RX Throughput(b/s)",
            "TX Throughput(b/s)", "RAT",
            "CellIds", "WIFI SSID", "WIFI RSSI", "Comment" };

    /**
     * The name has one-second resolution, so two writers created within the same second get the
     * same file name.
     */
    protected static final SimpleDateFormat fileDateFormater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Rows carry only the time of day; the date is in the file name.
     */
    protected static final SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Pending text for the next record; write clears it afterwards, so a comment appears on one
     * row only and the last addComment before a write wins.
     */
    private String comment;

    public CSVWriter() {
        Context context = MainActivity.getContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        comment = "";
        String path = settings.getString("logging_path",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/uecontrol/");
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        file = new File(path, "log_" + fileDateFormater.format(System.currentTimeMillis()) + ".csv");
        // Deleting first means an existing file with this exact name, such as one from a writer
        // created in the same second, is replaced rather than appended to.
        file.delete();
        // Creates missing folders; without them the header write below would fail with an
        // IOException that writeLine only logs.
        file.getParentFile().mkdirs();

        StringBuilder line = new StringBuilder();
        for (String header : HEADINGS) {
            line.append(header).append(DELIMITER);
        }
        writeLine(line.toString());
        // Asks the media scanner to index the new file so it shows up to other apps; at this point
        // it holds only the header.
        MainActivity.getContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public void addComment(String string) {
        comment = string;
    }

    public void write(String behaviourName, double downScore, double upScore) {
        StringBuilder line = new StringBuilder();
        line.append(getTime()).append(DELIMITER);
        line.append(behaviourName).append(DELIMITER);
        // The cast truncates toward zero, so 1234.9 is logged as 1234.
        line.append((long) downScore).append(DELIMITER);
        line.append((long) upScore).append(DELIMITER);
        // These helpers query system services on every call, so each row shows the network state
        // at the moment of writing.
        line.append(getRat()).append(DELIMITER);
        line.append(getCellIds()).append(DELIMITER);
        line.append(getSSID()).append(DELIMITER);
        line.append(getRssi()).append(DELIMITER);
        line.append(comment).append(DELIMITER);
        writeLine(line.toString());
        comment = "";
    }

    /**
     * Open the CSV file and append a single record
     */
    protected void writeLine(String line) {

        if (isExternalStorageWritable()) {
            try {
                // Append mode, reopened and closed for every line, so no stream stays open between
                // calls and each record is handed to the file system before the call returns.
                PrintWriter writer = new PrintWriter(new FileOutputStream(file, true));
                writer.println(line);
                writer.close();
            } catch (IOException e) {
                // A failure to open loses only this line; later writes still try again.
                log.warn(null, e);
            }
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the read-write mounted state counts; with read-only media every row is dropped
        // without a log entry.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static String getRat() {
        String rat = "n/a";
        Context context = MainActivity.getContext();

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            rat = "n/a"; // offline
        } else {

            // Any mobile type not listed below, and any non-mobile network, falls through to the
            // system type name, such as WIFI.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telMan = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                switch (telMan.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "GPRS";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "EDGE";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "UMTS";
                    // The three HSPA variants share one label.
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "HSPAP";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "LTE";
                    default:
                        break;
                }
            }
            rat = activeNetwork.getTypeName();
        }
        return rat;
    }

    private static String getCellIds() {

        String cellIds = "n/a";
        Context context = MainActivity.getContext();

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            cellIds = "n/a"; // offline
        } else {

            // The cell id is read for any active network, Wi-Fi included, as long as the phone
            // reports a GSM cell location.
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telMan != null) {
                // Only a GSM or UMTS cell has a cell id; a CDMA location gives "n/a".
                CellLocation cell = telMan.getCellLocation();
                GsmCellLocation location = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;
                StringBuilder sb = new StringBuilder();
                if (location != null) {
                    switch (telMan.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            // UMTS/HSPA: keep only the lower 16 bits of the cell id
                            sb.append(location.getCid() & 0xffff);
                            break;
                        default:
                            // GSM, EDGE, LTE and all other network types log the id exactly as
                            // reported.
                            sb.append(location.getCid());
                            break;
                    }
                    cellIds = sb.toString();
                }
            }
        }
        return cellIds;
    }

    private static WifiInfo getWifiInfo() {

        Context context = MainActivity.getContext();

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        WifiInfo wifiInfo = null;
        // Stays null unless the active connection is Wi-Fi, so SSID and RSSI both read n/a on
        // mobile data or offline.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
        }
        return wifiInfo;
    }

    private static String getSSID() {
        WifiInfo wifiInfo = getWifiInfo();
        // Android wraps a readable SSID in double quotes; stripping them turns "Home" into Home.
        return (wifiInfo == null) ? "n/a" : wifiInfo.getSSID().replace("\"", "");
    }

    private static String getRssi() {
        WifiInfo wifiInfo = getWifiInfo();
        // Signal strength in dBm as plain text, for example -67.
        return (wifiInfo == null) ? "n/a" : wifiInfo.getRssi() + "";
    }

    protected String getTime() {
        return dateFormater.format(System.currentTimeMillis());
    }

}
