/*
 * Fills a buffer of fixed length, set once in the constructor, with characters drawn uniformly
 * from 62 letters and digits on each nextString call.
 */
package com.vallavio.util;

import java.security.SecureRandom;

/**
 * Random letters and digits, safe to use as a file name.
 */
public class RandomString {
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom mRandom = new SecureRandom();
    private final char[] mBuffer;

    public RandomString(int length) {
        mBuffer = new char[length];
    }

    /**
     * Each call overwrites the one buffer and new String copies it, so earlier results stay
     * unchanged; a length of 0 gives an empty string.
     */
    public String nextString() {
        for (int i = 0; i < mBuffer.length; i++) {
            mBuffer[i] = SYMBOLS.charAt(mRandom.nextInt(SYMBOLS.length()));
        }
        return new String(mBuffer);
    }
}
