/*
 * Asks the web portal for a viewable URL of one Dropbox file and returns it under RESULT_URL. The
 * request URL joins the stored Dropbox user ID and the file's URI-encoded path. An HTTP 200
 * response is parsed for "item_url". A 403 becomes a forbidden NccRequestException, and any other
 * status becomes a DataException.
 */
package com.vallavio.operation.vallavio;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection.ConnectionResult;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.config.WSConfig;
import com.vallavio.exception.NccRequestException;
import com.vallavio.operation.vallavio.base.BaseOperation;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class GetFileURLOperation extends BaseOperation{

	public static final String TAG = "GetFileURLOperation";
	
	public static final String PARAM_FILE = TAG + "/param file";
	public static final String RESULT_URL = TAG + "/result url";
	
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		super.execute(context, request);
		Bundle result = new Bundle();
		
		CloudFile file = request.getParcelable(PARAM_FILE);
		
		String userID = LocalStorage.getInstance().getDropBoxUserID();
		// The encoded path is added directly after "/items" with no separator.
		String path = CommonUtil.encodeURI(file.getPath());
		String operationURL = WSConfig.BASE + "cloudwebportal/api/v1/providers/dropbox/uids/" + userID + "/items" + path + "?mobile_view=true"; 
		// A plain GET; the null argument passes no extra data with the request.
		ConnectionResult response = executeGet(operationURL, null);

		if (response.code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject responseObj = new JSONObject(response.body);
				String url = responseObj.getString("item_url");
				result.putString(RESULT_URL, url);
			} catch (JSONException e) {
				L.e(TAG, e);
				throw new DataException();
			}
		} else if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new NccRequestException(NccRequestException.FORBIDDEN_ERROR_CODE);
		} else {
			throw new DataException();
		}

		
		return result;
	}

}
