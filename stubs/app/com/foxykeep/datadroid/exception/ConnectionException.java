// Stand-in for DataDroid's ConnectionException (the library is not served): written from the app's
// call sites.
package com.foxykeep.datadroid.exception;

/**
 * A network failure of a request operation; the listener gets onRequestConnectionError.
 */
public class ConnectionException extends Exception {

    /**
     * No status code is kept, unlike DataDroid's, so listeners get -1.
     */
    public ConnectionException() {
        super();
    }

    public ConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public ConnectionException(Throwable throwable) {
        super(throwable);
    }
}
