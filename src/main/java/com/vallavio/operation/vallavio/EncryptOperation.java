/*
 * Encrypts a local file into an archive with a password derived from the target key and a fresh
 * GUID used as entropy. The folder policy builds a comment from the target key, backup keys,
 * entropy and password, and that comment is written into the archive by
 * NccClientAndroid.encryptFile. The archive path and the comment are returned under
 * RESULT_FILE_PATH and RESULT_COMMENT.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.exception.NccRequestException;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.cloudprovider.BaseFileOperation;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.util.ArrayList;

public class EncryptOperation extends BaseFileOperation {
	public static final String TAG = "EncryptOperation";

	public static final String RESULT_COMMENT = "comment";
	public static final String PARAM_BACKUP_KEYS = "backup keys";
	public static final String PARAM_TARGET_KEY = "target key";
	public static final String PARAM_POLICY = "policy";
	public static final String PARAM_LOCAL_PATH = "local";
	public static final String RESULT_FILE_PATH = "resultPath";

	public static final String PARAM_FILE_NAME = "file name";


	/**
	 * Set from each request by loadDataFromRequest before use.
	 */
	private ArrayList<NccKey> mBackupKeys;
	private NccKey mKey;
	private FolderPolicy mPolicy;

	private String paramLocalPath;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

		loadDataFromRequest(request);

		// A new GUID on each call is the entropy passed both to password generation and to the
		// comment.
		String entropy = CommonUtil.generateGUID();
		String password = NccClientAndroid.generatePassword(mKey.value, entropy, 1);

		String zipResult;
		// Example: local "/tmp/a.txt" with name "b.zip" gives "/tmp/b.zip"; without a name it
		// gives "/tmp/a.txt.zip".
		if (request.contains(PARAM_FILE_NAME)) {
			File parentDirectory = new File(paramLocalPath).getParentFile();
			zipResult = new File(parentDirectory, request.getString(PARAM_FILE_NAME)).getPath();
		} else {
			zipResult = paramLocalPath + ".zip";
		}


		Bundle bundle = new Bundle();

		String comment;

		// A failure in either building the comment or encrypting is logged and reported as
		// NccRequestException ENCRYPT_ERROR.
		try {
			comment = mPolicy.buildComment(context, mKey, mBackupKeys, entropy, password);
			NccClientAndroid.encryptFile(paramLocalPath, zipResult, comment, password, true, true);
		} catch (Exception e) {
			L.e(TAG, e);
			throw new NccRequestException(NccRequestException.ENCRYPT_ERROR);
		}

		bundle.putString(RESULT_FILE_PATH, zipResult);
		bundle.putString(RESULT_COMMENT, comment );


		return bundle;
	}

	private void loadDataFromRequest(Request request) {
		paramLocalPath = request.getString(PARAM_LOCAL_PATH);
		mPolicy = request.getParcelable(PARAM_POLICY);
		mKey = request.getParcelable(PARAM_TARGET_KEY);

		// The backup keys arrive wrapped in a nested Bundle stored under PARAM_BACKUP_KEYS, and
		// the list inside is read with that same key.
		mBackupKeys = request.getBundle(PARAM_BACKUP_KEYS).getParcelableArrayList(PARAM_BACKUP_KEYS);
	}

	@Override
	public void onCancelOperation() {

	}
}
