/*
 * Audit upload pass. It lists the audit directory, then, under a class-wide lock, posts each saved
 * record as base64 content inside an audit/upload envelope built by BaseOperation. A zero
 * error-code from the server deletes the local file. Any other code, an unreadable file or a
 * malformed reply is only logged, and the file stays for a later pass. The operation returns null
 * in every case, so callers learn nothing from its result.
 */
package com.vallavio.operation.vallavio.file;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.config.WSConfig;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every audit record that SaveActionOperation saved and deletes each one the server
 * accepted. A connection error stops the run, and the rest wait for the next one.
 */
public class SendActionsOperation extends BaseOperation {
    public static final String TAG = SendActionsOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        super.execute(context, request);
        File dir = FileUtil.getAuditDirectory();
        // listFiles gives null when the path is not a readable directory, so both a missing
        // directory and a failed listing end the pass quietly.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return null;
        }
        // One run at a time, so a record is not sent twice.
        synchronized (SendActionsOperation.class) {
            // The list was taken before the lock, so a run that held the lock earlier may already
            // have sent and deleted some of these entries; the exists() check below skips them.
            for (File file : files) {
                // Saved records are named by their action ID, "{GUID}". The plain record being
                // written and other temporary files in the folder are left alone.
                if (!file.getName().startsWith("{") || !file.exists()) {
                    continue;
                }
                try {
                    JSONObject root = generateRequestJSON("audit/upload/");
                    JSONObject message = root.getJSONObject("message");
                    message.put("action-id", file.getName());
                    message.put("content", Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP));
                    JSONObject response = executeAPICall(context, WSConfig.BASE + "api/2.0/audit/upload/", root.toString());
                    if (response.getInt("error-code") == 0) {
                        file.delete();
                    } else {
                        L.e(TAG, "action " + file.getName() + " refused: " + response.getInt("error-code"));
                    }
                } catch (IOException e) {
                    L.e(TAG, e);
                } catch (JSONException e) {
                    L.e(TAG, e);
                }
            }
        }
        return null;
    }
}
