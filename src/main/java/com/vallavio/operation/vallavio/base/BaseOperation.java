/*
 * Shared base of DataDroid operations that speak the service's JSON protocol. Subclasses call
 * generateRequestJSON to get the envelope with auth-info read from LocalStorage, fill its message
 * object, may call addDeviceState, and then send it with executeAPICall (POST with a JSON reply)
 * or use executeGet for token-authorized GETs. The base execute only logs and returns null, so
 * subclasses call super.execute for the log line and build their own result. Two static helpers
 * stand apart: sendAction hands an audit action to SaveActionOperation, and removeSysNCryptedFiles
 * deletes the config files from a Dropbox folder.
 */
package com.vallavio.operation.vallavio.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.NccApplication;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.config.ConfigFile;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.SaveActionOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.D;
import com.vallavio.util.L;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the operations that talk to the web service: the request envelope, the stored
 * credentials and the POST/GET calls.
 */
public abstract class BaseOperation implements RequestService.Operation {
    protected static final String TAG = "BaseOperation";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        // getClass gives the subclass, so the log line names the operation that actually ran.
        L.d(TAG, "execute " + getClass().getSimpleName());
        return null;
    }

    protected LocalStorage getLocalStorage() {
        return LocalStorage.getInstance();
    }

    /**
     * The stored credentials: the auth token with the email and computer name it was issued for.
     */
    protected JSONObject getAuthInfo() throws JSONException {
        JSONObject authInfo = new JSONObject();
        // The values come straight from LocalStorage; a value that is null leaves its key out,
        // because JSONObject.put with a null value removes the key.
        authInfo.put("authtoken", getLocalStorage().getAuthToken());
        authInfo.put("email", getLocalStorage().getEmail());
        authInfo.put("computername", getLocalStorage().getComputerName());
        return authInfo;
    }

    /**
     * The envelope every request shares, with an empty "message" for the caller to fill.
     */
    protected JSONObject generateRequestJSON(String messageType) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("debug", D.isDebug());
        root.put("message-type", messageType);
        root.put("ver", "1.0");
        root.put("auth-info", getAuthInfo());
        // Callers fill this object in place through root.getJSONObject("message"), as
        // SendActionsOperation does.
        root.put("message", new JSONObject());
        return root;
    }

    /**
     * Adds "device-state": the device id the server gave, the platform, OS and app version.
     */
    protected void addDeviceState(JSONObject request) throws JSONException {
        JSONObject state = new JSONObject();
        state.put("device-id", getLocalStorage().getDeviceId());
        state.put("platform", "Android");
        // os-version holds the API level with a prefix, for example "Android 19", not the release
        // name.
        state.put("os-version", getOSVersion());
        // The app version here is the VERSION constant, not the package code that getAppVersion
        // returns.
        state.put("app-version", NccApplication.VERSION);
        request.put("device-state", state);
    }

    protected String getAppVersion(Context context) {
        return CommonUtil.getPackageCode(context);
    }

    protected String getOSVersion() {
        return "Android " + Build.VERSION.SDK_INT;
    }

    /**
     * POSTs the body and parses the reply as JSON.
     */
    protected JSONObject executeAPICall(Context context, String url, String jsonBody) throws ConnectionException,
            JSONException {
        // The reply body is parsed whole, so a reply that is not a JSON object throws
        // JSONException to the caller, while transport failures arrive as ConnectionException.
        return new JSONObject(NccNetworkConnection.execute(context, url, jsonBody).body);
    }

    /**
     * GETs the url with the query parameters (may be null), authorized by the stored auth token.
     */
    protected NetworkConnection.ConnectionResult executeGet(String url, Map<String, String> params)
            throws ConnectionException {
        Map<String, String> headers = new HashMap<String, String>();
        // The header value has the form "Token " followed by the stored auth token.
        headers.put("Authorization", "Token " + getLocalStorage().getAuthToken());
        return NccNetworkConnection.executeGet(url, params, headers);
    }

    /**
     * Saves the action and sends every saved action. Failures are only logged.
     */
    public static void sendAction(UserAction action, Context context) {
        try {
            // Runs synchronously on the calling thread. Catching every Exception keeps an audit
            // failure from breaking the caller's own flow.
            new SaveActionOperation().execute(context, CloudProviderRequestFactory.sendAction(action));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Deletes the folder's system files (ConfigFile.CONFIG_FILES) in the cloud. A file that is not
     * there is skipped.
     */
    public static void removeSysNCryptedFiles(Context context, String folderPath) throws ConnectionException {
        CloudProvider cloudProvider = DropboxCloudProvider.getInstance(context);
        // The trailing slash is added only when it is missing, so "/Docs" and "/Docs/" both become
        // "/Docs/" before each name is appended.
        String folder = folderPath.endsWith("/") ? folderPath : folderPath + "/";
        for (String name : ConfigFile.CONFIG_FILES) {
            try {
                // Only CloudStorageException is caught for each file, so the loop moves on to the
                // next name; any other exception ends the loop and reaches the caller.
                cloudProvider.delete(folder + name);
            } catch (CloudStorageException e) {
                L.d(TAG, "not removed " + folder + name + ": " + e.getMessage());
            }
        }
    }
}
