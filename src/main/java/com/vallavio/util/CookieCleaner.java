/*
 * Expires WebView cookies for a URL. It reads the cookie names the shared CookieManager returns
 * for that URL, writes each one back with the value -1, then forces CookieSyncManager to sync. A
 * single instance is created on the first call to from, and creating it also sets up the sync
 * manager before either manager is fetched.
 */
package com.vallavio.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Vector;

public class CookieCleaner {

    public static final String TAG = CookieCleaner.class.getSimpleName();

    private CookieManager sCookieManager;

    private CookieSyncManager sCookieSyncManager;

    private static CookieCleaner sCookieCleaner;

    private CookieCleaner(Context context) {
        // createInstance has to run before CookieSyncManager.getInstance, which otherwise has no
        // instance to return.
        CookieSyncManager.createInstance(context);

        sCookieManager = CookieManager.getInstance();
        sCookieSyncManager = CookieSyncManager.getInstance();
    }

    public static synchronized CookieCleaner from(Context context) {
        if (sCookieCleaner == null) {
            sCookieCleaner = new CookieCleaner(context);
        }
        return sCookieCleaner;
    }

    public void clearCookieByUrl(String url) {
        L.d(TAG, "clearCookieByUrl: " + url);
        Uri uri = Uri.parse(url);

        String host = uri.getHost();

        clearCookieByUrlInternal(url);
        clearCookieByUrlInternal("http://." + host);
    }

    private void clearCookieByUrlInternal(String url) {
        if (CommonUtil.isEmpty(url)) {
            return;
        }

        String cookieString = sCookieManager.getCookie(url);
        Vector<String> cookie = getCookieNamesByUrl(cookieString);

        if (cookie == null || cookie.isEmpty()) {
            return;
        }

        // Each cookie is overwritten as name=-1, and sync is called once after all names are
        // written.
        for (int i = 0, len = cookie.size(); i < len; i++) {
            sCookieManager.setCookie(url, cookie.get(i) + "=-1");
        }
        sCookieSyncManager.sync();
    }

    /**
     * Splits the cookie string on ';', trims each part and keeps the text before the first '=' of
     * each; "a=1; b=2; flag" gives [a, b]. Returns null rather than an empty vector when nothing
     * qualifies, and the caller checks for both.
     */
    private Vector<String> getCookieNamesByUrl(String cookie) {
        if (CommonUtil.isEmpty(cookie)) {
            return null;
        } else {
            String[] cookieField = cookie.split(";");
            for (int i = 0, len = cookieField.length; i < len; i++) {
                cookieField[i] = cookieField[i].trim();
            }

            Vector<String> allCookieField = new Vector<String>();

            for (int i = 0, len = cookieField.length; i < len; i++) {
                if (!CommonUtil.isEmpty(cookieField[i]) && cookieField[i].contains("=")) {
                    allCookieField.add(cookieField[i].split("=")[0]);
                }
            }
            return allCookieField.isEmpty() ? null : allCookieField;
        }
    }
}
