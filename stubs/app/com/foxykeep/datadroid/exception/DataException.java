// Stand-in for DataDroid's DataException (the library is not served): written from the app's
// call sites.
package com.foxykeep.datadroid.exception;

/**
 * Bad or unexpected data in a request operation; the listener gets onRequestDataError.
 */
public class DataException extends Exception {

    public DataException() {
        super();
    }

    public DataException(String detailMessage) {
        super(detailMessage);
    }

    public DataException(Throwable throwable) {
        super(throwable);
    }
}
