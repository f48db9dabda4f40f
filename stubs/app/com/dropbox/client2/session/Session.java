// Stand-in for the Dropbox SDK v1 Session (the SDK is not served).
package com.dropbox.client2.session;

public interface Session {

    enum AccessType {
        /**
         * Only DROPBOX is defined here; the SDK also has APP_FOLDER.
         */
        DROPBOX
    }

    boolean isLinked();
}
