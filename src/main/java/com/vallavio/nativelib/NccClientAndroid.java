package com.vallavio.nativelib;

import com.vallavio.model.NccKey;

/**
 * Static JNI bridge to the native client library. Every entry point is synchronized and static, so
 * all calls share the NccClientAndroid class lock and run one at a time across the whole process.
 * A long call such as encryptFile or decryptFile therefore holds up every key lookup and every
 * encrypt or decrypt call until it returns.
 */
public class NccClientAndroid {

    static {
        // Runs at class initialization, so the library is loaded before any native method here can
        // be called. If the library can't be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("nccclientandroid");
    }

    public synchronized native static void uninstall(String defaultpath);

    public synchronized native static String install(String defaultpath, String keystorepass,
                                                     String masterkey, String iosorandroiddeviceid,
                                                     String sqlitedblocation, String personalkeyalgorithm);

    public synchronized native static void uninitialize(String defaultpath, String keystorepass);

    public synchronized native static boolean loadKeystore(String defaultpath, String keystorepass);

    /**
     * addServerKey, addBackupKey and addKey take the same key fields in the same order. Only
     * addKey also takes a signature.
     */
    public synchronized native static void addServerKey(String userid, String useruuid,
                                                        String key, boolean active,
                                                        String upload_location, String upload_token,
                                                        String value);

    public synchronized native static void addBackupKey(String userid, String useruuid,
                                                        String key, boolean active,
                                                        String upload_location, String upload_token,
                                                        String value);

    public synchronized native static void removeAllBackupKeys();

    public synchronized native static void removeKeyByID(String keyid);

    public synchronized native static void deleteKeysByIdentityID(String identityid);

    /**
     * Key lookups return either an NccKey object or a String, depending on the method. Callers
     * must match the declared type.
     */
    public synchronized native static String getBackupKey(String identityid, String userid);

    public synchronized native static NccKey getServerKey();

    public synchronized native static NccKey getPrivateKey();

    public synchronized native static NccKey getKeyByID(String keyid);

    public synchronized native static String decryptWithPersonalKey(String ciphertext);

    public synchronized native static void addKey(String userid, String useruuid,
                                                  String key, boolean active,
                                                  String upload_location, String upload_token,
                                                  String value, String signature);

    public synchronized native static String encryptWithPersonalKey(String ciphertext);

    public synchronized native static String encryptRSA(String plaintext, String key);

    public synchronized native static String deriveMasterKey(String password, String salt);

    public synchronized native static String generateRandom32b();

    public synchronized native static String getStorageKeyValue(String ciphertext);

    public synchronized native static String generatePassword(String source, String password, int size);

    public synchronized native static String generateSSOPassword(String fullname, String salt);

    public synchronized native static boolean encryptFile(String original, String encrypted, String key, String keyId, boolean rewrite, boolean isBackup);

    public synchronized native static String decryptFileWithKey(String encrypted, String decrypted, String keyId);

    public synchronized native static String decryptFileWithPass(String encrypted, String decrypted, String keyId);

    public synchronized native static String decryptFile(String encrypted, String decrypted);

    public synchronized native static String getFileComment(String fileName);

    public synchronized native static String getCommentFromFile(String fileName);

    public synchronized native static String passwordFromComment(String jsonComment, String deviceId);

}
