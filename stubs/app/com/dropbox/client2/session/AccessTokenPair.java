// Stand-in for the Dropbox SDK v1 AccessTokenPair (the SDK is not served): the token of a link.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
