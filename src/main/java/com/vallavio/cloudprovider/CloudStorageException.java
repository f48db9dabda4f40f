/*
 * Abstract checked base for cloud storage failures, so only subclasses can be thrown; its
 * constructors pass straight to Exception.
 */
package com.vallavio.cloudprovider;

public abstract class CloudStorageException extends Exception {

    public CloudStorageException() {
        super();
    }

    public CloudStorageException(String detailMessage) {
        super(detailMessage);
    }

    public CloudStorageException(Throwable tr) {
        super(tr);
    }

    public CloudStorageException(String detailMessage, Throwable tr) {
        super(detailMessage, tr);
    }

}
