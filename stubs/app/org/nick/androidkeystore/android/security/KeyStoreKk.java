// Stand-in for androidkeystore's KeyStoreKk (the library is not served): the same in-memory store
// as KeyStore.
package org.nick.androidkeystore.android.security;

public class KeyStoreKk extends KeyStore {

    public static KeyStoreKk getInstance() {
        return new KeyStoreKk();
    }
}
