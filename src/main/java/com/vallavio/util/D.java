/*
 * Holds a process-wide build state, DEBUG_PRODUCTION by default, which setState changes by enum
 * constant name.
 */
package com.vallavio.util;

public class D {
    public static final String TAG = "D";

    private static State mState = State.DEBUG_PRODUCTION;

    private D() {
    }

    /**
     * Only DEBUG_STAGING counts as debug; both RELEASE states and the default DEBUG_PRODUCTION
     * return false.
     */
    public static boolean isDebug() {
        switch (getState()) {
            case DEBUG_STAGING:
                return true;
            default:
                return false;
        }
    }

    public static State getState() {
        return mState;
    }

    public static void setState(String state) {
        try {
            // A name that matches no constant is logged and the previous state is kept.
            mState = State.valueOf(state);
        } catch(IllegalArgumentException e) {
            L.e(TAG, e);
        }
    }

    public static enum State {
        RELEASE, RELEASE_FOR_QA, DEBUG_STAGING, DEBUG_PRODUCTION;
    }
}
