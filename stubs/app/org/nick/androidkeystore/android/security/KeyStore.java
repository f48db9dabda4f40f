// Stand-in for androidkeystore's KeyStore, the client of the device's system keystore (the library
// is not served). The device keystore is a device, so here it is a plain store in memory, shared
// by the whole process and always unlocked.
package org.nick.androidkeystore.android.security;

import java.util.HashMap;
import java.util.Map;

public class KeyStore {

    public enum State {
        UNLOCKED
    }

    private static final Map<String, byte[]> ENTRIES = new HashMap<String, byte[]>();

    public static KeyStore getInstance() {
        return new KeyStore();
    }

    public State state() {
        return State.UNLOCKED;
    }

    public boolean put(String key, byte[] value) {
        synchronized (ENTRIES) {
            ENTRIES.put(key, value.clone());
        }
        // Always reports success, unlike the real client, which returns false when the system
        // keystore refuses the write.
        return true;
    }

    /** The value stored under key, or null. */
    public byte[] get(String key) {
        synchronized (ENTRIES) {
            byte[] value = ENTRIES.get(key);
            return value == null ? null : value.clone();
        }
    }

    public void delete(String key) {
        synchronized (ENTRIES) {
            ENTRIES.remove(key);
        }
    }
}
