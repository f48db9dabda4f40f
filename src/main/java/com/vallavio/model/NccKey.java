/*
 * Represents a key received from the server or passed between components, with an id, a label, a
 * type name, a value and owner fields. fromJSON maps the numeric key type to TYPE_STORAGE or
 * TYPE_ENCRYPTION and gets the key value from the native client or from KeyStorage. toXML
 * serializes only storage keys, into a small XML fragment. getRecoveryKeyIDsFromComment scans text
 * for recovery-key blocks with a shared compiled pattern, and the Parcel constructor and
 * writeToParcel must keep the same eight-field order.
 */
package com.vallavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.KeyStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NccKey implements Parcelable {


    public static final String TYPE_ENCRYPTION = "encryption";
    public static final String TYPE_SERVER = "server";
    public static final String TYPE_STORAGE = "storage";
    public static final String TAG = "NccKey";

    /**
     * Matches an <r> opening tag, then <rk> holding a brace-wrapped run of hex digits and dashes,
     * then the opening <rb>, with whitespace allowed between the elements.
     */
    public static Pattern recoveryKeyPattern;

    static
    {
        recoveryKeyPattern = Pattern.compile("<r>\\s*<rk>\\{[0-9A-Fa-f\\-]+\\}</rk>\\s*<rb>");
    }

    public String ID;
    public String name;
    public String type;
    public String value;
    public boolean exportable;
    public String ownerid;
    public String ownerbackupkey;
    public String owneridentityid;

    private NccKey(String _id, String _value, String _ownerid,
                   String _ownerbackupkey, String _owneridentityid, String _type) {
        ID = _id;
        value = _value;
        ownerid = _ownerid;
        ownerbackupkey = _ownerbackupkey;
        owneridentityid = _owneridentityid;
        type = _type;
    }

    public NccKey(Parcel in)
    {
        ID= in.readString();
        name = in.readString();
        type = in.readString();
        value = in.readString();

        // exportable travels as an int, with nonzero meaning true.
        exportable = in.readInt()!=0;

        ownerid = in.readString();
        ownerbackupkey = in.readString();
        owneridentityid = in.readString();
    }


    public NccKey()
    {

    }

    /**
     * Only storage keys serialize; any other type, including null, throws
     * IllegalArgumentException.
     */
    public String toXML()
    {
        if (TYPE_STORAGE.equals(type))
            return storageKeyToXML();

        throw new IllegalArgumentException("type not supported");
    }

    /**
     * Missing string fields become empty strings through optString. v2:key-type wins over key-type
     * when present, and with neither key the type defaults to 0. Type 0 makes a storage key whose
     * value the native client derives from key-data. Type 1 makes an encryption key whose value is
     * taken from KeyStorage.parseBackupKey. Any other number throws IllegalArgumentException, and
     * exportable stays false.
     */
    public static NccKey fromJSON(JSONObject json) {
        NccKey res = new NccKey();
        res.ID = json.optString("key-id");
        res.name = json.optString("key-label");
        res.ownerid = json.optString("owner-id");
        res.ownerbackupkey = json.optString("owner-backup-key");
        res.owneridentityid = json.optString("identity-id");
        int type;
        if (json.has("v2:key-type"))
            type = json.optInt("v2:key-type", 0);
        else
            type = json.optInt("key-type", 0);

        if (type == 0) {
            res.type = NccKey.TYPE_STORAGE;
            res.value = NccClientAndroid.getStorageKeyValue(json.optString("key-data"));
        }
        else if (type == 1) {
            res.type = TYPE_ENCRYPTION;
            NccKey ncckey = KeyStorage.parseBackupKey(json.optString("key-data"));
            res.value = ncckey.value;
        }
        else {
            throw new IllegalArgumentException("unsuported type =" + type + " in key " + json);
        }

        return res;
    }

    /**
     * Builds zipcipher > kc > sk, with skid holding the id and skv holding the value, then
     * pretty-prints the tree and drops the leading XML declaration. Returns null when the builder
     * cannot be created or printing fails.
     */
    private String storageKeyToXML() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }

        Document doc = documentBuilder.newDocument();

        Element zipcipher = doc.createElement("zipcipher");
        doc.appendChild(zipcipher);

        Element kc = doc.createElement("kc");
        zipcipher.appendChild(kc);

        Element sk = doc.createElement("sk");
        kc.appendChild(sk);

        Element skid = doc.createElement("skid");
        sk.appendChild(skid);
        skid.setTextContent(ID);

        Element skv = doc.createElement("skv");
        sk.appendChild(skv);
        // CDATA keeps the value's characters unescaped in the output.
        CDATASection cdataSection = doc.createCDATASection(value);
        skv.appendChild(cdataSection);

        String s;

        try {
            String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            s = CommonUtil.prettyPrint(doc);
            // The comparison is exact, so a declaration with other attributes or other quoting
            // stays in the result.
            if (s.startsWith(xmlv)) {
                s = s.substring(xmlv.length());
            }
        } catch (TransformerException e) {
            L.e(TAG, e);
            s=null;
        }
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(value);
        dest.writeInt(exportable?1:0);
        dest.writeString(ownerid);
        dest.writeString(ownerbackupkey);
        dest.writeString(owneridentityid);
    }

    public static final Creator<NccKey> CREATOR = new Creator<NccKey>() {
        @Override
        public NccKey createFromParcel(Parcel in) {
            return new NccKey(in);
        }

        @Override
        public NccKey[] newArray(int size) {
            return new NccKey[size];
        }
    };


    /**
     * Returns every match in order of appearance, braces included and duplicates kept. For
     * example, text containing <r><rk>{0A-1B}</rk><rb> yields [{0A-1B}], and text with no match
     * gives an empty list.
     */
    public static List<String> getRecoveryKeyIDsFromComment(String comment) {
        Matcher match = recoveryKeyPattern.matcher(comment);
        List<String> res = new ArrayList<String>();
        String s;
        String keyID;

        while(match.find()) {
            s = comment.substring(match.start(),match.end());
            // Cuts from the first '{' through the last '}' of the matched span; the pattern allows
            // exactly one brace pair there.
            keyID = s.substring(s.indexOf('{'), s.lastIndexOf('}') + 1);
            res.add(keyID);
        }

        return res;
    }
}
