/*
 * Gathers stateless static helpers for emptiness checks, GUID generation, reading values from JSON
 * and DOM documents, network and device queries, the version lookup, UTC date formatting, URL path
 * encoding and dip-to-pixel conversion. No helper keeps state between calls, and the private
 * constructor stops instantiation.
 */
package com.vallavio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;

import com.vallavio.NccApplication;
import com.vallavio.model.FolderPolicy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CommonUtil {
    public static final String TAG = CommonUtil.class.getSimpleName();

    private CommonUtil() {
    }

    public static boolean isEmpty(String s) {
        // Only null and zero length count as empty; a string of spaces does not.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Upper-case UUID in braces, e.g. "{3F2504E0-4F89-11D3-9A0C-0305E82C3301}".
     */
    public static String generateGUID() {
        // randomUUID gives 36 characters, so with the braces the result is always 38 characters
        // long.
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /**
     * The value as a string, or null when the key is absent.
     */
    public static String getStringfromJson(JSONObject json, String key) {
        // has is checked first because optString also returns a fallback for an absent key, so
        // callers could not tell absent from present.
        return json.has(key) ? json.optString(key) : null;
    }

    /**
     * Text of the first element with that tag, or null when there is none.
     */
    public static String getTextFromNode(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        // Only the first match in document order counts, and getElementsByTagName searches the
        // whole document.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    /**
     * CDATA of the first element with that tag (its text when it holds no CDATA section), or null
     * when there is no such element.
     */
    public static String getCDATAFromNode(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        // Only direct children are scanned, so a CDATA section nested deeper is not found; the
        // first CDATA child wins when there are several.
        NodeList children = nodes.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                return children.item(i).getNodeValue();
            }
        }
        // Reached when the element has no CDATA child; an element with no content gives an empty
        // string here.
        return nodes.item(0).getTextContent();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline, as does a network that exists but is
        // not yet connected.
        return info != null && info.isConnected();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getStringFromStringArrayResource(Resources res, int arrayResId, int index) {
        // The whole array is loaded on each call, and an index outside it throws
        // ArrayIndexOutOfBoundsException.
        return res.getStringArray(arrayResId)[index];
    }

    /**
     * The installed version name, which the manifest keeps equal to NccApplication.VERSION.
     */
    public static String getPackageCode(Context context) {
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, e);
            // After logging, the constant NccApplication.VERSION is returned so callers never get
            // null.
            return NccApplication.VERSION;
        }
    }

    /**
     * Formats in UTC, so a literal 'Z' in the pattern is true.
     */
    public static String getDate(Date date, String pattern) {
        // Locale.US keeps digits and month names ASCII whatever the device language, and a new
        // formatter per call means none is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String prettyPrint(Document xml) throws TransformerException {
        // Delegates to FolderPolicy.prettyPrint; a TransformerException passes through to the
        // caller.
        return FolderPolicy.prettyPrint(xml);
    }

    /**
     * Percent-encodes a path for a URL, keeping its "/" separators.
     */
    public static String encodeURI(String path) {
        // Everything except unreserved characters and "/" is percent-encoded as UTF-8, so "My
        // Docs/a b.txt" becomes "My%20Docs/a%20b.txt".
        return Uri.encode(path, "/");
    }

    public static int dipToPixels(Context context, float dip) {
        // The cast truncates toward zero: 10 dip at density 1.5 gives 15 px, but 1 dip gives 1.5,
        // which becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }
}
