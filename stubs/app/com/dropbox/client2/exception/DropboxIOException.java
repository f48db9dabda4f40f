// Stand-in for the Dropbox SDK v1 DropboxIOException (the SDK is not served): the transfer failed.
// Here that is a failed read or write on the folder standing for the account.
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
