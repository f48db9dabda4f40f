// Stand-in for androidkeystore's Crypto (the library is not served): written from the app's call
// sites.
package org.nick.androidkeystore;

import java.security.SecureRandom;

public class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** len random bytes from a SecureRandom. */
    public static byte[] generateIv(int len) {
        byte[] bytes = new byte[len];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static String toBase64(byte[] bytes) {
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
}
