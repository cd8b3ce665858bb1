package com.ericsson.uecontrol.core.util;

import android.os.SystemClock;

/**
 * Averages the amount of handled data over a period of 1/frequency seconds and gives the
 * throughput of the last completed period.
 */
public class ThroughputCalculator {
    private float frequency = 2.0f;
    private long periodStart = -1;
    private long periodData;
    private double bitThroughput;
    private boolean updated;

    /**
     * @param frequency number of throughput updates per second
     */
    public synchronized void setFrequency(float frequency) {
        this.frequency = frequency;
    }

    /**
     * Adds the bytes handled since the previous call; a period that has run its full length
     * gives a new throughput value.
     */
    public synchronized void setHandledData(long bytes) {
        long now = SystemClock.elapsedRealtime();
        updated = false;
        if (periodStart < 0) {
            periodStart = now;
        }
        periodData += bytes;
        long elapsed = now - periodStart;
        if (elapsed > 0 && elapsed >= 1000 / frequency) {
            bitThroughput = periodData * 8 * 1000.0 / elapsed;
            periodData = 0;
            periodStart = now;
            updated = true;
        }
    }

    /**
     * @return true if the last handled data completed an averaging period
     */
    public synchronized boolean isUpdated() {
        return updated;
    }

    /**
     * @return bits per second of the last completed period
     */
    public synchronized double getBitThroughput() {
        return bitThroughput;
    }
}
