// Stand-in for the Dropbox SDK v1 DropboxException (the SDK is not served): base of its errors.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
