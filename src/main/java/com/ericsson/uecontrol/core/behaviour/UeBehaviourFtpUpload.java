/*
 * Uploads to an FTP server either generated data of a configured size or the contents of a local
 * file, chosen by the form of sizeOrFile. The superclass connects and logs in. executeFtp then
 * opens a store stream on remotePath, hands it to uploadRandomData or uploadLocalFile, closes it
 * and checks the server's final reply. Both upload paths write 8192-byte chunks, update progress
 * after each one and end early on a stop request.
 */
package com.ericsson.uecontrol.core.behaviour;

import com.ericsson.uecontrol.core.util.Configurator;
import com.ericsson.uecontrol.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * Behaviour that uploads random data or a local file to an FTP server.
 * 
 */
public class UeBehaviourFtpUpload extends UeBehaviourFtp {
    private static final Logger log = Logger.getLogger(UeBehaviourFtpUpload.class);

    @Configurator.Configurable(value = "Host", order = 1)
    private String host;
    @Configurator.Configurable(value = "Remote Path", order = 2)
    private String remotePath;
    @Configurator.Configurable(value = "Username", order = 3)
    private String username;
    @Configurator.Configurable(value = "Password", order = 4)
    private String password;
    /**
     * Read as a byte count when it is one to nineteen digits, e.g. "1048576", and otherwise as a
     * local file path; it has no default and stays null until configured.
     */
    @Configurator.Configurable(value = "Random data Size(Bytes) or Local File Path", order = 5)
    private String sizeOrFile;
    /*
     * Size of buffer used to upload data (bytes)
     */
    private static final int BUFFER_SIZE = 8192;

    @Override
    protected void executeFtp(FTPClient ftp) throws IOException {
        log.debug("Uploading to FTP file: " + getFtpUrl(remotePath));
        
        // A null stream means the server refused the store command; its reply text becomes the
        // error.
        OutputStream outStream = ftp.storeFileStream(remotePath);
        if (outStream == null) {
            throw new IOException("FTP reply: " + ftp.getReplyString());
        }
        OutputStream out = new BufferedOutputStream(outStream);

        try {
            if (isLong(sizeOrFile)) {
                long size = Long.parseLong(sizeOrFile);
                uploadRandomData(out, size);
            } else {
                uploadLocalFile(out, new File(sizeOrFile));
            }
        } finally {
            // All done, complete command
            out.close();
        }
        // Runs only after the stream is closed so the server has ended the transfer; false means
        // it rejected the upload.
        if (!ftp.completePendingCommand()) {
            throw new IOException("FTP reply: " + ftp.getReplyString());
        }
    }

    private void uploadRandomData(OutputStream out, long size) throws IOException {
        log.debug("Uploading random data with size " + size);

        long total = 0;
        byte[] data = new byte[BUFFER_SIZE];
        // Write the buffer to the FTP stream until the size is reached
        while (total < size && !isExecutionStopped()) {
            // Writes a full buffer while one fits, else only the remainder: for size 10000 the
            // writes are 8192 then 1808, leaving total equal to size.
            int writeLength = (int) (data.length + total < size 
                    ? data.length : size - total);
            out.write(data, 0, writeLength);
            total += writeLength;
            super.setProgress((float) total / size);

        }
    }

    private void uploadLocalFile(OutputStream out, File file) throws IOException {
        log.debug("Uploading local file " + file.getAbsolutePath());

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

        int total = 0;
        try {
            byte[] data = new byte[BUFFER_SIZE];
            int writeLength;
            // Read local file and write it to the FTP stream
            while ((writeLength = in.read(data)) > 0 && !isExecutionStopped()) {
                out.write(data, 0, writeLength);
                total += writeLength;
                // Progress is bytes sent over the file's length, and the length is read from the
                // file again on every chunk.
                super.setProgress((float) total / file.length());
            }
        } finally {
            in.close();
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
        return "FTP Upload";
    }

    @Override
    public String toString() {
        String s;
        if (sizeOrFile != null) {
            if (isLong(sizeOrFile)) {
                long size = Long.parseLong(sizeOrFile);
                s = "Will upload " + StringUtil.getByteString(size) + " of random data.";
            } else {
                s = "Will upload local file " + sizeOrFile;
            }
        } else {
            s = "No file specified"; 
        }
        return s;
    }

    /**
     * Accepts only plain decimal digits, so an empty string, a sign or spaces make the value a
     * file path.
     */
    private boolean isLong(String str) {
        return (str != null 
                && Pattern.matches("\\d{1,19}", str));
    }
}
