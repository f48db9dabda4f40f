// Stand-in for androidkeystore's Base64 (the library is not served): hands on to
// android.util.Base64.
package org.nick.androidkeystore;

public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
