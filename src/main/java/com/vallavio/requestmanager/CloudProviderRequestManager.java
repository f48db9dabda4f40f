/*
 * Lazily creates one datadroid RequestManager bound to CloudProviderService; from() keeps the
 * first Context it receives and returns that same instance on every later call.
 */
package com.vallavio.requestmanager;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.service.CloudProviderService;

public final class CloudProviderRequestManager extends RequestManager {

	private static CloudProviderRequestManager sInstance;

	public static CloudProviderRequestManager from(Context context) {
		if (sInstance == null) {
			sInstance = new CloudProviderRequestManager(context);
		}

		return sInstance;
	}

	private CloudProviderRequestManager(Context context) {
		super(context, CloudProviderService.class);
	}
}
