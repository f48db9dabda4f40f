// Stand-in for the Dropbox SDK v1 TokenPair (the SDK is not served): a key and its secret.
package com.dropbox.client2.session;

public abstract class TokenPair {

    public final String key;
    public final String secret;

    /**
     * Nothing is checked here; the SDK rejects a null key or secret.
     */
    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
