/*
 * Keeps app settings in two tiers within the default SharedPreferences. Plain values are read and
 * written straight from preferences, and each write is committed synchronously. Secure values live
 * in an in-memory concurrent map. That map is written as JSON, encrypted with the native personal
 * key and kept under one preference entry. loadSecure must run before secure getters return stored
 * values, and unlink wipes both tiers together.
 */
package com.vallavio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallavio.config.WSConfig;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * LocalStorage should store settings and secure settings for NCC
 */
// todo do not allow set up null settings
public class LocalStorage {
    private static final String TAG = "LocalStorage";

    /**
     * Preference names for the plain tier, stored as given. KEY_IDENTITY_TIME_OUT also serves as a
     * prefix for per-identity entries in the secure map.
     */
    public static final String  KEY_IDENTITY_TIME_OUT = "KEY_IDENTITY_TIME_OUT",
            KEY_DBX_USER_ID = "KEY_DBX_USER_ID",
            KEY_URL = "KEY_URL",
            KEY_DEVICE_ID = "KEY_DEVICE_ID",
            KEY_CURRENT_LOCATION = "KEY_CURRENT_LOCATION",
            KEY_FAVORITES_VIEW = "KEY_FAVORITES_VIEW",
            KEY_COMPUTER_NAME = "KEY_COMPUTER_NAME",
            KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME",
            KEY_EMAIL = "KEY_EMAIL",
            KEY_PERSONAL_IDENTITY = "KEY_PERSONAL_IDENTITY",
            KEY_KEYSTORE_PATH = "KEY_KEYSTORE_PATH",
            KEY_FAILED_ATTEMPTS = "KEY_FAILED_ATTEMPTS",
            KEY_PIN_TIME = "KEY_PIN_TIME",
            KEY_PIN_ENABLED = "KEY_PIN_ENABLED",
            KEY_UNLINK_AFTER_5_FAILS = "pin_settings_erase";
    // secure settings
    public static final String
            KEY_SSO_TOKEN = "KEY_SSO_TOKEN",
            KEY_SECURE = "KEY_STORAGE",
            KEY_LAST_SUCCESS_REQUEST = "KEY_LAST_SUCCESS_REQUEST",
            KEY_PIN = "KEY_PIN",
            KEY_DROPBOX_DISPLAY_NAME = "KEY_DROPBOX_DISPLAY_NAME",
            KEY_DROPBOX_ACCESS_KEY_NAME = "PREFS_KEY_DROPBOX_ACCESS_KEY_NAME",
            KEY_DROPBOX_ACCESS_SECRET_NAME = "PREFS_KEY_DROPBOX_ACCESS_SECRET_NAME",
            KEY_AUTH_TOKEN = "KEY_AUTH_TOKEN"
            ;
    public static final String KEY_CURRENT_IDENTITY = "settings_identity";

    /**
     * Concurrent, so unsynchronized getters and setters can touch it while saveSecureMap or
     * loadSecure hold the lock.
     */
    private Map<String, String> mSecureMap;

    private SharedPreferences mSharedPreferences;

    /**
     * The application context is used so the preferences object does not keep the passed context
     * alive.
     */
    private LocalStorage(Context ctx) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        mSecureMap = new ConcurrentHashMap<>();
    }

    /**
     * Replaces any earlier instance, which drops its in-memory secure values.
     */
    public static void init(Context ctx) {
        L.d(TAG, "init");
        sInstance = new LocalStorage(ctx);
    }

    public static LocalStorage getInstance() {
        return sInstance;
    }

    /**
     * False when nothing is stored or the data cannot be decrypted or parsed; the map is then left
     * empty or unchanged as loadSecureMap leaves it.
     */
    public synchronized boolean loadSecure() {
        L.d(TAG, "load started");
        String data = mSharedPreferences.getString(KEY_SECURE, null);
        L.d(TAG, "secure data:" + data);
        if (CommonUtil.isEmpty(data))
            return false;
        if (!loadSecureMap(data)) {
            L.e(TAG, "cant decrypt secure data- return false");
            return false;
        }
        String timeout_data = mSharedPreferences.getString(KEY_IDENTITY_TIME_OUT, null);
        L.d(TAG, "time out data:" + timeout_data);
        L.d(TAG, "load finished successfully");
        return true;
    }


    private boolean loadSecureMap(String data) {
        // The native personal key must already be available, or this returns empty and loading
        // fails.
        String decryptedData  = NccClientAndroid.decryptWithPersonalKey(data);
        if(CommonUtil.isEmpty(decryptedData)) {
            L.d(TAG, "error decrypt in NccCommon");
            return false;
        }
        try {
            JSONObject jsonData = new JSONObject(decryptedData);

            // Entries are merged into the current map, so values set before loading stay unless
            // the stored data has the same name.
            for(Iterator iterator = jsonData.keys(); iterator.hasNext();) {
                String next = (String) iterator.next();
                mSecureMap.put(next, jsonData.optString(next));
            }
        } catch (JSONException e) {
            // A parse failure empties the map, even of entries merged before the failure.
            mSecureMap.clear();
            L.e(TAG, e);
            return false;
        }
        return true;
    }

    public void log() {
    }

    /**
     * Returns 15 names mixing plain preference names and secure-map names; a new array is built on
     * each call.
     */
    public static String[] getKeys() {
        return new String[] {
                KEY_CURRENT_LOCATION,
                KEY_AUTH_TOKEN,
                KEY_PERSONAL_IDENTITY,
                KEY_ACCOUNT_NAME,
                KEY_EMAIL,
                KEY_COMPUTER_NAME,
                KEY_DROPBOX_DISPLAY_NAME,
                KEY_KEYSTORE_PATH,
                KEY_SSO_TOKEN,
                KEY_PIN_TIME,
                KEY_DEVICE_ID,
                KEY_SECURE,
                KEY_DROPBOX_ACCESS_SECRET_NAME,
                KEY_DROPBOX_ACCESS_KEY_NAME,
                KEY_LAST_SUCCESS_REQUEST
        };
    }

    /**
     * Every secure setter rewrites the whole encrypted blob, even when the value is unchanged. A
     * null value removes the entry.
     */
    private void setSecureValue(final String key, String val) {
        // An equal value skips the put but still reaches saveSecureMap, so the encrypted blob is
        // rewritten.
        String current = mSecureMap.get(key);
        if(val == null)
            mSecureMap.remove(key);
        else if(!val.equals(current))
            mSecureMap.put(key, val);
        saveSecureMap();
    }

    /**
     * Serializes the whole map each time, so cost grows with the number of secure entries.
     */
    public synchronized void saveSecureMap() {
        JSONObject obj = new JSONObject(mSecureMap);
        String encoded = NccClientAndroid.encryptWithPersonalKey(obj.toString());
        // When encryption fails, the stored blob keeps its previous content while the map already
        // holds the new value.
        if(CommonUtil.isEmpty(encoded)) {
            L.e(TAG,"encode secure map failed ");
            return;
        }
        mSharedPreferences.edit().putString(KEY_SECURE, encoded).commit();
    }

    public String getSSOToken() {
        return mSecureMap.get(KEY_SSO_TOKEN);
    }

    public void setSSOToken(String ssoToken) {
        setSecureValue(KEY_SSO_TOKEN, ssoToken);
    }

    public void setAuthToken(String authToken) {
        setSecureValue(KEY_AUTH_TOKEN, authToken);
    }

    /**
     * Returns an empty string instead of null when no token is set.
     */
    public String getAuthToken() {
        String authToken = mSecureMap.get(KEY_AUTH_TOKEN);
        if(authToken == null)
            authToken = "";
        return authToken;
    }

    /**
     * Returns 0 when the entry is missing or not a number.
     */
    public long getLastSuccessRequest() {
        long ret = 0;
        String value = mSecureMap.get(KEY_LAST_SUCCESS_REQUEST);
        if(!CommonUtil.isEmpty(value))
            try {
                ret = Long.decode(value);
            } catch (NumberFormatException e) {
                L.e(TAG, e);
            }
        return ret;
    }

    public void setKeyLastSuccessRequest() {
        // Rounds the current time down to a whole minute in milliseconds. Example: 125000 ms gives
        // 125000 / 60000 = 2, times 60000 = 120000.
        setSecureValue( KEY_LAST_SUCCESS_REQUEST, String.valueOf( 
                1000 * 60 * (System.currentTimeMillis() / 60000)));
    }

    public long getIdentityTimeOut(String identityID) {
        long ret = 0;
        // Example: identity "42" uses the map entry "KEY_IDENTITY_TIME_OUT42".
        final String key = KEY_IDENTITY_TIME_OUT + identityID;
        if(mSecureMap.containsKey(key)) {
            String value = mSecureMap.get(key);
            try {
                ret = Long.decode(value);
            } catch (NumberFormatException e) {
                L.e(TAG, e);
            }

        }
        return ret;
    }

    /**
     * Changes only the in-memory map; the value reaches preferences on the next saveSecureMap,
     * which any secure setter or clearDropBoxKeys triggers.
     */
    public void setIdentityTimeOut(String identityID, long timeout) {
        String current = "";
        String val = String.valueOf(timeout);
        String key = KEY_IDENTITY_TIME_OUT + identityID;
        if(mSecureMap.containsKey(key))
            current = mSecureMap.get(key);
        if(!val.equals(current))
            mSecureMap.put(key, val);
    }


    public void setPin(String pin) {
        setSecureValue(KEY_PIN, pin);
    }

    /**
     * Empty string, not null, when no PIN is set.
     */
    public String getPin() {
        String ret = mSecureMap.get(KEY_PIN);
        if(ret == null)
            ret = "";
        return ret;
    }

    public String getDropboxAccessKeyName() {
        return mSecureMap.get(KEY_DROPBOX_ACCESS_KEY_NAME);
    }

    public void setDropboxAccessKeyName(String accessKeyName) {
        setSecureValue(KEY_DROPBOX_ACCESS_KEY_NAME, accessKeyName);
    }

    public String getDropboxAccessSecretName() {
        return mSecureMap.get(KEY_DROPBOX_ACCESS_SECRET_NAME);
    }

    public void setDropboxAccessSecretName(String accessSecretName) {
        setSecureValue(KEY_DROPBOX_ACCESS_SECRET_NAME, accessSecretName);
    }

    /**
     * Removes both access entries and then saves once, instead of once per entry as two setter
     * calls would.
     */
    public void clearDropBoxKeys() {
        mSecureMap.remove(KEY_DROPBOX_ACCESS_SECRET_NAME);
        mSecureMap.remove(KEY_DROPBOX_ACCESS_KEY_NAME);
        saveSecureMap();
    }

    public void setCurrentLocation(String currentLocation) {
        mSharedPreferences.edit()
                .putString(KEY_CURRENT_LOCATION, currentLocation)
                .commit();
    }

    public String getCurrentLocation() {
        // Defaults to "/" when no location has been stored.
        return mSharedPreferences.getString(KEY_CURRENT_LOCATION, "/");
    }

    public void setPersonalIdentity(String personalIdentity) {
        mSharedPreferences.edit().putString(KEY_PERSONAL_IDENTITY, personalIdentity).commit();
    }

    public String getPersonalIdentity() {
        return mSharedPreferences.getString(KEY_PERSONAL_IDENTITY, null);
    }
    

    public boolean isFavoritesView() {
        return mSharedPreferences.getBoolean(KEY_FAVORITES_VIEW, false); // default - false
    }

    public void setFavoritesView(boolean favoritesView) {
        mSharedPreferences.edit().putBoolean(KEY_FAVORITES_VIEW, favoritesView).commit();
    }

    public void setEmail(String email) {
        mSharedPreferences.edit().putString(KEY_EMAIL, email).commit();
    }

    public String getEmail() {
        return mSharedPreferences.getString(KEY_EMAIL, "");
    }

    public void setAccountName(String accountName) {
        mSharedPreferences.edit().putString(KEY_ACCOUNT_NAME, accountName).commit();
    }

    public String getAccountName() {
        return mSharedPreferences.getString(KEY_ACCOUNT_NAME,"");
    }

    public void setComputerName(String computerName) {
        mSharedPreferences.edit().putString(KEY_COMPUTER_NAME, computerName).commit();
    }

    public String getComputerName() {
        return  mSharedPreferences.getString(KEY_COMPUTER_NAME, "");
    }

    public String getDropboxDisplayName() {
        return  mSharedPreferences.getString(KEY_DROPBOX_DISPLAY_NAME, null);
    }

    public void setDropboxDisplayName(String displayName) {
        mSharedPreferences.edit().putString(KEY_DROPBOX_DISPLAY_NAME, displayName).commit();
    }

    public String getKeystorePath() {
        return mSharedPreferences.getString(KEY_KEYSTORE_PATH, null);
    }

    public void setKeystorePath(String keystorePath) {
        mSharedPreferences.edit().putString(KEY_KEYSTORE_PATH, keystorePath).commit();
    }

    public long getPinTime() {
        return mSharedPreferences.getLong(KEY_PIN_TIME, 0);
    }

    public void setPinTime(long time) {
        mSharedPreferences.edit().putLong(KEY_PIN_TIME, time).commit();
    }

    public int getPinFailedAttempts() {
        return mSharedPreferences.getInt(KEY_FAILED_ATTEMPTS, 0);
    }

    public void setPinFailedAttempts(int failedAttempts) {
        mSharedPreferences.edit().putInt(KEY_FAILED_ATTEMPTS, failedAttempts).commit();
    }

    public String getDeviceId() {
        return mSharedPreferences.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceID(String deviceID) {
        mSharedPreferences.edit().putString(KEY_DEVICE_ID, deviceID).commit();
    }

    public boolean isPinEnabled() {
        return mSharedPreferences.getBoolean(KEY_PIN_ENABLED, false);
    }

    public void setPinEnabled(boolean enabled) {
        mSharedPreferences.edit().putBoolean(KEY_PIN_ENABLED, enabled).commit();
    }

    public boolean isUnlinkAfter5Fails() {
        return mSharedPreferences.getBoolean(KEY_UNLINK_AFTER_5_FAILS, false);
    }

    public void setUnlinkAfter5Fails(boolean unlinkAfter5Fails) {
        mSharedPreferences.edit().putBoolean(KEY_UNLINK_AFTER_5_FAILS, unlinkAfter5Fails).commit();
    }

    public String getDropBoxUserID() {
        return mSharedPreferences.getString(KEY_DBX_USER_ID, null);
    }

    public void setDropBoxUserID(String dropBoxUserID) {
        mSharedPreferences.edit().putString(KEY_DBX_USER_ID, dropBoxUserID).commit();
    }

    public String getUrl() {
        // The configured base address is the default. The result is null only when nothing is
        // stored and that base is null.
        String url = mSharedPreferences.getString(KEY_URL, WSConfig.BASE);
        if(url == null) {
            // The fallback is written both to the shared config field and to preferences, so later
            // calls return it directly.
            url = "https://www.vallavio.com/";
            WSConfig.BASE = url;
            mSharedPreferences.edit().putString(KEY_URL, WSConfig.BASE).commit();
        }
        return url;
    }

    public void setUrl(String url) {
        mSharedPreferences.edit().putString(KEY_URL, url).commit();
    }

    /**
     * Falls back to the personal identity when no current identity is set. A comma-separated value
     * keeps its second part and stores it back, so "a,b" returns "b" now and on later calls. Null
     * when neither is stored.
     */
    public String getCurrentIdentityID() {
        String identityID = mSharedPreferences.getString(KEY_CURRENT_IDENTITY, null);
        if(CommonUtil.isEmpty(identityID))
            identityID = getPersonalIdentity();
        if(identityID == null)
            return null;
        String[] arrIdentity = identityID.split(",");
        if (arrIdentity.length >= 2) {
            // Only the second part is kept, so "a,b,c" returns "b". When the value came from the
            // personal identity, it is now stored as the current identity.
            identityID = arrIdentity[1];
            setCurrentIdentity(identityID);
        }
        return identityID;
    }

    public void setCurrentIdentity(String identityID) {
        mSharedPreferences.edit().putString(KEY_CURRENT_IDENTITY, identityID).commit();
    }

    /**
     * Clears every entry in the default preferences, including the encrypted blob, the keystore
     * path and values set through setBool. KeyStorage.load then returns false because the account
     * name is empty.
     */
    public void unlink() {
    mSecureMap.clear();
    mSharedPreferences.edit().clear().commit();
    }

    /**
     * Takes any name, and shares the same preferences file, and its clearing by unlink, with the
     * named settings.
     */
    public void setBool(String key, boolean val) {
        mSharedPreferences.edit().putBoolean(key, val).commit();
    }

    public boolean getBool(String key, boolean def) {
        return mSharedPreferences.getBoolean(key, def);
    }

    private static LocalStorage sInstance;
}
