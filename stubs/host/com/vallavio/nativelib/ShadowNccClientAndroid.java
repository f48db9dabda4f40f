/*
 * Stands in, under Robolectric, for the native library libnccclientandroid behind
 * com.vallavio.nativelib.NccClientAndroid, which cannot be had on the host. It answers only the
 * calls the app makes and does the work with javax.crypto, using one symmetric scheme throughout:
 * "sealed" data is a 12-byte random IV followed by AES-256-GCM output, under the SHA-256 of a
 * secret string (a key value, a file password or the key store's pass); sealed text is Base64.
 *
 * Formats:
 * - getBackupKey(accountId, keyData) gives "<bk><kid>accountId</kid><kv><![CDATA[keyData]]></kv></bk>"
 *   twice, joined by the 53-dash line: the owner backup key, then the backup key data. The kv value
 *   is the personal key value; install takes it from the backup key data it gets (or from plain
 *   key data), so the personal key is the same on every login of the account.
 * - Key data: a kid/kv or zipcipher/kc/sk/skv XML gives the value inside kv/skv; any other text is
 *   the value itself. generateRandom32b gives Base64 of 32 random bytes.
 * - encryptRSA(keyValue, text) gives the text sealed under keyValue, in Base64.
 * - An encrypted file is a zip whose comment is the given comment XML and whose one entry, named
 *   like the original file, holds the content sealed under the file password. The password is
 *   generatePassword(target key value, rcid of <rc>, 1) for an <r> with only <rk>, or the <rb> of
 *   an <r> unsealed with the value of its <rk> key.
 * - The key store file is the JSON of its keys sealed under its pass.
 */
package com.vallavio.nativelib;

import com.vallavio.model.NccKey;
import com.vallavio.util.L;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// It lies in the instrumented package itself, so it must not be instrumented.
@DoNotInstrument
@Implements(NccClientAndroid.class)
public class ShadowNccClientAndroid {
    private static final String TAG = "ShadowNccClientAndroid";
    private static final String SEPARATOR = "\n-----------------------------------------------------\n";
    private static final Pattern KEY_VALUE = Pattern.compile(
            "<s?kv>\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</s?kv>", Pattern.DOTALL);
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    // The open key store, kept in memory between loadKeystore/install and uninstall.
    private static JSONObject sPersonal;
    private static JSONObject sServer;
    private static final Map<String, JSONObject> sKeys = new LinkedHashMap<>();

    /**
     * The empty body stands in for the static initializer of NccClientAndroid: Robolectric runs
     * this method in place of it, so none of that class's own static setup runs on the host.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static synchronized String install(String path, String pass, String accountName,
                                              String password, String backupKeyData, String backupKeyId) {
        sKeys.clear();
        sServer = null;
        // The id drops the braces, so KeyStorage.isKeyPrivate holds for the personal key.
        String id = backupKeyId == null ? null : backupKeyId.replaceAll("[{}]", "");
        sPersonal = json(id, null, valueOf(backupKeyData), false, accountName, null, null,
                "encryption");
        // The backup key stays in the store under its own id: it is the personal recovery key.
        if (backupKeyId != null) {
            sKeys.put(backupKeyId, json(backupKeyId, null, valueOf(backupKeyData), false, accountName, null, null,
                    "encryption"));
        }
        return save(path, pass) ? "0" : "";
    }

    @Implementation
    public static synchronized void uninstall(String path) {
        sPersonal = null;
        sServer = null;
        sKeys.clear();
    }

    @Implementation
    public static synchronized boolean loadKeystore(String path, String pass) {
        try {
            JSONObject store = new JSONObject(new String(
                    open(pass, Files.readAllBytes(new File(path).toPath())), StandardCharsets.UTF_8));
            JSONArray keys = store.getJSONArray("keys");
            sKeys.clear();
            for (int i = 0; i < keys.length(); i++) {
                sKeys.put(keys.getJSONObject(i).optString("ID", null), keys.getJSONObject(i));
            }
            sPersonal = store.optJSONObject("personal");
            sServer = store.optJSONObject("server");
            return true;
        } catch (Exception e) {
            L.d(TAG, "key store not opened: " + e);
            return false;
        }
    }

    /**
     * Saves the store; the keys stay usable.
     */
    @Implementation
    public static synchronized void uninitialize(String path, String pass) {
        save(path, pass);
    }

    @Implementation
    public static synchronized void addServerKey(String id, String name, String value, boolean exportable,
                                                 String ownerid, String ownerbackupkey, String owneridentityid) {
        sServer = json(id, name, value, exportable, ownerid, ownerbackupkey, owneridentityid,
                "server");
    }

    @Implementation
    public static synchronized void addKey(String id, String name, String value, boolean exportable,
                                           String ownerid, String ownerbackupkey, String owneridentityid,
                                           String type) {
        sKeys.put(id, json(id, name, value, exportable, ownerid, ownerbackupkey, owneridentityid, type));
    }

    @Implementation
    public static synchronized void removeKeyByID(String id) {
        sKeys.remove(id);
    }

    @Implementation
    public static synchronized void deleteKeysByIdentityID(String identityId) {
        for (Iterator<JSONObject> it = sKeys.values().iterator(); it.hasNext(); ) {
            if (identityId.equals(it.next().optString("owneridentityid", null))) {
                it.remove();
            }
        }
    }

    @Implementation
    public static synchronized String getBackupKey(String accountId, String keyData) {
        String key = "<bk><kid>" + accountId + "</kid><kv><![CDATA[" + keyData + "]]></kv></bk>";
        return key + SEPARATOR + key;
    }

    @Implementation
    public static synchronized NccKey getServerKey() {
        return toKey(sServer);
    }

    @Implementation
    public static synchronized NccKey getPrivateKey() {
        return toKey(sPersonal);
    }

    @Implementation
    public static synchronized NccKey getKeyByID(String id) {
        return toKey(sKeys.get(id));
    }

    @Implementation
    public static synchronized String encryptWithPersonalKey(String text) {
        String key = sPersonal == null ? null : sPersonal.optString("value", null);
        if (key == null || text == null) {
            return "";
        }
        try {
            return sealText(key, text);
        } catch (GeneralSecurityException e) {
            L.e(TAG, e);
            return "";
        }
    }

    @Implementation
    public static synchronized String decryptWithPersonalKey(String data) {
        return sPersonal == null ? null : openText(sPersonal.optString("value", null), data);
    }

    @Implementation
    public static synchronized String encryptRSA(String keyValue, String text) {
        try {
            return sealText(keyValue, text);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    public static synchronized String deriveMasterKey(String secret, String salt) {
        try {
            return Base64.getEncoder().encodeToString(pbkdf2(secret, salt));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    public static synchronized String generateRandom32b() {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }

    @Implementation
    public static synchronized String getStorageKeyValue(String keyData) {
        return valueOf(keyData);
    }

    /**
     * The password is the hex SHA-256 of the key value and the entropy; size is always 1.
     */
    @Implementation
    public static synchronized String generatePassword(String keyValue, String entropy, int size) {
        try {
            return hex(sha256(keyValue + "\n" + entropy));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    public static synchronized String generateSSOPassword(String ncckey, String salt) {
        try {
            return hex(pbkdf2(ncckey, salt));
        } catch (Exception e) {
            L.e(TAG, e);
            return "";
        }
    }

    @Implementation
    public static synchronized boolean encryptFile(String original, String encrypted, String comment,
                                                   String password, boolean rewrite, boolean isBackup) {
        File in = new File(original);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(encrypted))) {
            zip.setComment(comment);
            zip.putNextEntry(new ZipEntry(in.getName()));
            zip.write(seal(password, Files.readAllBytes(in.toPath())));
            zip.closeEntry();
            return true;
        } catch (IOException | GeneralSecurityException e) {
            L.e(TAG, e);
            return false;
        }
    }

    @Implementation
    public static synchronized String decryptFileWithKey(String encrypted, String folder, String keyData) {
        return decrypt(encrypted, folder, keyData);
    }

    @Implementation
    public static synchronized String decryptFile(String encrypted, String folder) {
        return decrypt(encrypted, folder, null);
    }

    @Implementation
    public static synchronized String getFileComment(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getComment();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * keyData is null (use the store) or the key data of one of the key ids answered before.
     */
    @Implementation
    public static synchronized String passwordFromComment(String comment, String keyData) {
        List<String> missing = new ArrayList<>();
        List<String> found = passwords(comment, keyData, missing);
        return found.isEmpty() ? String.join("|", missing) : "*" + found.get(0);
    }

    /**
     * Writes the plain entry into folder under its own name with the first password that opens it.
     */
    private static String decrypt(String encrypted, String folder, String keyData) {
        try (ZipFile zip = new ZipFile(encrypted)) {
            ZipEntry entry = zip.entries().nextElement();
            byte[] data = new byte[(int) entry.getSize()];
            new DataInputStream(zip.getInputStream(entry)).readFully(data);
            for (String password : passwords(zip.getComment(), keyData, new ArrayList<String>())) {
                byte[] plain;
                try {
                    plain = open(password, data);
                } catch (GeneralSecurityException e) {
                    continue;
                }
                File out = new File(folder, new File(entry.getName()).getName());
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), plain);
                return out.getPath();
            }
        } catch (IOException e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * The passwords the comment's <r> entries give: first those unsealed from <rb>, then those made
     * from a target key (<r> with only <rk>). A key comes from the store, or is keyData for every
     * entry; ids the store lacks go to missing.
     */
    private static List<String> passwords(String comment, String keyData, List<String> missing) {
        List<String> res = new ArrayList<>();
        List<String> fromTarget = new ArrayList<>();
        Element rc;
        try {
            rc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(comment))).getElementsByTagName("rc").item(0);
        } catch (Exception e) {
            L.e(TAG, e);
            return res;
        }
        if (rc == null) {
            return res;
        }
        NodeList rs = rc.getElementsByTagName("r");
        for (int i = 0; i < rs.getLength(); i++) {
            Element r = (Element) rs.item(i);
            String id = text(r, "rk");
            String rb = text(r, "rb");
            JSONObject stored = sKeys.get(id);
            String value = keyData != null ? valueOf(keyData) : stored == null ? null : stored.optString("value", null);
            if (value == null) {
                missing.add(id);
            } else if (rb == null) {
                fromTarget.add(generatePassword(value, rc.getAttribute("rcid"), 1));
            } else {
                String password = openText(value, rb);
                if (password != null) {
                    res.add(password);
                }
            }
        }
        res.addAll(fromTarget);
        return res;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String valueOf(String keyData) {
        if (keyData == null) {
            return null;
        }
        Matcher m = KEY_VALUE.matcher(keyData);
        return m.find() ? m.group(1).trim() : keyData.trim();
    }

    private static boolean save(String path, String pass) {
        try {
            JSONObject store = new JSONObject().put("personal", sPersonal).put("server", sServer)
                    .put("keys", new JSONArray(sKeys.values()));
            Files.write(new File(path).toPath(), seal(pass, store.toString().getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (Exception e) {
            L.e(TAG, e);
            return false;
        }
    }

    private static JSONObject json(String id, String name, String value, boolean exportable, String ownerid,
                                   String ownerbackupkey, String owneridentityid, String type) {
        try {
            return new JSONObject().put("ID", id).put("name", name).put("value", value)
                    .put("exportable", exportable).put("ownerid", ownerid).put("ownerbackupkey", ownerbackupkey)
                    .put("owneridentityid", owneridentityid).put("type", type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static NccKey toKey(JSONObject json) {
        if (json == null) {
            return null;
        }
        NccKey key = new NccKey();
        key.ID = json.optString("ID", null);
        key.name = json.optString("name", null);
        key.type = json.optString("type", null);
        key.value = json.optString("value", null);
        key.exportable = json.optBoolean("exportable");
        key.ownerid = json.optString("ownerid", null);
        key.ownerbackupkey = json.optString("ownerbackupkey", null);
        key.owneridentityid = json.optString("owneridentityid", null);
        return key;
    }

    private static String sealText(String secret, String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(seal(secret, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String openText(String secret, String sealed) {
        try {
            return new String(open(secret, Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] seal(String secret, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] out = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(data);
        byte[] res = Arrays.copyOf(iv, IV_LENGTH + out.length);
        System.arraycopy(out, 0, res, IV_LENGTH, out.length);
        return res;
    }

    private static byte[] open(String secret, byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("too short");
        }
        return cipher(Cipher.DECRYPT_MODE, secret, Arrays.copyOf(data, IV_LENGTH))
                .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static Cipher cipher(int mode, String secret, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(sha256(secret), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] pbkdf2(String password, String salt) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
    }

    private static String hex(byte[] bytes) {
        return String.format("%064x", new BigInteger(1, bytes));
    }
}
