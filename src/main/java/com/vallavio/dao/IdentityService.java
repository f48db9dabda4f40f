/*
 * Reads and writes identity rows through the app's content resolver, and pulls an identity ID out
 * of XML comment text. Each lookup queries the identity content URI with one selection, turns the
 * first row or every row into an Identity, and closes the cursor. Writes choose between insert and
 * update by identity ID. The timeout check ties these together: it lists identities that have an
 * account name and compares each stored timeout with the last successful request time from local
 * storage. It disables expired identities by saving them and deleting their key, and makes the
 * personal identity current when the current one expires.
 */
package com.vallavio.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vallavio.model.Identity;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IdentityService {


	public static final String TAG = "IdentityService";

	/**
	 * Application context taken in the constructor, so the service keeps no reference to the
	 * caller's own context; the resolver below comes from it.
	 */
	Context mContext;
	ContentResolver mResolver;

	private IdentityService(Context context) {
		mContext = context.getApplicationContext();
		mResolver = mContext.getContentResolver();
	}

	/**
	 * Returns a new service on each call; the only state an instance holds is the context and
	 * resolver.
	 */
	public static IdentityService from(Context c) {
		return new IdentityService(c);
	}

	/**
	 * Returns the first row whose identity ID equals the argument, or null for an empty ID, no
	 * match or a null cursor.
	 */
	public Identity getIdentityByID(String identityID) {
		if (CommonUtil.isEmpty(identityID)) {
			return null;
		}
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, NccContent.Identity.Columns.IDENTITY_ID.getName() + "= ?", new String[]{identityID}, null);
		Identity res = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = Identity.from(cursor);
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Same single-row lookup, keyed on the organization identity ID column, so it finds an
	 * identity whose organization identity ID is the given corporate ID.
	 */
	public Identity getIdentityByCorporateID(String corporateID) {
		if (CommonUtil.isEmpty(corporateID)) {
			return null;
		}
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName() + "= ?", new String[]{corporateID}, null);
		Identity res = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = Identity.from(cursor);
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Same single-row lookup, keyed on the recovery key ID column.
	 */
	public Identity getIdentityByRecoveryKey(String corporateRecKeyID) {
		if (CommonUtil.isEmpty(corporateRecKeyID)) {
			return null;
		}
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, NccContent.Identity.Columns.RECOVERY_KEY_ID.getName() + "= ?", new String[]{corporateRecKeyID}, null);
		Identity res = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = Identity.from(cursor);
			}
			cursor.close();
		}
		return res;
	}


	/**
	 * Collects every matching row in cursor order. An empty account gives null, while no match or
	 * a null cursor gives an empty list, so callers must handle both.
	 */
	public ArrayList<Identity> getIdentitiesByAccountName(String account) {
		if (CommonUtil.isEmpty(account)) {
			return null;
		}
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION, NccContent.Identity.Columns.ACCOUNT_NAME.getName() + "= ?", new String[]{account}, null);
		ArrayList<Identity> res = new ArrayList<Identity>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					res.add(Identity.from(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * A personal identity is one with an account name and no organization identity ID; when
	 * several qualify, the first row the provider returns wins.
	 */
	public Identity getPersonalIdentity() {
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION,
				NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " is not null and "
						+ NccContent.Identity.Columns.ORGANIZATION_IDENTITY_ID.getName() + " is null ", null, null);
		Identity res = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				res = Identity.from(cursor);
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Looks up an existing row by identity ID, then inserts or updates. The method is synchronized
	 * on this instance, so two calls through the same service cannot both see no row and both
	 * insert. A null identity or empty ID is only logged.
	 */
	public synchronized void saveIdentity(Identity identity) {
		if (identity == null) {
			L.e(TAG, "Identity save failed : identity null");
			return;
		}
		if (CommonUtil.isEmpty(identity.getIdentityId())) {
			L.e(TAG, "Identity save failed : identity's id is empty");
			return;
		}
		ContentValues values = identity.toContentValues();
		Identity existsIdentity = getIdentityByID(identity.getIdentityId());
		if (existsIdentity == null) {
			mResolver.insert(NccContent.Identity.CONTENT_URI, values);
		} else {
			mResolver.update(NccContent.Identity.CONTENT_URI, values, NccContent.Identity.Columns.IDENTITY_ID.getName() + "=?", new String[]{identity.getIdentityId()});
		}
	}

	/**
	 * Parses the comment as XML and returns the text of the first node at /zipcipher/ar/o/iid. For
	 * example, <zipcipher><ar><o><iid>X</iid></o></ar></zipcipher> yields X. It returns null when
	 * the builder can't be made, parsing fails, the XPath fails or nothing matches.
	 */
	public static String getIdentityFromComment(String comments) {
		String identityID = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed comment
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser
		}
		// Entity references stay in the tree as reference nodes instead of being replaced by their
		// text.
		factory.setExpandEntityReferences(false);
		DocumentBuilder db;
		try {
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			L.e(TAG, e);
			return identityID;
		}
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(comments));
		Document document;
		try {
			document = db.parse(is);
		} catch (Exception e) {
			L.e(TAG, e);
			return identityID;
		}
		XPathFactory xpathFactory = XPathFactory.newInstance();

		NodeList nodeList;
		try {
			XPathExpression nodeXPath = xpathFactory.newXPath().compile("/zipcipher/ar/o/iid");
			nodeList = (NodeList) nodeXPath.evaluate(document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			L.e(TAG, e);
			return identityID;
		}
		// Only the first match is used when the comment holds several iid elements.
		if (nodeList.getLength() > 0) {
			identityID = nodeList.item(0).getTextContent();
		}
		return identityID;
	}

	/**
	 * Leaves out rows with a null or empty account name and sorts by name, then friendly name;
	 * checkIdentityTimeOut walks this list.
	 */
	public ArrayList<Identity> getAllForSelect() {
		String where = NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " is not null and "
				+ NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " <> '' ";
		String orderBy = NccContent.Identity.Columns.NAME.getName() + "," + NccContent.Identity.Columns.FRIENDLY_NAME.getName();
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION,
				where, null, orderBy);
		ArrayList<Identity> res = new ArrayList<com.vallavio.model.Identity>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					res.add(Identity.from(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Update-first save: when no row has this identity ID, the update touches zero rows and the
	 * same values are inserted instead.
	 */
	public void save(Identity identity) {
		String where = NccContent.Identity.Columns.IDENTITY_ID.getName() + "=?";
		String[] args = new String[]{identity.getIdentityId()};
		ContentValues values = identity.toContentValues();
		int updated = mResolver.update(NccContent.Identity.CONTENT_URI, values, where, args);
		if (updated == 0) {
			mResolver.insert(NccContent.Identity.CONTENT_URI, values);
		}
	}

	/**
	 * Same filter and order as getAllForSelect, narrowed to rows whose enable column is 0.
	 */
	public ArrayList<Identity> getDisabledActivities() {
		String where = NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " is not null and "
				+ NccContent.Identity.Columns.ACCOUNT_NAME.getName() + " <> '' and  "
				+ NccContent.Identity.Columns.ENABLE.getName() + "=0";
		String orderBy = NccContent.Identity.Columns.NAME.getName() + "," + NccContent.Identity.Columns.FRIENDLY_NAME.getName();
		Cursor cursor = mResolver.query(NccContent.Identity.CONTENT_URI, NccContent.Identity.PROJECTION,
				where, null, orderBy);
		ArrayList<Identity> res = new ArrayList<Identity>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					res.add(Identity.from(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Two lookups: first the identity whose recovery key ID matches, then the identity whose
	 * organization identity ID is that identity's ID. Null if the first step finds nothing.
	 */
	public Identity getIdentityByCorpKey(String corporateRecKeyID) {
		final Identity corporateIdentity = IdentityService.from(mContext).getIdentityByRecoveryKey(corporateRecKeyID);
		if (corporateIdentity == null) {
			return null;
		} else {
			return IdentityService.from(mContext).getIdentityByCorporateID(corporateIdentity.getIdentityId());
		}
	}

	/**
	 * Already-disabled identities are only logged. Otherwise the reason text goes into the
	 * recovery key label, the disable reason becomes -1 and the recovery key ID is cleared. The
	 * row is then saved, and after the save the stored key for this identity ID is deleted.
	 */
	public void disableIdentity(Identity identity, String reason) {
		L.d(TAG, "disable identity:" + identity + " reason:" + reason);
		if (!identity.isEnable()) {
			L.d(TAG, "identity is already disabled");
		} else {
			identity.setRecoveryKeyLabel(reason);
			identity.setDisableReason(-1);
			identity.setRecoveryKeyId("");
			save(identity);
			KeyStorage.getInstance().deleteKeyByIdentityID(identity.getIdentityId());
		}
	}

	/**
	 * Returns the friendly names of identities disabled in this pass. An identity expires when its
	 * timeout is positive, it is enabled, and last success plus timeout is before now. With last
	 * success 1000, timeout 500 and now 1600, 1500 < 1600, so it is disabled; at now 1400 it is
	 * kept.
	 */
	public List<String> checkIdentityTimeOut() throws IllegalAccessException {
		final long currentMillis = System.currentTimeMillis();
		final LocalStorage localStorage = LocalStorage.getInstance();
		final long lastSuccess = localStorage.getLastSuccessRequest();
		L.d(TAG, "check identity's timeouts cur:" + currentMillis + " last:" + lastSuccess);
		List<Identity> identities = getAllForSelect();
		final String currentIdentityID = localStorage.getCurrentIdentityID();
		final List<String> disableIdenties = new ArrayList<String>();
		for (Identity identity : identities) {
			long timeOut = localStorage.getIdentityTimeOut(identity.getIdentityId());
			// A last-success time later than now aborts the whole check with
			// IllegalAccessException, but only on reaching an identity with a positive timeout or
			// a disable reason of -1 or -2. Identities earlier in the list may already have been
			// disabled by then.
			if (((timeOut > 0) || identity.getDisableReason() == -2 || identity.getDisableReason() == -1) && (lastSuccess > currentMillis)) {
				L.e(TAG, "last success request timestamp is less then current");
				throw new IllegalAccessException();
			}
			if ((timeOut > 0) && ((lastSuccess + timeOut) < currentMillis) && identity.isEnable()) {
				L.d(TAG, "timeout occurs in " + identity.getIdentityId());
				disableIdentity(identity, " identity has timed out and been disabled until you re-authenticate");
				disableIdenties.add(identity.getFriendlyName());
				if (identity.getIdentityId().equals(currentIdentityID)) { // switch to the personal identity
					// When the current identity is disabled, the personal identity becomes
					// current; with no personal identity, none is.
					final Identity personal = getPersonalIdentity();
					localStorage.setCurrentIdentity(personal == null ? null : personal.getIdentityId());
				}
			}
		}
		return disableIdenties;
	}
}
