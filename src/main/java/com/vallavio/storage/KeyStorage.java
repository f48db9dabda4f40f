/*
 * Keeps a random secret that opens the native keystore, and passes key operations through to
 * NccClientAndroid. setup creates the secret and stores it in the platform keystore when that is
 * unlocked, or locally otherwise. It then derives a master key from the secret and the account
 * name, and installs a keystore file whose path goes into LocalStorage. load later rebuilds the
 * same master key from the stored secret and from the account name and path in LocalStorage. The
 * key and path fields set by setup or load are reused by addKeysFromValidateMessage and save, so
 * one of those must run first.
 */
package com.vallavio.storage;

import android.content.Context;

import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nick.androidkeystore.Crypto;
import org.nick.androidkeystore.android.security.KeyStore;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/*
 * KeyStorage -- object which works with native KeyStorage
 * It initialize, install, load, uninistall operations
 * also it responsible for secure keys storing
 *
 * every KeyStorage interface method for loading should
 * be synchronized
 */

public class KeyStorage {
    public static final String TAG = "KeyStorage";
    /**
     * Values written to NccKey.type to tell the native layer what kind of key it receives.
     */
    public static final String KEY_TYPE_SERVER = "server";
    public static final String KEY_TYPE_PUBLIC = "public";
    public static final String KEY_TYPE_ENCRYPTION = "encryption";

    /**
     * Number of random bytes in a new secret, before base64 encoding.
     */
    public static final int SECRET_LENGTH = 32;
    /**
     * Holds the secret, either in the platform keystore or in a local fallback that setup and load
     * choose between.
     */
    SecretStore mSecretStorage = new SecretStore();
    /**
     * Master key derived by setup or load; null until one of them runs, and used again by
     * addKeysFromValidateMessage and save.
     */
    String key;
    String path;

    /**
     * Private so that instances come only from init.
     */
    private KeyStorage() {  }

    /**
     * Replaces any earlier instance, so the key and path of the old one are lost and load or setup
     * must run again.
     */
    public static void init() {
        L.d(TAG, "init");
        sInstance = new KeyStorage();
    }

    /**
     * True only while the platform keystore is unlocked, which is the one state in which setup and
     * load use it.
     */
    public boolean isSecureKeyStorage() {
        return mSecretStorage.getState() == KeyStore.State.UNLOCKED;
    }

    // install memechanism
    public String setup(Context ctx, String name, String pass, String backupKeyXML, String backupKeyID) {
        L.d(TAG, "setup");
        String secret;
        boolean saved = false;
        // A fresh secret on each call, so a second setup yields a different master key than the
        // first.
        secret = Crypto.toBase64(Crypto.generateIv(SECRET_LENGTH));

        // A locked keystore, or a failed save into it, leaves saved false and falls through to
        // local storage.
        if(mSecretStorage.getState() == KeyStore.State.UNLOCKED)
            saved = mSecretStorage.save(secret);

        if(!saved)
            saved = mSecretStorage.saveLocal(ctx, secret);

        // Unchecked, so a caller that does not catch it aborts setup before any keystore file is
        // created.
        if(!saved)
            throw new RuntimeException("Local storage is not available");

        key = NccClientAndroid.deriveMasterKey(secret, name);
        // The path is stored in LocalStorage before install so that a later load can find the
        // file.
        path = FileUtil.generateKeyStoragePath(ctx);
        LocalStorage.getInstance().setKeystorePath(path);
        return NccClientAndroid.install(path, key, name, pass, backupKeyXML, backupKeyID);
    }

    /**
     * Deletes both copies of the secret but leaves the keystore file and the stored path;
     * afterwards load returns false once it reaches the secret check.
     */
    public void uninstall(Context ctx) {
        L.d(TAG, "uninstall");
        mSecretStorage.delete();
        mSecretStorage.deleteLocal(ctx);
    }

    /**
     * Returns false without touching the native layer when the account name, the path or the
     * secret is empty; otherwise returns what loadKeystore reports.
     */
    public boolean load(Context ctx) {
        L.d(TAG, "load");
        String account = LocalStorage.getInstance().getAccountName();
        if(CommonUtil.isEmpty(account)) {
            L.d(TAG, "accountName is empty - unlink");
            return false;
        }
        path = LocalStorage.getInstance().getKeystorePath();
        if(CommonUtil.isEmpty(path)) {
            L.d(TAG, "KeystorePath is empty - unlink");
            return false;
        }

        // load secret
        String secret = null;
        L.d(TAG, "secret storage state =" + mSecretStorage.getState().toString());
        // upload from sec storage
        if(mSecretStorage.getState() == KeyStore.State.UNLOCKED) {
            secret = mSecretStorage.load();
            // Example: keystore empty and local holds S, so save(S) succeeds, the local copy is
            // deleted and S is used. If save fails, the local copy stays and S is still used.
            String local = mSecretStorage.loadLocal(ctx);
            // The local copy is deleted only once the keystore holds the secret.
            if(!CommonUtil.isEmpty(local) && (!CommonUtil.isEmpty(secret) || mSecretStorage.save(local)))
                mSecretStorage.deleteLocal(ctx);
            if(CommonUtil.isEmpty(secret)) {
                secret = local;
            }
        }
        // read from local
        if(CommonUtil.isEmpty(secret)) {
            L.d(TAG, "read from local");
            secret = mSecretStorage.loadLocal(ctx);
        }

        if( CommonUtil.isEmpty(secret )) {
            L.d(TAG, "secret is empty - unlink");
            return false;
        }

        key = NccClientAndroid.deriveMasterKey(secret, account);
        return NccClientAndroid.loadKeystore(path, key);
    }

    /**
     * Falls back to the local copy only when the keystore is locked or returned null, not when it
     * returned an empty string. The key field is left unchanged.
     */
    public String getMasterKey(Context ctx, String account) {
        String secret = null;
        if(mSecretStorage.getState() == KeyStore.State.UNLOCKED) {
            secret = mSecretStorage.load();
        }
        if(secret == null)
            secret = mSecretStorage.loadLocal(ctx);
        return NccClientAndroid.deriveMasterKey(secret, account);
    }


    public static KeyStorage getInstance() {
        return sInstance;
    }

    /**
     * Returns this so that several adds can be chained.
     */
    public synchronized KeyStorage addKeyToStorage(NccKey k) {
        NccClientAndroid.addKey(k.ID, k.name, k.value, k.exportable, k.ownerid, k.ownerbackupkey, k.owneridentityid, k.type);
        return this;
    }

    public synchronized void removeKeyFromStorage(String keyID) {
        NccClientAndroid.removeKeyByID(keyID);
    }

    /**
     * Opens the keystore with the stored key, applies the server key, identity keys and disabled
     * identities, and closes it with the same call that save makes. The lock covers the whole
     * sequence.
     */
    public synchronized void addKeysFromValidateMessage(JSONObject messageJSONObject, LocalStorage storageMng) {
        NccClientAndroid.loadKeystore(storageMng.getKeystorePath(), key);
        if(messageJSONObject.has("server-key")) {
            JSONObject serverKeyJson = null;
            try {
                serverKeyJson = messageJSONObject.getJSONObject("server-key");
            } catch (JSONException e) {
                L.e(TAG, e);
            }
            // A missing or unparsable key-value means no server key is added; the rest of the
            // message is still processed.
            NccKey serverKey = serverKeyJson == null ? null : parseBackupKey(serverKeyJson.optString("key-value"));
            if(serverKey != null) {
                serverKey.type = KeyStorage.KEY_TYPE_SERVER;
                addServerKey(serverKey);
            }
        }
        try {
            // A missing identities array is only logged, and disabled identities are still handled
            // after it.
            JSONArray jkeys = messageJSONObject.getJSONArray("identities");
            getInstance().addBackupKeys(jkeys, storageMng);
        } catch (JSONException e) {
            L.e(TAG, e);
        }

        if(messageJSONObject.has("disabled-identities")) {
            try {
                JSONArray disabledIdentities = messageJSONObject.getJSONArray("disabled-identities");
                // A bad entry throws and ends the loop, so the identities after it keep their
                // keys.
                for (int i = 0; i < disabledIdentities.length(); i++) {
                    String identityID = disabledIdentities.getJSONObject(i).getString("identity-id");
                    deleteKeyByIdentityID(identityID);
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        }
        NccClientAndroid.uninitialize(storageMng.getKeystorePath(), key);
    }

    /**
     * Not synchronized itself; addKeysFromValidateMessage calls it while holding the lock.
     */
    public void deleteKeyByIdentityID(String identityID) {
        NccClientAndroid.deleteKeysByIdentityID(identityID);
    }

    /**
     * Entries without "recovery-key-data", or whose data does not parse, are skipped. Keys with an
     * owning account are encryption keys, and the rest are public.
     */
    private void addBackupKeys(JSONArray jsonKeys, LocalStorage storageMng) throws JSONException {
        for (int i = 0; i < jsonKeys.length(); i++) {
            JSONObject jkey = jsonKeys.getJSONObject(i);
            if (jkey.has("recovery-key-data")) {
                String xml = jkey.getString("recovery-key-data");
                NccKey key = parseBackupKey(xml);
                if (key == null)
                    continue;
                key.name = CommonUtil.getStringfromJson(jkey, "name");
                key.exportable = false;
                key.ownerid = CommonUtil.getStringfromJson(jkey, "account-name");
                key.owneridentityid = CommonUtil.getStringfromJson(jkey, "id");
                key.ownerbackupkey = CommonUtil.getStringfromJson(jkey, "recovery-key-id");
                if (jkey.has("account-name"))
                    key.type = KeyStorage.KEY_TYPE_ENCRYPTION;
                else
                    key.type = KeyStorage.KEY_TYPE_PUBLIC;
                addKey(key);
            }
        }
    }

    /**
     * Uses the path and key from the last setup or load.
     */
    public void save() {
        NccClientAndroid.uninitialize(path, key);
    }

    /**
     * Same call as addKeyToStorage without the lock; its only caller is addBackupKeys, which runs
     * under the caller's lock.
     */
    private void addKey(NccKey k) {
        NccClientAndroid.addKey(k.ID, k.name, k.value, k.exportable, k.ownerid, k.ownerbackupkey, k.owneridentityid, k.type);
    }

    /**
     * Passes no type; the type set on the key by the caller is not forwarded.
     */
    private void addServerKey(NccKey k) {
        NccClientAndroid.addServerKey(k.ID, k.name, k.value, k.exportable, k.ownerid, k.ownerbackupkey, k.owneridentityid);
    }

    /**
     * The lock is taken per lookup, not across the loop. The first ID that resolves wins in list
     * order, and an empty list yields null.
     */
    public NccKey findKeyFromList(List<String> keyIDs) {
        for (String keyID : keyIDs) {
            NccKey key;
            synchronized (this) {
                key = NccClientAndroid.getKeyByID(keyID);
            }
            if (key != null)
                return key;
        }
        return null;
    }

    /**
     * A null or empty ID returns null without calling the native layer.
     */
    public NccKey getKey(String keyId) {
        if(CommonUtil.isEmpty(keyId))
            return null;
        NccKey key;
        synchronized (this) {
            key = NccClientAndroid.getKeyByID(keyId);
        }
        return key;
    }

    public synchronized NccKey getPrivateKey() {
        return NccClientAndroid.getPrivateKey();
    }

    public synchronized NccKey getServerKey() {
        return NccClientAndroid.getServerKey();
    }

    /**
     * Returns null for null input, a parser that cannot be built, or XML that does not parse.
     * Otherwise it returns a key holding the kid text as ID and the kv CDATA as value.
     */
    public static NccKey parseBackupKey(String xml) {
        NccKey key = null;
        if(xml != null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DTDs so that external entities are never resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Used when the parser lacks the DTD feature; entities are then left unexpanded.
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder db = null;
            try {
                db = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                L.e(TAG, e);
                return key;
            }
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            Document document = null;
            try {
                document = db.parse(is);
            } catch (Exception e) {
                L.e(TAG, e);
                return key;
            }
            key = new NccKey();
            key.ID = CommonUtil.getTextFromNode(document, "kid");
            key.value = CommonUtil.getCDATAFromNode(document, "kv");
        }
        return key;
    }

    /**
     * False for null, and for IDs that both start with "{" and end with "}". Example: "{a1}" gives
     * false, while "a1" or "{a1" gives true.
     */
    public static boolean isKeyPrivate(String keyID) {
        if (keyID != null)
            return !keyID.startsWith("{") || !keyID.endsWith("}");
        return false;
    }

    /**
     * A new key each call, with a fresh GUID and 32 random bytes from the native layer; nothing is
     * stored here.
     */
    public static NccKey createStorageKey() {
        NccKey storageKey = new NccKey();
        storageKey.type = "storage";
        storageKey.ID = CommonUtil.generateGUID();
        storageKey.value = NccClientAndroid.generateRandom32b();
        return storageKey;
    }

    /**
     * Null until init runs, so getInstance returns null before that.
     */
    private static KeyStorage sInstance;
}
