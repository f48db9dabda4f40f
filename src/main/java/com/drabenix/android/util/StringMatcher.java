/*
 * Case-insensitive prefix check: both strings are lower-cased and then compared, so "Report.pdf"
 * matches "rep", and null on either side gives false.
 */
package com.drabenix.android.util;

public class StringMatcher {

    /**
     * True when value starts with keyword, ignoring case.
     */
    public static boolean match(String value, String keyword) {
        if (value == null || keyword == null) {
            return false;
        }
        return value.toLowerCase().startsWith(keyword.toLowerCase());
    }
}
