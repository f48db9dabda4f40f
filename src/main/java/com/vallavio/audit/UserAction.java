/*
 * Builds one audit record for a user operation on a cloud file and serialises it as JSON. The
 * constructor fixes the operation GUID, both timestamps, the user and version nodes and a single
 * volume entry. startAction is abstract; the protected helpers below add identity, policy and
 * location entries, returning an existing entry when one matches instead of adding a duplicate.
 * endAction stamps the outcome on every item, and toString gathers all sections into one JSON
 * object in which locations refer to policies by PolicyID and to the volume by VolumeID "1".
 */
package com.vallavio.audit;

import android.content.Context;
import android.os.Build;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.IdentityService;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class UserAction {
	private static final String TAG = "UserAction";
	Context mContext;
	public File mFile;
	String mPolicyType;
	AuditNode mAction;
	AuditNode mUser;
	AuditNode mVersion;
	AuditNodeList mVolumes;
	AuditNodeList mItems;
	AuditNodeList mLocations;
	AuditNodeList mPolicies;
	AuditNodeList mIdentities;
	String mDate;
	LocalStorage mLocalStorage;
	/**
	 * Operation GUID, the same value written as OperationID in the Action node.
	 */
	public String id;
	/**
	 * Compact timestamp taken from the same Date instance as mDate, so both describe one instant.
	 */
	public String date;

	public UserAction(Context context) {
		mContext = context;
		mLocalStorage = LocalStorage.getInstance();
		mAction = new AuditNode("Action");
		id = CommonUtil.generateGUID();
		mAction.put("OperationID", id);
		Date date = new Date();
		// ISO-style form used for the DateTime field in toString.
		mDate = CommonUtil.getDate(date, "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
		this.date = CommonUtil.getDate(date, "yyyyMMddHHmmss.SSS");
		mIdentities = new AuditNodeList("Identities");
		// These builders are protected and run inside the constructor, so an override executes
		// before mItems, mLocations and mPolicies are created and before any subclass field
		// initialisers run.
		buildUserNode();
		buildVersionNode();
		buildVolumesArrayNode();
		mItems = new AuditNodeList("Items");
		mLocations = new AuditNodeList("Locations");
		mPolicies = new AuditNodeList("Policies");
	}

	protected void buildUserNode() {
		mUser = new AuditNode("User");
		mUser.put("Account", mLocalStorage.getDeviceId());
		mUser.put("app-version", CommonUtil.getPackageCode(mContext));
		mUser.put("os-version", "Android " + Build.VERSION.SDK_INT);
		mUser.put("platform", CommonUtil.getDeviceName());
		mUser.put("validation_server", "0");
	}

	protected void buildVersionNode() {
		mVersion = new AuditNode("Version");
		mVersion.put("Major", "2");
		mVersion.put("Minor", "0");
	}

	/**
	 * The single volume gets ID "1", which every location created below also uses.
	 */
	protected void buildVolumesArrayNode() {
		mVolumes = new AuditNodeList("Volumes");
		AuditNode item = new AuditNode();
		item.put("Type", "/DropBox/");
		item.put("VolumeID", "1");
		item.put("SymbolicLink", "");
		mVolumes.put(item);
	}

	public abstract String getName();

	public abstract void startAction(CloudFile file, FolderPolicy policy,
			Identity identity, String fileComment);

	/**
	 * Any exception while assembling is logged and the JSON built so far is still returned, so a
	 * partial record can come back instead of an error.
	 */
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			mAction.addNodeToRoot(json);
			json.put("DateTime", mDate);

			mIdentities.addNodeToRoot(json);
			mItems.addNodeToRoot(json);
			mLocations.addNodeToRoot(json);
			mPolicies.addNodeToRoot(json);
			mUser.addNodeToRoot(json);
			mVersion.addNodeToRoot(json);
			mVolumes.addNodeToRoot(json);

			// PolicyType is left out entirely when CommonUtil.isEmpty reports it empty.
			if (!CommonUtil.isEmpty(mPolicyType))
				json.put("PolicyType", mPolicyType);
		} catch (Exception e) {
			L.e(TAG, e);
		}
		return json.toString();
	}

	/**
	 * Looks up the identity by its ID first, so repeated calls for one identity keep a single
	 * entry, and returns that entry, never the organisation's.
	 */
	protected AuditNode addIdentity(Identity id) {
		AuditNode node = mIdentities.getByID(id.getIdentityId());
		if (node == null) {
			node = new AuditNode(null, "IdentityID");
			node.put("IdentityID", id.getIdentityId());
			node.put("FriendlyName", id.getFriendlyName());
			mIdentities.put(node);
		}
		// Organisation fields are written on every call, even for an existing entry, so later
		// lookups overwrite earlier values; the organisation itself is also added once as its own
		// identity entry.
		if (!CommonUtil.isEmpty(id.getOrganizationIdentityId())) {
			IdentityService ids = IdentityService.from(mContext);
			Identity org = ids.getIdentityByID(id.getOrganizationIdentityId());
			if (org != null) {
				node.put("OrginizationFriendlyName", org.getFriendlyName());
				node.put("OrganizationIdentityID", org.getIdentityId());
				node.put("OrginizationRecoveryKeyID", org.getRecoveryKeyId());
				AuditNode item = mIdentities.getByID(org.getIdentityId());
				if (item == null) {
					item = new AuditNode(null, "IdentityID");
					item.put("IdentityID", org.getIdentityId());
					item.put("FriendlyName", org.getFriendlyName());
					mIdentities.put(item);
				}
			}
		}
		return node;
	}

	/**
	 * Builds a policy node without adding it to mPolicies; a null policy gets a fixed placeholder
	 * PolicyID and only the operator field, while any other policy gets a fresh GUID.
	 */
	protected AuditNode createPolicy(FolderPolicy policy,
			String operatorIdentityId) {
		AuditNode item = new AuditNode(null, "PolicyID");
		if (policy == null) {
			item.put("PolicyID", "{00000000-0000-0000-0000-000000000000}");
		} else {
			item.put("PolicyID", CommonUtil.generateGUID());
		}
		item.put("OperatorIdentityID", operatorIdentityId);
		if (policy != null) {
			item.put("FolderID", policy.folderID);
			item.put("OwnerID", policy.ownerID);
			item.put("RecoveryKeyID", policy.recoveryKeyID);
			item.put("TargetKeyID", policy.targetID);
			Identity org = policy.identity;
			if (org != null) {
				addIdentity(policy.identity);
				item.put("OwnerIdentityID", org.getIdentityId());
			}
			// Keys joins the policy's recovery key with the owner identity's key, skipping the
			// second when already contained: "{A}" and "{B}" give "{A}{B}", while "{A}" and "{A}"
			// give "{A}".
			StringBuilder s = new StringBuilder();
			if (!CommonUtil.isEmpty(policy.recoveryKeyID))
				s.append(policy.recoveryKeyID);
			if (policy.identity != null) {
				if (policy.identity.getRecoveryKeyId() != null) {
					if (s.lastIndexOf(policy.identity.getRecoveryKeyId()) == -1) {
						s.append(policy.identity.getRecoveryKeyId());
					}
				}
			}
			item.put("Keys", s.toString());
		}
		return item;
	}

	/**
	 * PolicyID is not among the fields policyEquals compares, so a matching existing entry is
	 * returned and the GUID just generated by createPolicy is discarded.
	 */
	protected AuditNode getPolicy(FolderPolicy policy, String operatorIdentityId) {
		AuditNode result = null;
		AuditNode source = createPolicy(policy, operatorIdentityId);
		for (int i = 0; i < mPolicies.length(); i++) {
			try {				
				if (policyEquals(source, (AuditNode)mPolicies.get(i))) {
					result = (AuditNode)mPolicies.get(i);
					break;
				}
			} catch (JSONException ex) {
				L.e(TAG, ex);
			}
		}
		// Only when no existing entry matches is the new node appended and returned.
		if (result == null) {
			result = source;
			mPolicies.put(result);
		}
		return result;
	}

	/**
	 * Equal only when all seven listed fields match as strings; the first mismatch returns false.
	 */
	protected boolean policyEquals(AuditNode left, AuditNode right) {
		boolean result = false;
		String[] keys = { "FolderID", "Keys", "OperatorIdentityID", "OwnerID",
				"OwnerIdentityID", "RecoveryKeyID", "TargetKeyID" };
		for (String key : keys) {
			if (!left.optString(key).equals(right.optString(key)))
				return result;
		}
		result = true;
		return result;
	}

	/**
	 * Inserts or updates the entry for policyId; the listed fields are overwritten on every call.
	 */
	protected void addPolicy(FolderPolicy policy, String policyId,
			String policyComment, String operatorIdentityId) {
		AuditNode item = mPolicies.getByID(policyId);
		if (item == null) {
			item = new AuditNode(null, "PolicyID");
			item.put("PolicyID", policyId);
			mPolicies.put(item);
		}
		item.put("OperatorIdentityID", operatorIdentityId);
		if (policy != null) {
			item.put("FolderID", policy.folderID);
			item.put("OwnerID", policy.ownerID);
			item.put("RecoveryKeyID", policy.recoveryKeyID);
			item.put("TargetKeyID", policy.targetID);
			Identity org = policy.identity;
			if (org != null) {
				addIdentity(policy.identity);
				item.put("OwnerIdentityID", org.getIdentityId());
			}
			// A non-null comment, even an empty one, takes the Keys value from the comment instead
			// of the policy, and an empty comment yields an empty Keys.
			if (policyComment == null) {
				StringBuilder s = new StringBuilder();
				if (!CommonUtil.isEmpty(policy.recoveryKeyID))
					s.append(policy.recoveryKeyID);
				if (policy.identity != null) {
					if (policy.identity.getRecoveryKeyId() != null) {
						if (s.lastIndexOf(policy.identity.getRecoveryKeyId()) == -1) {
							s.append(policy.identity.getRecoveryKeyId());
						}
					}
				}
				item.put("Keys", s.toString());
			} else {
				item.put("Keys", getRecoveryKeysFromComment(policyComment));
			}
		}
	}

	/**
	 * Every failure along the way is logged and returns the keys collected so far, which is empty
	 * up to the loop.
	 */
	protected String getRecoveryKeysFromComment(String policyComment) {
		if (CommonUtil.isEmpty(policyComment))
			return "";
		StringBuilder result = new StringBuilder();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Together with the resolver below, entity references are not expanded and any external
		// entity reads as empty input.
		factory.setExpandEntityReferences(false);
		DocumentBuilder db;
		try {
			db = factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			L.e(TAG, ex);
			return result.toString();
		}
		// Never resolve external entities from the comment
		db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(policyComment));
		Document doc;
		try {
			doc = db.parse(inStream);
		} catch (Exception ex) {
			L.e(TAG, ex);
			return result.toString();
		}

		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		XPathExpression expr;
		NodeList nl;
		try {
			// Absolute path, so rk elements are found only under a root element named zipcipher.
			expr = xpath.compile("/zipcipher/rc/r/rk");
			nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			L.e(TAG, ex);
			return result.toString();
		}
		for (int i = 0; i < nl.getLength(); i++) {
			String s = nl.item(i).getTextContent();
			if (!CommonUtil.isEmpty(s)) {
				// Only values wrapped in braces are kept and are joined without a separator:
				// "{A}", "B" and "{C}" give "{A}{C}".
				if (s.startsWith("{") && s.endsWith("}")) {
					result.append(s);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Returns the first location whose Path matches; entries that cannot be read are logged and
	 * skipped, and if none matches a new location is appended and returned.
	 */
	protected AuditNode findLocationByPath(String path) {
		AuditNode location = null;
		for (int i = 0; i < mLocations.length(); i++) {
			try{
				location = (AuditNode) mLocations.get(i);
			}catch(Exception ex){
				L.e(TAG, ex);
				continue;
			}
			if (location.optString("Path").equals(path))
				return location;
		}

		location = new AuditNode(null, "LocationID");
		location.put("LocationID", CommonUtil.generateGUID());
		location.put("Path", path);
		location.put("VolumeID", "1");
		mLocations.put(location);
		return location;
	}

	/**
	 * Both Path and PolicyID must match, so one path under two policies produces two separate
	 * locations.
	 */
	protected AuditNode findLocationByPathAndPolicyID(String path,
			String policyId) {
		AuditNode location = null;
		for (int i = 0; i < mLocations.length(); i++) {
			try{
				location = (AuditNode) mLocations.get(i);
			}catch(Exception ex){
				L.e(TAG, ex);
				continue;
			}			
			if (location.optString("Path").equals(path)
					&& location.optString("PolicyID").equals(policyId))
				return location;
		}

		location = new AuditNode(null, "LocationID");
		location.put("LocationID", CommonUtil.generateGUID());
		location.put("Path", path);
		location.put("PolicyID", policyId);
		location.put("VolumeID", "1");
		mLocations.put(location);
		return location;
	}
	
	/**
	 * The node is only built, not added to mLocations; the caller must add it for it to appear in
	 * toString.
	 */
	public AuditNode createNewLocation(String path, String policyId){
		AuditNode node = new AuditNode(null, "LocationID");
		node.put("LocationID", CommonUtil.generateGUID());
		node.put("Path", path);
		node.put("PolicyID", policyId);
		node.put("VolumeID", "1");
		return node;
	}

	/**
	 * Only items already in mItems are stamped, so this must run after the last item is added; a
	 * failing item is reported and the rest are still stamped.
	 */
	public void endAction(boolean succeeded) {
		for (int i = 0; i < mItems.length(); i++) {
			try {
				((AuditNode) mItems.get(i)).put("OperationSucceeded", succeeded);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
}
