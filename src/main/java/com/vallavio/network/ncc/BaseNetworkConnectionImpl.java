/*
 * Abstract holder of a static stream helper for subclasses. It has no state, and its constructor
 * only makes subclassing possible.
 */
package com.vallavio.network.ncc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Helpers shared by the app's HTTP connections.
 */
public abstract class BaseNetworkConnectionImpl {

    protected BaseNetworkConnectionImpl() {
    }

    /**
     * Reads the whole stream, gunzipping it first when asked, as UTF-8 text, and closes it.
     */
    protected static String convertStreamToString(InputStream is, boolean isGzipEnabled) throws IOException {
        InputStream in = isGzipEnabled ? new GZIPInputStream(is) : is;
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            // Closing the gzip wrapper also closes the underlying stream, so the caller's stream
            // ends closed in both cases, even when reading throws.
            in.close();
        }
    }
}
