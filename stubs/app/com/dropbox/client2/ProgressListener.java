// Stand-in for the Dropbox SDK v1 ProgressListener (the SDK is not served): told how many bytes of a
// transfer are done.
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}
