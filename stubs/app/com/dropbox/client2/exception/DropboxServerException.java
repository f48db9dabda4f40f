// Stand-in for the Dropbox SDK v1 DropboxServerException (the SDK is not served): the server
// answered with an HTTP error code, e.g. 304 unchanged, 401 not linked, 403 exists, 404 not found.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public final int error;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }
}
