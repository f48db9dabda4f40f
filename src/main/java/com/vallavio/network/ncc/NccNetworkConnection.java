/*
 * Sends the app's server requests through two shared, statically built Apache HttpClient instances
 * and wraps each reply in a datadroid ConnectionResult. executeGet builds a query string and uses
 * the client with default parameters. The text POST chooses its path from the build state. The
 * multipart POST uploads a file with form fields. I/O and protocol failures are logged and
 * rethrown as ConnectionException.
 */
package com.vallavio.network.ncc;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.vallavio.util.D;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class NccNetworkConnection extends BaseNetworkConnectionImpl {
    private static final String TAG = NccNetworkConnection.class.getSimpleName();

    private static DefaultHttpClient sNccHttpClient;
    private static DefaultHttpClient sThreadSafeHttpClient;

    static {
        // Both clients share this registry, which maps http to port 80 with plain sockets and
        // https to port 443 with the platform's default SSL socket factory.
        SchemeRegistry sslSchemeRegistry = new SchemeRegistry();
        sslSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSchemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        HttpParams connectionParams = new BasicHttpParams();
        // sNccHttpClient gives up after 3000 ms when connecting and after 10000 ms without data
        // while reading; sThreadSafeHttpClient below gets fresh parameters, with no timeouts set
        // in this class.
        final int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(connectionParams, timeoutConnection);
        final int SO_TIMEOUT = 10000;
        HttpConnectionParams.setSoTimeout(connectionParams, SO_TIMEOUT);
        // ThreadSafeClientConnManager pools connections, so one client instance can serve several
        // threads.
        ClientConnectionManager pcm = new ThreadSafeClientConnManager(connectionParams, sslSchemeRegistry);
        sNccHttpClient = new DefaultHttpClient(pcm, connectionParams);


        HttpParams defaultParams = new BasicHttpParams();
        ThreadSafeClientConnManager threadSafeConnManager = new ThreadSafeClientConnManager(defaultParams, sslSchemeRegistry);
        sThreadSafeHttpClient = new DefaultHttpClient(threadSafeConnManager, defaultParams);
    }

    /**
     * Only the static methods are used; the private constructor prevents instances.
     */
    private NccNetworkConnection() {
    }

    public static NetworkConnection.ConnectionResult executeGet(String url, Map<String, String> extraParams, Map<String, String> headerParams) throws ConnectionException {
        NetworkConnection.ConnectionResult res = null;
        StringBuilder sb = new StringBuilder(url);
        if (null != extraParams) {
            if (extraParams.size() > 0) {
                sb.append("?");
            }
            boolean first = true;
            for (Map.Entry<String, String> extraParam : extraParams.entrySet()) {
                if (!first) {
                    sb.append("&");
                }
                first = false;
                sb.append(extraParam.getKey()).append("=");
                sb.append(extraParam.getValue());
            }
        }

        HttpGet httpGet = new HttpGet(sb.toString());
        // headerParams is iterated without a null check, so callers pass a map, which may be
        // empty.
        for (Map.Entry<String, String> headerParam : headerParams.entrySet()) {
            httpGet.addHeader(headerParam.getKey(), headerParam.getValue());
        }

        try {
            HttpResponse httpResponse = sThreadSafeHttpClient.execute(httpGet);
            // The status is copied after the body is read; error statuses come back as a result,
            // not as an exception.
            res = new NetworkConnection.ConnectionResult(null, convertStreamToString(httpResponse.getEntity().getContent(), false));
            res.code = httpResponse.getStatusLine().getStatusCode();
        } catch (IOException e) {
            L.e(TAG, e);
            // The IOException is logged but not attached as the cause of the ConnectionException.
            throw new ConnectionException();
        }
        return res;
    }


    public static NetworkConnection.ConnectionResult execute(Context context, String url, String postText) throws ConnectionException {
        NetworkConnection.ConnectionResult res = null;
        // In the three listed build states the request goes through sNccHttpClient and its
        // timeouts; every other state uses datadroid's NetworkConnection with SSL validation
        // enabled.
        switch (D.getState()) {
            case RELEASE:
            case RELEASE_FOR_QA:
            case DEBUG_PRODUCTION:
                try {
                    HttpEntity entity = new StringEntity(postText);
                    HttpPost post = new HttpPost(url);
                    post.setEntity(entity);
                    HttpResponse httpResponse = null;
                    // Locking on the shared client makes these POSTs run one at a time, even
                    // though its connection manager could serve several threads.
                    synchronized (sNccHttpClient) {
                        httpResponse = sNccHttpClient.execute(post);
                    }
                    res = new NetworkConnection.ConnectionResult(null, convertStreamToString(httpResponse.getEntity().getContent(), false));
                    res.code = httpResponse.getStatusLine().getStatusCode();

                } catch (UnsupportedEncodingException e) {
                    L.e(TAG, e);
                    throw new ConnectionException(e);
                } catch (ClientProtocolException e) {
                    L.e(TAG, e);
                    throw new ConnectionException(e);
                } catch (IOException e) {
                    L.e(TAG, e);
                    throw new ConnectionException(e);
                }
                break;
            default:
                NetworkConnection connection = new NetworkConnection(context, url);
                connection.setPostText(postText);
                connection.setSslValidationEnabled(true);
                res = connection.execute();
                break;
        }
        return res;
    }

    public static NetworkConnection.ConnectionResult execute(Context context, String url, File file, Map<String, String> map) throws ConnectionException {
        NetworkConnection.ConnectionResult res = null;

        try {
            HttpPost post = new HttpPost(url);
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Each map entry is sent as a text part and the file as the part named "file", all in
            // one browser-compatible multipart body.
            for (String key : map.keySet()) {
                entity.addPart(key, new StringBody(map.get(key)));
            }
            entity.addPart("file", new FileBody(file));
            post.setEntity(entity);
            HttpResponse httpResponse = sNccHttpClient.execute(post);
            // This path takes no lock on sNccHttpClient and sets no res.code, so callers receive
            // only the body.
            res = new NetworkConnection.ConnectionResult(null, convertStreamToString(httpResponse.getEntity().getContent(), false));
        } catch (UnsupportedEncodingException e) {
            L.e(TAG, e);
            throw new ConnectionException(e);
        } catch (ClientProtocolException e) {
            L.e(TAG, e);
            throw new ConnectionException(e);
        } catch (IOException e) {
            L.e(TAG, e);
            throw new ConnectionException(e);
        }
        return res;
    }

}
