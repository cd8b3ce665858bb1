package com.ericsson.uecontrol.core.behaviour;

import com.ericsson.uecontrol.core.UeBehaviour;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

/**
 * Behaviour that connects to an FTP server and executes an FTP client command
 * 
 */
public abstract class UeBehaviourFtp extends UeBehaviour {
    private static final Logger log = Logger.getLogger(UeBehaviourFtp.class);
    
    protected UeBehaviourFtp() { }

    /**
     * Fixed order for every FTP behaviour: connect, optional login, binary and passive setup, the
     * subclass step, then logout. The method is final so subclasses cannot reorder these steps,
     * and the finally block disconnects even when a step throws.
     */
    @Override
    protected final void execute() throws IOException {
        FTPClient ftp = new FTPClient();
        
        try {
            // Set FTP timeouts
            ftp.setConnectTimeout(5000);
            // Both values are in milliseconds: 5 s to connect, 3 s for reads on the data
            // connection.
            ftp.setDataTimeout(3000);
            // A host may carry a port as "name:port" and is split at the first colon, e.g.
            // "host:2121" connects to port 2121. A non-numeric port throws NumberFormatException
            // before any connection.
            if(getHost().contains(":")) {
                String tmpHost = getHost().substring(0, getHost().indexOf(':'));
                int tmpPort = Integer.parseInt(getHost().substring(getHost().indexOf(':') + 1));
                log.debug("Connecting to host: " + tmpHost + " port: " + tmpPort);
                ftp.connect(tmpHost, tmpPort);
            } else {
                log.debug("Connecting to host: " + getHost());
                ftp.connect(getHost());
            }
            // Login only happens when the username is non-empty; otherwise commands run on the
            // unauthenticated session.
            if ((getUsername() != null) && (!getUsername().isEmpty())) { 
                log.debug("Login with user: " + getUsername());
                ftp.login(getUsername(), getPassword());
            }
            
            log.debug("Setting binary mode");
            // Binary type sends bytes unchanged, and passive mode makes the client open the data
            // connection.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            log.debug("Setting passive mode");
            ftp.enterLocalPassiveMode();
            
            // Execute ftp scenario
            executeFtp(ftp);
            
            ftp.logout();
        } finally {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        }
    }
    
    protected String getFtpUrl(String filePath) {
        String url = "ftp://";
        // Add credentials if available
        if (getUsername() != null && !getUsername().isEmpty()) {
            url += getUsername();
            if (getPassword() != null && !getPassword().isEmpty()) {
                // Mask the password
                url += ":****";
            }
            url += "@";
        }
        
        url += getHost();
        
        if (filePath != null && !filePath.isEmpty()) {
            url += !filePath.startsWith("/") ? "/" + filePath : filePath;
        }
        return url;
        
    }
    
    /**
     * Executes the FTP specific part of the behaviour
     * 
     * @param ftp FTP client used
     * @throws IOException
     * Please use a descriptive message when throwing this exception
     */
    protected abstract void executeFtp(FTPClient ftp) throws IOException;
    
    /**
     * Abstract method to be implemented by sub classes that returns the host
     * 
     * @return host
     */
    abstract String getHost();
    
    /**
     * Abstract method to be implemented by sub classes that returns the password
     * 
     * @return password
     */
    abstract String getPassword();
    
    /**
     * Abstract method to be implemented by sub classes that returns the username
     * 
     * @return username
     */
    abstract String getUsername();
}
