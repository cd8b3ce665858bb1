package com.ericsson.uecontrol.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ericsson.uecontrol.gui.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class UrlUtil {
    private static final Logger log = Logger.getLogger(UrlUtil.class);

    /**
     * Opens a connection to the url, following HTTP redirects manually
     * 
     * @throws IOException
     *             in case of any error when trying to connect
     */
    public static URLConnection getURLConnection(URL url) throws IOException {
        // Fails before any socket is opened when no connected network exists.
        if (!isNetworkAvailable()) {
            throw new IOException("No Data Network Available");
        }

        URLConnection connection = url.openConnection();
        // Set a reasonably low connect timeout
        connection.setConnectTimeout(5000);
        // Set read timeout, for the page to open, otherwise timeout with IOException
        connection.setReadTimeout(3000);
        connection.setUseCaches(false);

        // Test for redirects
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConn = (HttpURLConnection) connection;
            // Only 301 and 302 are followed below; any other status is returned to the caller as
            // is.
            httpConn.setInstanceFollowRedirects(false);

            // Reading the response code sends the request, so both timeouts already apply here.
            switch (httpConn.getResponseCode()) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                String redirectStr = httpConn.getHeaderField("Location");
                // The Location value is used as sent, still encoded, and resolved against the
                // current URL so that relative locations also work.
                URL redirectURL = new URL(url, redirectStr);
                log.info("HTTP Redirect: From: " + url + ", to: " + redirectURL);

                httpConn.disconnect();
                // Each redirect starts again with a new network check and new timeouts.
                connection = getURLConnection(redirectURL);
            }
        }

        // For HTTP the request was already sent by getResponseCode(), so this call adds nothing
        // there; other protocols connect here.
        connection.connect();

        return connection;
    }

    /**
     * @return true if Network is available else return false
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
