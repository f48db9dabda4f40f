/*
 * Persists an audit action as an encrypted file and then pushes all saved actions to the server.
 * saveActionToFile writes the action text to a plain audit file named by its date and derives a
 * password from two fresh GUIDs. It builds a comment for the server key around that password,
 * encrypts the plain file into an audit file named by the request ID and deletes the plain copy.
 * execute then runs SendActionsOperation directly with a new sendActions request, so a failed save
 * throws before any sending happens.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.vallavio.file.SendActionsOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;

/** save action and send saved actions to a NCC server */
public class SaveActionOperation implements RequestService.Operation {
    public static final String TAG = "SaveActionOperation";

    /** parameter action content */
    public static final String PARAM_ACTION = "param action";

    /** parameter action date */
    public static final String PARAM_DATE = "param date";

    /** parameter id value*/
    public static final String PARAM_ID = "param ID";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        saveActionToFile(context, request);

        // send saved actions to the server
        new SendActionsOperation().execute(context,
                CloudProviderRequestFactory.sendActions());

        return null;
    }

    /**
     * Save action to file as an encrypted zip named ID
     * @throws NccRequestException
     * @throws DataException
     */
    public File saveActionToFile(Context context, Request request) throws NccRequestException,
            DataException {
        final String content = request.getString(PARAM_ACTION);
        final String date = request.getString(PARAM_DATE);
        String key;
        L.d(TAG, "start sending action " + date);

        File fileContent = FileUtil.getAuditFile(date);
        try {
            FileUtils.writeStringToFile(fileContent, content);
        } catch (IOException e) {
            L.e(TAG, e);
            // A write failure is reported as WRITE_TO_FILE.
            throw new NccRequestException(NccRequestException.WRITE_TO_FILE);
        }
        key = CommonUtil.generateGUID();
        String entropy = CommonUtil.generateGUID();
        // key and entropy are both new random GUIDs, so each saved action gets its own password,
        // which is passed both to buildComment and to encryptFile.
        String pass = NccClientAndroid.generatePassword(key, entropy, 1);

        String ID = request.getString(PARAM_ID);
        String comment = buildComment(context, pass);
        if(comment == null) {
            // Without a comment, which needs the server key, no encrypted file is produced, and
            // the plain file is deleted.
            fileContent.delete();
            throw new DataException("exception in gen comment");
        }

        final File ret = FileUtil.getAuditFile(ID);
        // An earlier file with the same ID is removed first so the encryption writes to a fresh
        // target.
        if(ret.exists()) {
            FileUtil.delete(ret);
        }
        NccClientAndroid.encryptFile(fileContent.getPath(), ret.getPath(),
                comment, pass, false, false);
        // Once encryption is done, only the file under the ID name remains, and it is returned to
        // the caller.
        fileContent.delete();
        return ret;
    }

    /**
     * Builds the encryption comment from a fresh FolderPolicy with the server key as the only
     * shared key, passing null and an empty string for the other arguments. It returns null when
     * no server key is loaded or when XML building or transforming fails; saveActionToFile turns
     * that null into a DataException.
     */
    private String buildComment(Context context, String passcode) {
        FolderPolicy policy = new FolderPolicy();
        List<NccKey> sharedKeys = null;
        NccKey serverKey = KeyStorage.getInstance().getServerKey();
        if(serverKey == null) {
            L.e(TAG, "server key can not be NULL");
            return null;
        } else {
            sharedKeys = new ArrayList<>();
            sharedKeys.add(serverKey);
        }
        String comment = null;
        try {
            comment = policy.buildComment(context, null, sharedKeys, "", passcode);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return comment;
    }
}
