// Stand-in for the Base64 class that DataDroid ships as android.support.util.Base64 (not served):
// hands on to android.util.Base64.
package android.support.util;

public class Base64 {

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }
}
