package com.ericsson.uecontrol.core.util;

import java.text.DecimalFormat;

/**
 * Various utility methods dealing with string representations of time, bytes, throughput, etc.
 */
public class StringUtil {

    private final static String[] BIT_DATA_SIZE = { "b", "kbit", "Mbit", "Gbit", "Tbit" };
    private final static String[] BYTE_DATA_SIZE = { "B", "KB", "MB", "GB", "TB" };

    /**
     * Generates a string for the given bits per second throughput, formatting it into a value/unit
     * representation.
     * 
     * @param bitsPerSec - The throughput value in bits per second to represent.
     * @return The string representation of the throughput value.
     */
    public static String getBitThroughputString(double bitsPerSec) {
        // For example, 2500000 gives "2.5 Mbit/s".
        return getSizeString(bitsPerSec, 1000, BIT_DATA_SIZE) + "/s";
    }

    /**
     * Generates a string for the given number of bytes, formatting it into a value/unit
     * representation.
     * 
     * @param value - The number of bytes to represent.
     * @return The string representation of the value.
     */
    public static String getByteString(double value) {
        return getSizeString(value, 1024, BYTE_DATA_SIZE);
    }

    /**
     * Divides only while the value is strictly greater than the divisor, so 1000 b/s stays "1000.0
     * b". It stops at the last unit. The result is truncated, not rounded, to one decimal: 1599
     * bytes gives 1.5615, then 15, then "1.5 KB".
     */
    private static String getSizeString(double value, int division, String[] sizeList) {
        int index = 0;
        while ((value > division) && (index < sizeList.length - 1)) {
            value = value / division;
            ++index;
        }
        value = (int) (value * 10) / 10d;
        return value + " " + sizeList[index];
    }

    /**
     * For example, 3723500 ms gives "1h 2m 3.5s ". The result has a trailing space, zero parts are
     * left out, and 0 ms gives an empty string.
     */
    public static String getTimeString(long millis) {
        int sec = (int) (millis / 1000L);
        int hours = sec / (60 * 60);
        int minutes = (sec - (hours * 60 * 60)) / 60;
        double seconds = (millis - ((hours * 60 * 60) + (minutes * 60)) * 1000) / 1000d;
        String ret = "";
        DecimalFormat df = new DecimalFormat("#0.##");
        if (hours > 0) {
            ret += hours + "h ";
        }
        if (minutes > 0) {
            ret += minutes + "m ";
        }
        if (seconds > 0) {
            ret += df.format(seconds) + "s ";
        }
        return ret;
    }
}
