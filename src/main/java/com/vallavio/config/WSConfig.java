/*
 * Picks the web service base URL once, when the class initializes: BASE starts as the production
 * URL and the static block then sets it from the state that D.getState() returns.
 */
package com.vallavio.config;

import com.vallavio.util.D;

public final class WSConfig {
	public final static String TAG = WSConfig.class.getSimpleName();

	private WSConfig() {};
    /**
     * URL LEVELS
     */
    public static final String URL_PRODUCTION = "https://www.vaultsync.example/";
    public static final String URL_STAGING = "https://staging.vaultsync.example/";
    public static final String URL_LOCAL = "http://192.168.0.10:8080/";
	
	/**
	 * URLS
	 */
	public static String BASE = URL_PRODUCTION;

    static {
        switch (D.getState()) {
            case DEBUG_PRODUCTION:
            case RELEASE:
            case RELEASE_FOR_QA:
                BASE = URL_PRODUCTION;
                break;
            // Every state not listed above selects staging.
            default:
                BASE = URL_STAGING;
        }
    }


}
