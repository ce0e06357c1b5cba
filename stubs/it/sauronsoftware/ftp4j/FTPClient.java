/*
 * Stand-in for the ftp4j library's FTPClient (not served by Maven Central): connect, log in,
 * make and change directories, upload, download and delete over plain FTP or explicit TLS
 * (FTPES). The work is handed on to commons-net's FTPClient / FTPSClient. Only the members the app
 * calls. Certificates are checked against the platform's trust store and the host name.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

    /** Plain FTP. */
    public static final int SECURITY_FTP = 0;
    /** Implicit TLS: the control connection starts with a TLS handshake. */
    public static final int SECURITY_FTPS = 1;
    /** Explicit TLS: AUTH TLS on a plain connection, then protected data connections. */
    public static final int SECURITY_FTPES = 2;

    public static final int TYPE_AUTO = 0;
    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;

    private int security = SECURITY_FTP;
    private int type = TYPE_AUTO;
    private org.apache.commons.net.ftp.FTPClient client;

    public void setSecurity(int security) {
        if (client != null) {
            throw new IllegalStateException("The security level can't be changed while connected");
        }
        this.security = security;
    }

    public int getSecurity() {
        return security;
    }

    public void connect(String host, int port) throws IOException, FTPException {
        if (client != null) {
            throw new IllegalStateException("Client already connected to " + host);
        }
        org.apache.commons.net.ftp.FTPClient c;
        if (security == SECURITY_FTP) {
            c = new org.apache.commons.net.ftp.FTPClient();
        } else {
            FTPSClient s = new FTPSClient(security == SECURITY_FTPS);
            s.setTrustManager(null); // platform trust store, not commons-net's accept-all default
            s.setEndpointCheckingEnabled(true);
            c = s;
        }
        c.setConnectTimeout(30000);
        c.connect(host, port);
        client = c;
        try {
            check();
            if (c instanceof FTPSClient) {
                // protect the data connections as well
                ((FTPSClient) c).execPBSZ(0);
                ((FTPSClient) c).execPROT("P");
                check();
            }
        } catch (FTPException | IOException e) {
            drop();
            throw e;
        }
    }

    public void login(String username, String password) throws IOException, FTPException {
        connected();
        if (!client.login(username, password)) {
            throw failure();
        }
        client.enterLocalPassiveMode();
        applyType();
    }

    public void setType(int type) throws IOException, FTPException {
        this.type = type;
        if (client != null && client.isConnected()) {
            applyType();
        }
    }

    public void createDirectory(String directoryName) throws IOException, FTPException {
        connected();
        if (!client.makeDirectory(directoryName)) {
            throw failure();
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        connected();
        if (!client.changeWorkingDirectory(path)) {
            throw failure();
        }
    }

    /** Stores the file in the current directory under its own name. */
    public void upload(File file) throws IOException, FTPException {
        connected();
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            if (!client.storeFile(file.getName(), in)) {
                throw failure();
            }
        } finally {
            in.close();
        }
    }

    public void download(String remoteFileName, File localFile) throws IOException, FTPException {
        connected();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(localFile));
        boolean ok;
        try {
            ok = client.retrieveFile(remoteFileName, out);
        } finally {
            out.close();
        }
        if (!ok) {
            throw failure();
        }
    }

    public void deleteFile(String path) throws IOException, FTPException {
        connected();
        if (!client.deleteFile(path)) {
            throw failure();
        }
    }

    /** With sendQuitCommand the session ends with QUIT; the socket is closed either way. */
    public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
        connected();
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            drop();
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    private void applyType() throws IOException, FTPException {
        int fileType = type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
        if (!client.setFileType(fileType)) {
            throw failure();
        }
    }

    private void connected() {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    private void check() throws FTPException {
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw failure();
        }
    }

    private FTPException failure() {
        String reply = client.getReplyString();
        return new FTPException(client.getReplyCode(), reply == null ? "" : reply.trim());
    }

    private void drop() throws IOException {
        org.apache.commons.net.ftp.FTPClient c = client;
        client = null;
        if (c != null && c.isConnected()) {
            c.disconnect();
        }
    }
}
