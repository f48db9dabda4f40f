// Stand-in for DataDroid's NetworkConnection (the library is not served): written from the app's
// call sites.
package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request through HttpURLConnection: a GET, or a POST of the text given to setPostText.
 * The result holds the status and the body (the error body for a status of 400 or more).
 */
public final class NetworkConnection {

    public static final class ConnectionResult {

        public final String body;
        /** The HTTP status. */
        public int code;

        /** The headers are not kept: no caller reads them. */
        public ConnectionResult(Map<String, List<String>> headers, String body) {
            this.body = body;
        }
    }

    private final String mUrl;
    private String mPostText;

    public NetworkConnection(Context context, String url) {
        mUrl = url;
    }

    public void setPostText(String postText) {
        mPostText = postText;
    }

    /**
     * HttpsURLConnection always checks the certificate and host name, which is what the app asks
     * for (it only ever passes true).
     */
    public void setSslValidationEnabled(boolean enabled) {
    }

    public ConnectionResult execute() throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            if (mPostText != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(mPostText.getBytes("UTF-8"));
                out.close();
            }
            // An error status comes back in the result here, whereas DataDroid throws a
            // ConnectionException that carries the status.
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            ConnectionResult result = new ConnectionResult(null,
                    in == null ? "" : IOUtils.toString(in, "UTF-8"));
            result.code = code;
            return result;
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
