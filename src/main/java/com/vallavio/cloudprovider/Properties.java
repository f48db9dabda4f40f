/*
 * Holds a cloud item's protection properties (organization flag, security level, sensitivity and
 * the raw policy text) and carries them across Android parcels. The caller sets the policy text
 * first, and then parseFromPolicy picks a parser by the text's opening tag. XML folder policies go
 * through a DOM parse, while comment-style policies go through FolderPolicy and a regex for
 * sensitivity. Both parsers derive the other three fields from mPolicy, so they must run after
 * setPolicy.
 */
package com.vallavio.cloudprovider;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.model.FolderPolicy;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Properties implements Parcelable {
	public enum SecurityLevel {NONE, PRIVATE, PRIVATE_SHARED};
	public enum Sensitivity {NONE, LOW, MEDIUM, HIGH, TOP};
	/**
	 * Matches the sensitivity name and value pair up to the first digit of its integer; only one
	 * digit is captured, so the match ends on the value.
	 */
	public static Pattern sensPattern = Pattern.compile("<n>sensitivity</n>\\s*<v>\\s*<int>\\d");
	public static final String TAG = "Properties";
	
	private boolean mIsOrganization = false;
	private SecurityLevel mSecurityLevel = SecurityLevel.NONE;
	private Sensitivity mSensitivity = Sensitivity.NONE;
	private String mPolicy;

	
    public static final Parcelable.Creator<Properties> CREATOR = new Parcelable.Creator<Properties>() {
        public Properties createFromParcel(Parcel in) {
            return new Properties(in);
        }

        public Properties[] newArray(int size) {
            return new Properties[size];
        }
    };
	    
    /**
     * Reads fields in the exact order writeToParcel writes them; enums travel as ordinals, so
     * reordering either enum's constants changes what a parcel decodes to.
     */
    private Properties(Parcel in) {
    	mIsOrganization = in.readInt() > 0;
    	mSecurityLevel = SecurityLevel.values()[in.readInt()];
    	mSensitivity = Sensitivity.values()[in.readInt()];
    	mPolicy = in.readString();
    }
    
    public Properties() {

    }
            
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIsOrganization ? 1 : 0);
		dest.writeInt(mSecurityLevel.ordinal());
		dest.writeInt(mSensitivity.ordinal());
		dest.writeString(mPolicy);
	}

	public boolean isOrganization() {
		return mIsOrganization;
	}
	public void setIsOrganization(boolean isOrganization) {
		mIsOrganization = isOrganization;
	}
	public Sensitivity getSensetivity() {
		return mSensitivity;
	}
	public void setSensetivity(Sensitivity sensetivity) {
		this.mSensitivity = sensetivity;
	}
	public SecurityLevel getSecurityLevel() {
		return mSecurityLevel;
	}
	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.mSecurityLevel = securityLevel;
	}
	/**
	 * True only when all three derived fields hold their initial values; mPolicy is not
	 * considered.
	 */
	public boolean isDefault() {
		return !mIsOrganization && mSecurityLevel == SecurityLevel.NONE && mSensitivity == Sensitivity.NONE;
	}
	public String getPolicy() {
		return mPolicy;
	}
	public void setPolicy(String mPolicy) {
		this.mPolicy = mPolicy;
	}

	@Override
	public String toString() {
		return "Properties: " + mIsOrganization + ", " + mSecurityLevel.name() + ", " + mSensitivity.name() + ", " + mPolicy;
	}
	
	/**
	 * Security level is PRIVATE_SHARED when FolderPolicy's targetID is non-empty and starts with
	 * "{", e.g. "{x}", otherwise PRIVATE. If FolderPolicy.fromComment returns null, the policy is
	 * dropped and every field is reset to its default.
	 */
	public void parseFromComment() {
		mSensitivity = getSensitivityFromComment(mPolicy);

		FolderPolicy policy = FolderPolicy.fromComment(mPolicy);
		if (policy != null) {
			if (!CommonUtil.isEmpty(policy.targetID) && policy.targetID.startsWith("{")) {
				mSecurityLevel = SecurityLevel.PRIVATE_SHARED;
			} else {
				mSecurityLevel = SecurityLevel.PRIVATE;
			}
			
			// more than one <rb> entry marks an organization policy
			int count = 0;
			// Starting at -1 makes the first search begin at index 0, and each later search starts
			// one past the last hit, so "<rb>a<rb>b" gives count 2.
			int start = -1;
			while ((start = mPolicy.indexOf("<rb>", start + 1)) > -1) {
			    count++;
			}
			
			setIsOrganization(count > 1);
		} else {
			mPolicy = null;
			mSecurityLevel = SecurityLevel.NONE;
			mSensitivity = Sensitivity.NONE;
			mIsOrganization = false;
		}
	}

	
	/**
	 * Dispatches on the policy's opening tag; an empty policy or any other prefix leaves every
	 * field unchanged.
	 */
	public void parseFromPolicy() {
		if (!CommonUtil.isEmpty(getPolicy())) {
			if (mPolicy.startsWith("<ncryptedbox")) {
				parseFromFolderPolicy();
			} else if (mPolicy.startsWith("<zipcipher")) {
				parseFromComment();
			}
		}
	}
	
	/**
	 * Parses the policy as XML, refusing DOCTYPE declarations where the parser supports that and
	 * leaving entity references unexpanded. Fields are assigned only at the end, so any exception
	 * leaves the previous values in place.
	 */
	public void parseFromFolderPolicy() {
		String data = getPolicy();

		try {  
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by every parser implementation
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();  
			InputSource is = new InputSource();  
			is.setCharacterStream(new StringReader(data));  
			Document doc = db.parse(is);
			
			boolean isOrganization = false;
			Sensitivity sensitivity = Sensitivity.NONE;
			NodeList friendlyName = doc.getElementsByTagName("organization-friendly-name");  
			// Requires exactly one organization-friendly-name element with non-empty text; two
			// such elements leave the flag false.
			if (friendlyName.getLength() == 1 && friendlyName.item(0).getTextContent().length() > 0) {
				isOrganization = true;
			}
			
			NodeList folderKey = doc.getElementsByTagName("folderid");
			// A folder policy that parses is at least PRIVATE; a non-empty first folderid raises
			// it to PRIVATE_SHARED.
			SecurityLevel securityLevel = SecurityLevel.PRIVATE;
			if (folderKey.getLength() > 0) {
				String keyValue = ((Element) folderKey.item(0)).getTextContent();
				if (keyValue != null && keyValue.length() > 0) {
					securityLevel = SecurityLevel.PRIVATE_SHARED;
				}
			}
			// Only the first int element anywhere in the document is read; a non-numeric value
			// leaves sensInt at 0, which maps to NONE.
			NodeList intList = doc.getElementsByTagName("int");
			if (intList.getLength() > 0) {
				String keyValue = ((Element) intList.item(0)).getTextContent();
				if (keyValue != null && keyValue.length() > 0) {
					int sensInt = 0;
					try {
						sensInt = Integer.valueOf(keyValue);
					} catch (NumberFormatException e) {
						L.e(TAG, e);
					}
					sensitivity = sensitivityFromInt(sensInt);
				}
			}

			setIsOrganization(isOrganization);
			setSecurityLevel(securityLevel);
			setSensetivity(sensitivity);
		} catch (ParserConfigurationException e) {
			L.e(TAG, e);
		} catch (SAXException e) {
			L.e(TAG, e);
		} catch (IOException e) {
			L.e(TAG, e);
		} catch (Exception e) {
			L.e(TAG, e);
		}
	}
	
	/**
	 * Maps 1 through 4 to LOW through TOP; 0, negatives and anything above 4 give NONE.
	 */
	public static Sensitivity sensitivityFromInt(int sensInt) {
		Sensitivity sensetivity;
		switch (sensInt) {
			case 1: sensetivity = Sensitivity.LOW; break;
			case 2: sensetivity = Sensitivity.MEDIUM; break;
			case 3: sensetivity = Sensitivity.HIGH; break;
			case 4: sensetivity = Sensitivity.TOP; break;
			default: sensetivity = Sensitivity.NONE; break;
		}
		return sensetivity;
	}
	
	public static Sensitivity getSensitivityFromComment(String comment) {
		Sensitivity sensetivity;
		if (CommonUtil.isEmpty(comment)) {
			sensetivity = Sensitivity.NONE;
		} else {
			Matcher m = sensPattern.matcher(comment);
			if (m.find()) {
				String s = m.group(0);
				// A match always ends in the digit, so the last character is the value; e.g.
				// "...<int>3" gives 3 and HIGH.
				char sens = s.charAt(s.length() - 1);
				int val = Character.getNumericValue(sens);
				sensetivity = Properties.sensitivityFromInt(val);
			} else {
				sensetivity = Sensitivity.NONE;
			}
		}
		return sensetivity;
	}

}
