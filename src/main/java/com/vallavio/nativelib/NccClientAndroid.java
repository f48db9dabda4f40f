/*
 * Exposes the native library's key store, key handling, encryption, password and file-encryption
 * routines to Java as static methods. The library is loaded once, when the class is first
 * initialised. Every method is static synchronized, so all calls lock the same Class object and
 * run one at a time across threads; a long call such as a file encryption holds up every other
 * call on this class, including key lookups.
 */
package com.vallavio.nativelib;

import com.vallavio.model.NccKey;

/**
 * The native side binds to these methods by class name, method name and signature, so renaming,
 * moving the package or changing a parameter list here needs a matching native change.
 */
public class NccClientAndroid {

    static {
        // Runs during class initialisation, before any native method can be called; if the library
        // cannot be found, the load throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("nccclientandroid");
    }

    public synchronized native static void uninstall(String defaultpath);

    public synchronized native static String install(String defaultpath, String keystorepass,
                                                     String accountname, String password,
                                                     String backupkeyxml, String backupkeyid);

    public synchronized native static void uninitialize(String defaultpath, String keystorepass);

    public synchronized native static boolean loadKeystore(String defaultpath, String keystorepass);

    /**
     * addServerKey, addBackupKey and addKey take the same key fields in the same order. Only
     * addKey also takes a type.
     */
    public synchronized native static void addServerKey(String keyid, String name,
                                                        String value, boolean exportable,
                                                        String ownerid, String ownerbackupkey,
                                                        String owneridentityid);

    public synchronized native static void addBackupKey(String keyid, String name,
                                                        String value, boolean exportable,
                                                        String ownerid, String ownerbackupkey,
                                                        String owneridentityid);

    public synchronized native static void removeAllBackupKeys();

    public synchronized native static void removeKeyByID(String keyid);

    public synchronized native static void deleteKeysByIdentityID(String identityid);

    public synchronized native static String getBackupKey(String accountid, String keydata);

    /**
     * getServerKey, getPrivateKey and getKeyByID hand back NccKey objects built on the native
     * side, which refers to that class by name, so moving or renaming NccKey affects these calls
     * at run time.
     */
    public synchronized native static NccKey getServerKey();

    public synchronized native static NccKey getPrivateKey();

    public synchronized native static NccKey getKeyByID(String keyid);

    public synchronized native static String decryptWithPersonalKey(String ciphertext);

    public synchronized native static void addKey(String keyid, String name,
                                                  String value, boolean exportable,
                                                  String ownerid, String ownerbackupkey,
                                                  String owneridentityid, String type);

    public synchronized native static String encryptWithPersonalKey(String plaintext);

    public synchronized native static String encryptRSA(String plaintext, String key);

    public synchronized native static String deriveMasterKey(String password, String salt);

    public synchronized native static String generateRandom32b();

    public synchronized native static String getStorageKeyValue(String keydata);

    public synchronized native static String generatePassword(String keyvalue, String entropy, int size);

    public synchronized native static String generateSSOPassword(String ncckey, String salt);

    public synchronized native static boolean encryptFile(String original, String encrypted, String comment, String password, boolean rewrite, boolean isBackup);

    public synchronized native static String decryptFileWithKey(String encrypted, String folder, String keydata);

    public synchronized native static String decryptFileWithPass(String encrypted, String decrypted, String keyId);

    public synchronized native static String decryptFile(String encrypted, String folder);

    public synchronized native static String getFileComment(String fileName);

    public synchronized native static String getCommentFromFile(String fileName);

    public synchronized native static String passwordFromComment(String comment, String deviceId);

}
