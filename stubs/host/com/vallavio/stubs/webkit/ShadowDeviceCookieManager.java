/*
 * The WebView cookie store as a device gives it: Robolectric's own, except that a cookie with no
 * URL or no value is ignored, as the device's CookieManager does, instead of failing.
 */
package com.vallavio.stubs.webkit;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CookieManager.class)
public class ShadowDeviceCookieManager {
    private static CookieManager sInstance;

    @Implementation
    protected static CookieManager getInstance() {
        if (sInstance == null) {
            sInstance = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
                    if (url == null || value == null) {
                        if (callback != null) {
                            callback.onReceiveValue(Boolean.FALSE);
                        }
                        return;
                    }
                    super.setCookie(url, value, callback);
                }

                @Override
                public void setCookie(String url, String value) {
                    if (url != null && value != null) {
                        super.setCookie(url, value);
                    }
                }
            };
        }
        return sInstance;
    }

    @Resetter
    public static void reset() {
        sInstance = null;
    }
}
