/*
 * Appends semicolon-separated rows to a CSV log file on external storage, one row per call to
 * write, holding time of day, a behaviour name, receive and transmit throughput, and the current
 * radio, cell and Wi-Fi state. The constructor picks a file named from its start time and writes
 * the heading row. Each later row joins the caller's values with static lookups that query the
 * connectivity, telephony and Wi-Fi services through the context held by MainActivity. Text given
 * to addComment goes into the next row only.
 */
package com.ericsson.uecontrol.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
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

/**
 * This class is responsible for writing a log of activity to an external file
 */
public class CSVWriter {
    /**
     * Every field, the last one included, ends with this delimiter, so the heading row and each
     * data row end with a trailing semicolon and all have the same number of columns.
     */
    public final static String DELIMITER = ";";
    private final static Logger log = Logger.getLogger(CSVWriter.class);

    /**
     * The order here must match the order of the appends in write: nine headings for nine fields.
     */
    public final static String[] HEADINGS = { "Timestamp", "Behaviour", "RX Throughput(b/s)", "TX Throughput(b/s)",
            "RAT", "CellIds", "WIFI SSID", "WIFI RSSI", "Comment" };

    protected final static SimpleDateFormat fileDateFormater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    protected final static SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm:ss.SSS");

    private String comment = "";
    private File file;

    /**
     * A trailing separator is added when missing, so "logs" becomes "logs/". The file name is log_
     * followed by the start time in yyyy-MM-dd_HH-mm-ss form and .csv, which is one-second
     * resolution.
     */
    public CSVWriter(String path) {
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        this.file = new File(path, "log_" + fileDateFormater.format(System.currentTimeMillis()) + ".csv");
        // Any file already at that name is deleted so that the appending writes start from an
        // empty file. Missing parent directories are then created, because FileOutputStream does
        // not create them.
        this.file.delete();
        this.file.getParentFile().mkdirs();

        StringBuilder line = new StringBuilder();
        for (String header : HEADINGS) {
            line.append(header).append(DELIMITER);
        }

        writeLine(line.toString());
    }

    public void addComment(String text) {
        this.comment = text;
    }

    public void write(String behaviour, double down, double up) {

        StringBuilder line = new StringBuilder();
        line.append(getTime()).append(DELIMITER);
        line.append(behaviour).append(DELIMITER);
        // The cast truncates toward zero, so 1234.9 b/s is logged as 1234.
        line.append((long) down).append(DELIMITER);
        line.append((long) up).append(DELIMITER);
        line.append(getRat()).append(DELIMITER);
        line.append(getCellIds()).append(DELIMITER);
        line.append(getSSID()).append(DELIMITER);
        line.append(getRssi()).append(DELIMITER);
        line.append(comment).append(DELIMITER);

        this.writeLine(line.toString());
        // Clearing the comment after the write ties each comment to exactly one row. If addComment
        // is called twice before a write, only the second text is logged.
        this.comment = "";
    }

    /**
     * On each call the file is opened in append mode, one line is printed, and the file is closed,
     * so no stream stays open between rows. If external storage is not mounted, the line is
     * skipped without any message. A failure to open the file is only logged.
     */
    protected void writeLine(String line) {
        if (isExternalStorageWritable()) {
            PrintWriter out;
            try {
                out = new PrintWriter(new FileOutputStream(file, true));
                out.println(line);
                out.close();
            } catch (IOException e) {
                log.warn(null, e);
            }
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Nothing is written here. The method broadcasts a scan request so that the media scanner
     * indexes the log file.
     */
    public void flush() {
        Context context = MainActivity.getContext();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * HSDPA, HSUPA and HSPA are all reported as "HSPA". Any other mobile type, and any non-mobile
     * connection such as Wi-Fi, falls through to the platform's type name. The method returns
     * "n/a" when no network is active.
     */
    public static String getRat() {
        Context context = MainActivity.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null) {
            return "n/a";
        }

        if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telMan.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            }
        }

        return netInfo.getTypeName();
    }

    private static String getCellIds() {
        Context context = MainActivity.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null) {
            return "n/a";
        }

        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telMan != null) {
            // Only a GSM or UMTS cell has a cell id; a CDMA location gives "n/a".
            CellLocation cell = telMan.getCellLocation();
            GsmCellLocation location = cell instanceof GsmCellLocation ? (GsmCellLocation) cell : null;

            if (location != null) {
                // For the UMTS and HSPA types, only the low 16 bits of the cell id are kept:
                // 0x12345678 becomes 0x5678, logged as 22136. Other network types log the full
                // value.
                switch (telMan.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "" + (location.getCid() & 0xffff);
                default:
                    return "" + location.getCid();
                }
            }
        }

        return "n/a";
    }

    /**
     * Returns null unless the active network is Wi-Fi, so getSSID and getRssi both give "n/a" on
     * mobile data or when there is no network.
     */
    private static WifiInfo getWifiInfo() {
        Context context = MainActivity.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        WifiInfo wifiInfo = null;
        if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wm.getConnectionInfo();
        }
        return wifiInfo;
    }

    private static String getSSID() {
        WifiInfo wifiInfo = getWifiInfo();
        // Every double quote is removed, so an SSID reported as "\"lab\"" is logged as lab.
        return wifiInfo == null ? "n/a" : wifiInfo.getSSID().replace("\"", "");
    }

    private static String getRssi() {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo == null ? "n/a" : "" + wifiInfo.getRssi();
    }

    protected String getTime() {
        return dateFormater.format(System.currentTimeMillis());
    }
}
