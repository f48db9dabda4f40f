/*
 * An ACRA ReportSender, registered at startup, that also handles manual log uploads. Both paths
 * write the text to a fixed-name file in the app cache, ask GetLogUploadKeyOperation for an upload
 * token for that name, description and byte size, and then post the file as multipart with the
 * token as a part. Every failure reaches the caller as ReportSenderException, which is how ACRA
 * learns that a send failed.
 */
package com.vallavio.reportsender;

import android.content.Context;
import android.os.Bundle;

import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.GetLogUploadKeyOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Uploads diagnostics to the web service: the in-memory log on request (sendPackage), and ACRA's
 * crash reports. Each upload first gets an upload token for the file, then posts the file as
 * multipart with that token.
 */
public class NccReportSender implements ReportSender {
    public static final String TAG = NccReportSender.class.getSimpleName();

    private final Context mContext;

    public NccReportSender(Context context) {
        // The application context is kept so the sender does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        upload("crash-report.txt", "Crash report", report.toString());
    }

    public void sendPackage() throws ReportSenderException {
        upload("log.txt", "Diagnostic log", L.getLogs());
    }

    private void upload(String name, String description, String content) throws ReportSenderException {
        File file = new File(mContext.getCacheDir(), name);
        try {
            // The file is written first because the key request needs its length in bytes, which
            // depends on the UTF-8 encoding and not on the string length.
            FileUtils.writeStringToFile(file, content, "UTF-8");
            Bundle key = new GetLogUploadKeyOperation().execute(mContext,
                    CloudProviderRequestFactory.getLogUploadKey(name, description, file.length()));
            String uploadToken = key.getString(GetLogUploadKeyOperation.RESULT_UPLOAD_TOKEN);
            // An empty token counts as a refusal, and no file is posted.
            if (CommonUtil.isEmpty(uploadToken)) {
                throw new ReportSenderException("no upload token");
            }
            Map<String, String> parts = new HashMap<String, String>();
            parts.put("upload-token", uploadToken);
            String body = NccNetworkConnection.execute(mContext, WSConfig.BASE + "api/2.0/device/log-upload/",
                    file, parts).body;
            int errorCode = new JSONObject(body).getInt("error-code");
            if (errorCode != 0) {
                throw new ReportSenderException("upload refused: " + errorCode);
            }
        } catch (ReportSenderException e) {
            throw e;
        } catch (Exception e) {
            throw new ReportSenderException("upload failed", e);
        } finally {
            // Runs on success and on failure alike, so the cache file is deleted either way.
            file.delete();
        }
    }
}
