/*
 * Downloads one configured URL and throws away every byte it reads, so the behaviour only produces
 * network traffic and progress reports. execute gets a normalized address from getFileUrl and
 * opens it through UrlUtil. It reads 8192-byte chunks until end of stream or a stop request, then
 * stores the byte count for later progress fractions.
 */
package com.ericsson.uecontrol.core.behaviour;

import com.ericsson.uecontrol.core.UeBehaviour;
import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.core.util.UrlUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * Behaviour that downloads a file to /dev/null
 * 
 */
public class UeBehaviourFileDownload extends UeBehaviour {
    
    private static final Logger log = Logger.getLogger(UeBehaviourFileDownload.class);
    /*
     * Size of buffer used to download the file (bytes)
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Exposed through Configurator as "File address"; a value without a scheme is accepted because
     * getFileUrl adds one.
     */
    @Configurator.Configurable("File address")
    private String url = "http://speedtest.ftp.otenet.gr/files/test1Mb.db";
    
    /**
     * Byte count from the last read loop, used as the progress denominator; transient keeps it out
     * of Java serialization.
     */
    private transient long estimatedDataLength = -1;
    
    /**
     * Creates a new UeBehaviourFileDownload with default parameters.
     */
    public UeBehaviourFileDownload() {
        // Use default parameters
    }

    @Override
    protected void execute() throws IOException {
        URL url = new URL(getFileUrl());
        log.debug("Downloading file: " + url);

        byte[] data = new byte[BUFFER_SIZE];
        long total = 0;
        long count;

        URLConnection connection = UrlUtil.getURLConnection(url);
        InputStream in = new BufferedInputStream(connection.getInputStream());
        try {
            // Read the whole file, throw away the data
            while ((count = in.read(data)) != -1 && !isExecutionStopped()) {
                total += count;
                // The running total is divided by the size stored by the previous run, e.g. 512 of
                // 1024 bytes gives 0.5.
                super.setProgress((float) total / estimatedDataLength);
            }
            estimatedDataLength = total;
            log.debug("Total download size: " + estimatedDataLength + " bytes");
        } finally {
            in.close();
        }
    }

    protected String getFileUrl() {
        // Append http prefix if not present
        if (!url.startsWith("http://") && 
                !url.startsWith("https://") && !url.startsWith("ftp://")) {
            url = "http://" + url;
        }

        return url;
    }

    @Override
    public String getName() {
        return "File Download";
    }

    @Override
    public String toString() {
        return "Will download " + getFileUrl();
    }
}
