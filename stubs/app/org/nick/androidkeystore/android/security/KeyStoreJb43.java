// Stand-in for androidkeystore's KeyStoreJb43 (the library is not served): the same in-memory store
// as KeyStore.
package org.nick.androidkeystore.android.security;

public class KeyStoreJb43 extends KeyStore {

    public static KeyStoreJb43 getInstance() {
        return new KeyStoreJb43();
    }
}
