/*
 * Downloads one file over FTP and discards its contents, while the superclass handles connecting,
 * login, binary and passive mode, and logout. executeFtp opens the data stream for filePath and
 * reads 8192-byte chunks until end of stream or a stop request. It records the byte count for
 * later progress, then closes the stream and confirms the transfer with the server. The getters
 * pass the configured host and credentials to the superclass.
 */
package com.ericsson.uecontrol.core.behaviour;

import com.ericsson.uecontrol.core.util.Configurator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * Behaviour that downloads a file from an FTP server to /dev/null
 * 
 */
public class UeBehaviourFtpDownload extends UeBehaviourFtp {
    private static final Logger log = Logger.getLogger(UeBehaviourFtpDownload.class);
    
    /**
     * May carry a port as host:port, which the superclass splits before connecting.
     */
    @Configurator.Configurable(value = "Host", order = 1)
    private String host = "ftp.otenet.gr";
    @Configurator.Configurable(value = "File Path", order = 2)
    private String filePath = "/test1Mb.db";
    @Configurator.Configurable(value = "Username", order = 3)
    private String username = "speedtest";
    @Configurator.Configurable(value = "Password", order = 4)
    private String password = "speedtest";
    /*
     * Size of buffer used to download the file (bytes)
     */
    private static final int BUFFER_SIZE = 8192;
    
    private transient long estimatedDataLength = -1;

    /**
     * Creates a new UeBehaviourFtpDownload with default parameters.
     */
    public UeBehaviourFtpDownload() {
        // Use default parameters
    }

    @Override
    protected void executeFtp(FTPClient ftp) throws IOException {
        log.debug("Downloading FTP file: " + getFtpUrl(filePath));
        
        // Commons Net returns null when the server refuses the transfer, so the reply text becomes
        // the error message.
        InputStream inStream = ftp.retrieveFileStream(filePath);
        if (inStream == null) {
            throw new IOException("FTP reply: " + ftp.getReplyString());
        }
        InputStream in = new BufferedInputStream(inStream);
        
        long total = 0;
        long count;
        byte[] data = new byte[BUFFER_SIZE];
        try {
            // Read the file to dev/null
            while ((count = in.read(data)) != -1 && !isExecutionStopped()) {
                total += count;
                super.setProgress((float) total / estimatedDataLength);
            }

            // Save total download size
            estimatedDataLength = total;
            log.debug("Total download size: " + estimatedDataLength + " bytes");
        } finally {
            in.close();
        }

        // Must follow the stream close: it reads the final transfer reply, and false means the
        // server reported the transfer as failed.
        if (!ftp.completePendingCommand()) {
            throw new IOException("FTP reply: " + ftp.getReplyString());
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getName() {
        return "FTP Download";
    }

    @Override
    public String toString() {
        return "Will download " + getFtpUrl(filePath);
    }

}
