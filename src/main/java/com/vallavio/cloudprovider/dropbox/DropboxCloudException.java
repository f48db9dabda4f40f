/*
 * Dropbox-specific CloudStorageException whose four constructors forward an optional message and
 * cause to the matching superclass constructor.
 */
package com.vallavio.cloudprovider.dropbox;

import com.vallavio.cloudprovider.CloudStorageException;

public class DropboxCloudException extends CloudStorageException {
	public DropboxCloudException(String detailMessage) {
		super(detailMessage);
	}

	public DropboxCloudException() {
	}

	public DropboxCloudException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DropboxCloudException(Throwable throwable) {
		super(throwable);
	}

}
