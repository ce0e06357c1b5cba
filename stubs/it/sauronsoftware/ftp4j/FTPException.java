/*
 * Stand-in for the ftp4j library's FTPException (not served by Maven Central): an FTP reply that
 * reports a failure, with its reply code. Only the members the app calls.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The server's reply code, e.g. 550 for a missing file. */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [code=" + code + ", message=" + getMessage() + "]";
    }
}
