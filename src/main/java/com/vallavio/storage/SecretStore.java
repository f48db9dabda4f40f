/*
 * Keeps one secret string in two places: the platform keystore under a fixed alias, and a private
 * app file called "tmp" holding AES-encrypted, Base64-encoded text. The constructor picks the
 * keystore wrapper for the running Android version, and save, load and delete all go through it.
 * The file path runs saveEncryptedPass, then encrypt, then saveLocal on the way out, and
 * loadLocal, then decrypt on the way in. Both directions derive their AES key from the app's
 * signing-certificate fingerprint through cert and getSecretKey, so decryption only succeeds if
 * both sides derive the same key.
 */
package com.vallavio.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.vallavio.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.nick.androidkeystore.Base64;
import org.nick.androidkeystore.android.security.KeyStore;
import org.nick.androidkeystore.android.security.KeyStoreJb43;
import org.nick.androidkeystore.android.security.KeyStoreKk;

/**
 * Encapsulates Android Keystore functionality.
 */
public class SecretStore {

	private final static boolean IS_JB43 = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

	private final static boolean IS_JB = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;

	private final static boolean IS_KK = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	private final static String TMP = "tmp";

	/** Handle to Android KeyStore. */
	private KeyStore mKeyStore;

	/** Key used to store the encryption key. */
	private static final String KEY_ALIAS = "NccCloud";
	private static final String TAG = "NccKeyStore";

	/**
	 * KitKat is tested first because any KitKat device also passes the JELLY_BEAN_MR2 check, and
	 * the most specific wrapper must win.
	 */
	public SecretStore() {
		if (IS_KK) {
			mKeyStore = KeyStoreKk.getInstance();
		} else if (IS_JB43) {
			mKeyStore = KeyStoreJb43.getInstance();
		} else {
			mKeyStore = KeyStore.getInstance();
		}
	}

	public KeyStore.State getState() {
		return mKeyStore.state();
	}

	/**
	 * Returns false without touching the keystore if UTF-8 encoding fails; otherwise returns
	 * whatever put reports.
	 */
	public boolean save(String key) {
		boolean res = false;
		byte[] passwordBytes = null;
		try {
			passwordBytes = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return res;
		}
		res = mKeyStore.put(KEY_ALIAS, passwordBytes);
		Log.d(TAG, "put key success: " + res);
		return res;
	}

	/**
	 * Returns null both when nothing is stored under the alias and when decoding fails.
	 */
	public String load() {
		byte[] cachedEncryptedKey = mKeyStore.get(KEY_ALIAS);
		String res = null;
		if (cachedEncryptedKey == null) {
			Log.w(TAG, "Encryption key not found in keystore: ");
		} else {
			try {
				res = new String(cachedEncryptedKey, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Returns null if the package cannot be found or reports no signatures; otherwise it
	 * fingerprints only the first signature.
	 */
	public static String cert(Context context) {
		String res = null;
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return res;
		}
		final Signature[] signatures = info.signatures;
		if (signatures != null && signatures.length != 0) {
			res = computeFingerPrint(signatures[0].toByteArray());
		}
		return res;
	}

	/**
	 * Each digest byte becomes unpadded hex, so 0x0A becomes "A" and 0xFF becomes "FF". Returns an
	 * empty string if SHA1 is unavailable.
	 */
	public static String computeFingerPrint(final byte[] certRaw) {
		String strResult = "";
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("SHA1");
			m.update(certRaw);
			final byte[] digestRaw = m.digest();
			for (byte b : digestRaw) {
				int i = b & 0xFF;
				strResult += Integer.toString(i, 16);
			}
			strResult = strResult.toUpperCase();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return strResult;
	}

	/**
	 * The Base64 text from encrypt, or null if encryption threw, is passed straight to saveLocal.
	 */
	public boolean saveEncryptedPass(Context context, String key) {
		String encrypted = null;
		SecretKey skey = getSecretKey(cert(context));
		try {

			byte[] bytes = encrypt(skey.getEncoded(), key.getBytes());
			encrypted = Base64.encodeToString(bytes, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saveLocal(context, encrypted);
	}

	public boolean saveLocal(Context context, String key) {
		boolean res = false;
		// The old file is deleted first, so each save replaces the earlier content rather than
		// adding to it.
		context.deleteFile(TMP);

		FileOutputStream fos;
		try {
			// openFileOutput writes into getFilesDir(), which is the directory that loadLocal and
			// deleteLocal look in.
			fos = context.openFileOutput(TMP,
					Context.MODE_PRIVATE);
			fos.write(key.getBytes());
			fos.close();
			res = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public String loadLocal(Context context) {
		final File cachedEncryptedKeyFile = new File(context.getFilesDir(), TMP);
		if (!cachedEncryptedKeyFile.exists()) {
			L.d(TAG, "file " + TMP + " not exists ");
			return null;
		}

		String res = null;
		try {
			res = FileUtils.readFileToString(cachedEncryptedKeyFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * The generator's randomness is seeded from the given string, and it produces a 128-bit AES
	 * key.
	 */
	public static SecretKey getSecretKey(String key) {
		byte[] keyStart = key.getBytes();
		KeyGenerator kgen;
		SecureRandom sr;
		try {
			kgen = KeyGenerator.getInstance("AES");
			sr = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		sr.setSeed(keyStart);
		kgen.init(128, sr);
		return kgen.generateKey();
	}

	/**
	 * If decryption throws, decryptedData stays empty and the method returns an empty string
	 * rather than null.
	 */
	public String loadDecryptedFromLocal(Context context) {
		String encrypted = loadLocal(context);
		if (encrypted == null)
			return null;
		byte[] encryptedData = Base64.decode(encrypted, 0);
		SecretKey skey = getSecretKey(cert(context));
		byte[] decryptedData = new byte[] {};
		try {
			decryptedData = decrypt(skey.getEncoded(), encryptedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(decryptedData);
	}

	/**
	 * Uses the provider's default mode and padding for "AES"; decrypt must use the same
	 * transformation string to reverse it.
	 */
	public static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	public static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}

	/**
	 * The alias is removed only while the keystore reports UNLOCKED; in any other state the call
	 * does nothing.
	 */
	public void delete() {
		L.d(TAG, "delete");
		if (getState() == KeyStore.State.UNLOCKED) {
			mKeyStore.delete(KEY_ALIAS);
		}
	}

	public void deleteLocal(Context context) {
		L.d(TAG, "delete local");
		final File cachedEncryptedKeyFile = new File(context.getFilesDir(), TMP);
		cachedEncryptedKeyFile.delete();
	}

}
