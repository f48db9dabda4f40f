/*
 * DataDroid operation that takes the local path from the request, asks the native library for that
 * file's zip comment and returns it in the bundle under "comment". It uses no network and keeps no
 * state.
 */
package com.vallavio.operation.vallavio.file;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.vallavio.nativelib.NccClientAndroid;

/**
 * Reads the zip comment of a local file, the local twin of IsFileEncryptedOperation. The comment
 * is empty or null when the file is not encrypted.
 */
public class CommentFromLocalFileOperation implements RequestService.Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {
        Bundle result = new Bundle();
        // The request key is "local path", with a space, so callers must put the path under
        // exactly this key.
        result.putString("comment", NccClientAndroid.getFileComment(request.getString("local path")));
        return result;
    }
}
