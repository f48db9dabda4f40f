/*
 * Converts a folder's policy between an in-memory object and two XML forms. One form is a stored
 * configuration document with an ncryptedbox root, written by toXml and read by
 * fromXML/fromDocument. The other is a zipcipher comment carrying target and recovery keys,
 * written by buildComment and read by fromComment and getTargetKeyID. The create overloads build a
 * fresh policy from the current, personal or given identity through IdentityService. The public
 * fields are the only shared state: every writer serialises them as they stand, and the Parcelable
 * pair must keep their order in step.
 */
package com.vallavio.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.vallavio.NccApplication;
import com.vallavio.dao.IdentityService;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FolderPolicy implements Parcelable {

    public static final String TAG = "FolderPolicy";
    public Identity identity;
    public String folderID;
    public String targetID;
    public String recoveryKeyID;
    public String ownerID;
    /**
     * Sensitivity level, 0 when absent. buildComment writes it only when positive, toXml whenever
     * non-zero.
     */
    public int sensivity;
    public String organizationFriendlyName;

    public static final int VERSION = 1;

    /**
     * Returns null for empty input or when the builder or the parse fails, logging the error;
     * otherwise the work is done by fromDocument.
     */
    public static FolderPolicy fromXML(String ncb) {
        if (CommonUtil.isEmpty(ncb)) {
            return null;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(ncb));
        Document d = null;
        try {
            d = db.parse(is);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
        return fromDocument(d);

    }

    /**
     * Tag lookups take no path into account, so any element with the matching name in the document
     * is used.
     */
    public static FolderPolicy fromDocument(Document d) {
        FolderPolicy fp = new FolderPolicy();
        fp.folderID = CommonUtil.getTextFromNode(d, "folderid");
        fp.targetID = CommonUtil.getTextFromNode(d, "targetkeyid");
        fp.recoveryKeyID = CommonUtil.getTextFromNode(d, "recoverykeyid");
        fp.ownerID = CommonUtil.getTextFromNode(d, "ownerid");
        NodeList nl = d.getElementsByTagName("identity");
        // Only the first identity element is read. If it is present but has no children, the
        // policy still gets a non-null Identity with no fields set. toXml always writes this
        // element, so a policy whose identity was null comes back with an empty Identity.
        if (nl.getLength() > 0) {
            Identity identity = new Identity();
            NodeList identityFields = nl.item(0).getChildNodes();
            for (int i = 0; i < identityFields.getLength(); i++) {
                Node node = identityFields.item(i);
                // Child names match without regard to case. Empty names are skipped, but
                // recoverykeyid and id are copied even when empty.
                if ("organization-friendly-name".equalsIgnoreCase(node
                        .getNodeName())
                        && !CommonUtil.isEmpty(node.getTextContent())) {
                    fp.organizationFriendlyName = node.getTextContent();
                }
                if ("friendly-name".equalsIgnoreCase(node.getNodeName())
                        && !CommonUtil.isEmpty(node.getTextContent())) {
                    identity.setFriendlyName(node.getTextContent());
                }
                if ("recoverykeyid"
                        .equalsIgnoreCase(node.getNodeName())) {
                    identity.setRecoveryKeyId(node.getTextContent());
                }
                if ("id"
                        .equalsIgnoreCase(node.getNodeName())) {
                    identity.setIdentityId(node.getTextContent());
                }
            }
            fp.identity = identity;
        }
        fp.sensivity = parseSensivity(d);
        return fp;
    }

    public FolderPolicy() {
    }

    /**
     * Parses the comment itself and walks every /zipcipher/rc/r entry. The return value is the
     * target key id and out collects the recovery keys. On empty or unparsable input it returns
     * null and leaves out untouched. When no entry is a target it returns "". out must be non-null
     * whenever any entry has an rb child.
     */
    public static String getTargetKeyID(String comment, List<NccKey> out) {
        if (CommonUtil.isEmpty(comment)) {
            return null;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(comment));
        Document d = null;
        try {
            d = db.parse(is);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
        NodeList nl = getNodesByPath(d, "/zipcipher/rc/r");
        String result = "";
        // result is overwritten on each target entry, so the last r without rb wins.
        for (int i = 0; i < nl.getLength(); i++) {
            Node rcNode = nl.item(i);
            NodeList rks = rcNode.getChildNodes();
            // entries carrying an "rb" blob are recovery keys; otherwise "rk" is the target key
            Node rkNode = findNode(rks, "rb");
            if (rkNode == null) {
                rkNode = findNode(rks, "rk");
                result = rkNode == null ? "" : rkNode.getTextContent();
            } else {
                Node rkIdNode = findNode(rks, "rk");
                NccKey rk = new NccKey();
                rk.ID = rkIdNode == null ? "" : rkIdNode.getTextContent();
                NodeList ccd = rkNode.getChildNodes();
                // Only CDATA children count, and the last one wins. This matches the single CDATA
                // section buildComment puts inside rb.
                for (int cd = 0; cd < ccd.getLength(); cd++) {
                    if (ccd.item(cd).getNodeType() == Node.CDATA_SECTION_NODE) {
                        rk.value = ccd.item(cd).getTextContent();
                    }
                }
                out.add(rk);
            }
        }
        return result;
    }

    /**
     * The comment is parsed here and once more inside getTargetKeyID. Returns null on empty or
     * unparsable input.
     */
    public static FolderPolicy fromComment(String comment) {
        if (CommonUtil.isEmpty(comment)) {
            return null;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(comment));
        Document d = null;
        FolderPolicy fp;
        try {
            d = db.parse(is);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
        fp = new FolderPolicy();
        List<NccKey> rks = new ArrayList<NccKey>(3);
        fp.targetID = FolderPolicy.getTargetKeyID(comment, rks);
        String identityRecoveryKeyID = null;
        // With recovery keys [A, B], the policy's recoveryKeyID becomes A and the identity's
        // recovery key becomes B. With only [A], both are A.
        if (rks.size() > 0) {
            fp.recoveryKeyID = rks.get(0).ID;
            identityRecoveryKeyID = rks.get(0).ID;
        }
        if (rks.size() > 1) {
            identityRecoveryKeyID = rks.get(1).ID;
        }
        NodeList nl = FolderPolicy.getNodesByPath(d, "/zipcipher/ar/o/id");
        if (nl.getLength() > 0) {
            fp.ownerID = nl.item(0).getTextContent();
        }
        nl = FolderPolicy.getNodesByPath(d, "/zipcipher/tags/t/v/int");
        if (nl.getLength() > 0) {
            // A non-numeric value is dropped silently and sensivity stays 0.
            try {
                fp.sensivity = Integer.parseInt(nl.item(0).getTextContent());
            } catch (Exception e) {
            }
        }
        String idenID = getTextByPath(d, "/zipcipher/ar/o/iid");
        // The owner block o is preferred. Author block a is used only when o has no iid, and if
        // neither has one, identity and organizationFriendlyName stay null.
        if (idenID != null) {
            Identity id = new Identity();
            id.setIdentityId(idenID);
            id.setFriendlyName(getTextByPath(d, "/zipcipher/ar/o/fn"));
            id.setRecoveryKeyId(identityRecoveryKeyID);
            fp.identity = id;
            fp.organizationFriendlyName = getTextByPath(d, "/zipcipher/ar/o/ofn");
        } else {
            String authorID = getTextByPath(d, "/zipcipher/ar/a/iid");
            if (authorID != null) {
                Identity id = new Identity();
                id.setIdentityId(authorID);
                id.setFriendlyName(getTextByPath(d, "/zipcipher/ar/a/fn"));
                id.setRecoveryKeyId(identityRecoveryKeyID);
                fp.identity = id;
                fp.organizationFriendlyName = getTextByPath(d, "/zipcipher/ar/a/ofn");
            }
        }
        return fp;
    }

    /**
     * Returns the owner's iid, or null when parsing fails or no such element exists.
     */
    public static String ownerIdentityIdFromComment(String comment) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(comment));
        Document d = null;
        try {
            d = db.parse(is);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
        return getTextByPath(d, "/zipcipher/ar/o/iid");
    }

    /**
     * Gives the text of the first node on the path, or null when the path matches nothing.
     */
    private static String getTextByPath(Document d, String path) {
        NodeList nl = FolderPolicy.getNodesByPath(d, path);
        if (nl.getLength() > 0) {
            return nl.item(0).getTextContent();
        } else {
            return null;
        }
    }

    /**
     * Returns the first node whose name equals nodeName exactly, or null when none does.
     */
    public static Node findNode(NodeList nl, String nodeName) {
        Node res = null;
        for (int i = 0; i < nl.getLength(); i++) {
            res = nl.item(i);
            if (nodeName.equals(res.getNodeName())) {
                return res;
            }
        }
        return null;
    }

    /**
     * A new factory and compiled expression are made on each call. Returns null only for an
     * invalid expression, and callers call getLength on the result without a check, so only fixed,
     * valid paths belong here.
     */
    public static NodeList getNodesByPath(Document d, String xPath) {
        XPathFactory factory = XPathFactory.newInstance();
        XPath x = factory.newXPath();
        XPathExpression exp;
        try {
            exp = x.compile(xPath);
            return (NodeList) exp.evaluate(d, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            L.e(TAG, e);
            return null;
        }

    }

    /**
     * Reads the first int element anywhere in the document. Text "2" gives 2. Empty or missing
     * text gives 0. Text like "x" or " 2" makes valueOf throw, is logged, and gives 0.
     */
    private static int parseSensivity(Document d) {
        int sensivity = 0;
        NodeList nl = d.getElementsByTagName("int");
        if (nl.getLength() > 0) {
            Element el = (Element) nl.item(0);
            String s = el.getTextContent();
            if (s != null && s.length() > 0) {
                try {
                    sensivity = Integer.valueOf(s);
                } catch (NumberFormatException nfe) {
                    L.e(TAG, nfe);
                }
            }
        }
        return sensivity;
    }

    /**
     * Elements are added in this order: head CDATA, rc, the optional tags, then ar. fromComment
     * reads by absolute paths, so this order does not affect parsing. Throws if the builder or
     * transformer cannot be made.
     */
    public String buildComment(Context context, NccKey targetKey, List<NccKey> recoveryKeys, String recoveryKeyId, String recoveryPublicKey) throws ParserConfigurationException,
            TransformerException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document xmldoc = db.newDocument();
        Element root = xmldoc.createElement("zipcipher");
        root.setAttribute("ver", String.valueOf(VERSION));
        xmldoc.appendChild(root);
        root.appendChild(getHead(xmldoc));
        Element rc = xmldoc.createElement("rc");
        // rcid is empty whenever there is no target key, whatever recoveryKeyId holds.
        rc.setAttribute("rcid", targetKey == null ? "" : recoveryKeyId);
        root.appendChild(rc);
        // Only ids starting with "{" get a target entry. This entry has rk and no rb, which is how
        // getTargetKeyID tells it apart from recovery entries.
        if (targetKey != null
                && targetKey.ID.startsWith("{")) {
            Element r = xmldoc.createElement("r");
            Element rk = xmldoc.createElement("rk");
            rk.setTextContent(targetKey.ID);
            r.appendChild(rk);
            rc.appendChild(r);
        }
        L.d(TAG, "backupKeys: " + recoveryKeys);
        if (recoveryKeys != null) {
            for (NccKey key : recoveryKeys) {
                if (key != null) {
                    // Each recovery key value is encrypted with recoveryPublicKey by the native
                    // library and stored as CDATA under rb, beside its id in rk. getTargetKeyID
                    // reads this back into an NccKey.
                    String recoveryValue = NccClientAndroid.encryptRSA(
                            key.value, recoveryPublicKey);
                    Element r = xmldoc.createElement("r");
                    Element rk = xmldoc.createElement("rk");
                    rk.setTextContent(key.ID);
                    Element rkValue = xmldoc.createElement("rb");
                    CDATASection valueData = xmldoc
                            .createCDATASection(recoveryValue);
                    rkValue.appendChild(valueData);
                    r.appendChild(rk);
                    r.appendChild(rkValue);
                    rc.appendChild(r);
                }
            }
        }
        if (sensivity > 0) {
            Element sensNode = getSensivityNode(xmldoc);
            root.appendChild(sensNode);
        }
        Identity authorIdentity = null;
        // For an existing folder with recovery keys, the author is the owner identity of the first
        // recovery key. Otherwise it is the policy's identity, fetched fresh by id, or the
        // personal identity when none is set.
        if (!CommonUtil.isEmpty(folderID) && recoveryKeys != null && !recoveryKeys.isEmpty()) {
            authorIdentity = this.getIdentityByID(context,
                    recoveryKeys.get(0).owneridentityid);
        } else {
            if (identity == null) {
                authorIdentity = IdentityService.from(context)
                        .getPersonalIdentity();
            } else {
                authorIdentity = this.getIdentityByID(context,
                        identity.getIdentityId());
            }
        }
        addNodeAR(context, xmldoc, root, authorIdentity);
        String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        String res = prettyPrint(xmldoc);
        if (res.startsWith(xmlv)) {
            res = res.substring(xmlv.length());
        }
        return res;
    }

    /**
     * Appends the ar block. fid gets a new GUID on each call, so two comments built from one
     * policy never share it, and it is separate from folderID.
     */
    private void addNodeAR(Context context, Document xmldoc, Element root, Identity authorIdentity) {
        long time = System.currentTimeMillis();
        // The milliseconds suffix is time % 1000 without padding, so 7 ms gives "7" and 70 ms
        // gives "70".
        String t = DateFormat.format("yyyyMMddhhmmss.", time).toString()
                + (time % 1000);

        Element ar = xmldoc.createElement("ar");
        Element fid = xmldoc.createElement("fid");
        fid.setTextContent(CommonUtil.generateGUID());
        ar.appendChild(fid);
        Element fv = xmldoc.createElement("fv");
        fv.setTextContent(t);
        ar.appendChild(fv);
        // The owner block o is written only when identity is set. Its ofn is omitted for null, but
        // an empty name is still written.
        if (identity != null) {
            Element o = xmldoc.createElement("o");
            Element oid = xmldoc.createElement("id");
            oid.setTextContent(ownerID);
            o.appendChild(oid);
            Element oiid = xmldoc.createElement("iid");
            oiid.setTextContent(identity.getIdentityId());
            Element o_fn = xmldoc.createElement("fn");
            o_fn.setTextContent(identity.getFriendlyName());
            o.appendChild(oiid);
            o.appendChild(o_fn);
            if (organizationFriendlyName != null) {
                Element ofn = xmldoc.createElement("ofn");
                ofn.setTextContent(organizationFriendlyName);
                o.appendChild(ofn);
            }
            ar.appendChild(o);
        }
        // The author's id is the account name. The ofn comes from looking up the organization
        // identity, and it is left out when that lookup returns null.
        if (null != authorIdentity) {
            Element a = xmldoc.createElement("a");
            Element aid = xmldoc.createElement("id");
            aid.setTextContent(authorIdentity.getAccountName());
            Element aiid = xmldoc.createElement("iid");
            aiid.setTextContent(authorIdentity.getIdentityId());
            Element a_fn = xmldoc.createElement("fn");
            a_fn.setTextContent(authorIdentity.getFriendlyName());
            a.appendChild(aid);
            a.appendChild(aiid);
            a.appendChild(a_fn);
            if (!CommonUtil.isEmpty(authorIdentity.getOrganizationIdentityId())) {
                Identity oi = getIdentityByID(context,
                        authorIdentity.getOrganizationIdentityId());
                if (oi != null) {
                    Element aofn = xmldoc.createElement("ofn");
                    aofn.setTextContent(oi.getFriendlyName());
                    a.appendChild(aofn);
                }
            }
            ar.appendChild(a);
        }
        root.appendChild(ar);
    }

    private Identity getIdentityByID(Context context, String id) {
        return IdentityService.from(context).getIdentityByID(id);
    }

    /**
     * Builds tags/t with n naming the tag and v/int holding the value. This is the shape
     * fromComment reads at /zipcipher/tags/t/v/int.
     */
    private Element getSensivityNode(Document doc) {
        Element tags = doc.createElement("tags");
        Element t = doc.createElement("t");
        Element n = doc.createElement("n");
        n.setTextContent("sensitivity");
        Element v = doc.createElement("v");
        Element typeInt = doc.createElement("int");
        typeInt.setTextContent(String.valueOf(sensivity));
        tags.appendChild(t);
        t.appendChild(n);
        t.appendChild(v);
        v.appendChild(typeInt);
        return tags;
    }

    /**
     * Uses the current stored identity and a new folder id.
     */
    public static FolderPolicy create(Context context, NccKey targetKey) {
        return create(context, targetKey, null);
    }

    /**
     * folderID is always a new GUID. targetID keeps the "" set by create(Context, Identity) unless
     * the key id starts with "{".
     */
    public static FolderPolicy create(Context context, NccKey targetKey, Identity id) {
        FolderPolicy fp = null;
        if (id == null) {
            fp = FolderPolicy.create(context);
        } else {
            fp = FolderPolicy.create(context, id);
        }
        fp.folderID = CommonUtil.generateGUID();
        if (targetKey != null && targetKey.ID != null
                && targetKey.ID.startsWith("{")) {
            fp.targetID = targetKey.ID;
        }
        return fp;
    }

    /**
     * A null id is replaced with the personal identity, and that result must be non-null because
     * its account name is read next. The recovery key comes from the organization identity when
     * that lookup succeeds, otherwise from the identity itself.
     */
    public static FolderPolicy create(Context context, Identity id) {
        FolderPolicy fp = new FolderPolicy();
        fp.targetID = "";
        IdentityService service = IdentityService.from(context);
        if (null == id) {
            id = service.getPersonalIdentity();
        }
        fp.identity = id;
        fp.ownerID = id.getAccountName();
        Identity oi = service.getIdentityByID(id.getOrganizationIdentityId());
        if (oi == null) {
            fp.organizationFriendlyName = "";
            fp.recoveryKeyID = id.getRecoveryKeyId();
        } else {
            fp.organizationFriendlyName = oi.getFriendlyName();
            fp.recoveryKeyID = oi.getRecoveryKeyId();
        }
        return fp;
    }

    /**
     * If the stored id resolves to no identity, the null passes on and create(Context, Identity)
     * falls back to the personal identity.
     */
    public static FolderPolicy create(Context context) {
        LocalStorage storage = LocalStorage.getInstance();
        String currentIdentityID = storage.getCurrentIdentityID();
        IdentityService service = IdentityService.from(context);
        Identity currentI = service.getIdentityByID(currentIdentityID);
        return create(context, currentI);
    }

    /**
     * Builds the banner CDATA that buildComment places first under the root, with the app version
     * included.
     */
    private CDATASection getHead(Document doc) {
        String head = "\nCreated by vallaVio Version "
                + NccApplication.VERSION;

        head += "(Android)\nCopyright (C) vallaVio. All rights reserved.\n";

        return doc.createCDATASection(head);
    }

    /**
     * Serialises as UTF-8 with indentation. The Apache indent-amount property sets a two-space
     * step on transformers that honour it. This call changes the document's standalone flag as a
     * side effect.
     */
    public static String prettyPrint(Document xml) throws TransformerException {
        // Otherwise the JDK's transformer writes standalone="no" and a line break after the
        // declaration, and the callers' strip of the plain declaration misses it.
        xml.setXmlStandalone(true);
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        Writer out = new StringWriter();
        tf.transform(new DOMSource(xml), new StreamResult(out));
        return out.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the private Parcel constructor field for field. Identity is preceded
     * by a 1/0 presence flag, and its own writeToParcel/Identity(Parcel) pair must also stay in
     * step.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(folderID);
        out.writeString(targetID);
        out.writeString(recoveryKeyID);
        out.writeString(ownerID);
        out.writeInt(identity == null ? 0 : 1);
        if (identity != null) {
            identity.writeToParcel(out);
        }
        out.writeInt(sensivity);
        out.writeString(organizationFriendlyName);
    }

    public static final Parcelable.Creator<FolderPolicy> CREATOR = new Parcelable.Creator<FolderPolicy>() {
        public FolderPolicy createFromParcel(Parcel in) {
            return new FolderPolicy(in);
        }

        public FolderPolicy[] newArray(int size) {
            return new FolderPolicy[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Identity is created only when the flag is
     * 1, so it stays null otherwise.
     */
    private FolderPolicy(Parcel in) {
        folderID = in.readString();
        targetID = in.readString();
        recoveryKeyID = in.readString();
        ownerID = in.readString();
        if (in.readInt() == 1) {
            identity = new Identity(in);
        }
        sensivity = in.readInt();
        organizationFriendlyName = in.readString();
    }

    /**
     * Returns null if the builder or the transform fails. The target id, folderid and membership
     * "open" elements are written only for a target id starting with "{". Otherwise targetkeyid is
     * left empty and no folderid element appears.
     */
    public String toXml() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        DocumentBuilder db;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            L.e(TAG, e);
            return null;
        }
        Document xmldoc = db.newDocument();
        Element rootElement = xmldoc.createElement("ncryptedbox");
        xmldoc.appendChild(rootElement);
        Element configuration = xmldoc.createElement("configuration");
        rootElement.appendChild(configuration);
        Element folder = xmldoc.createElement("folder");
        configuration.appendChild(folder);
        Element ownerid = xmldoc.createElement("ownerid");
        ownerid.setTextContent(ownerID);
        folder.appendChild(ownerid);
        Element recoverykeyid = xmldoc.createElement("recoverykeyid");
        recoverykeyid.setTextContent(recoveryKeyID);
        folder.appendChild(recoverykeyid);
        Element targetkeyid = xmldoc.createElement("targetkeyid");
        folder.appendChild(targetkeyid);
        if (!CommonUtil.isEmpty(targetID) && targetID.startsWith("{")) {
            targetkeyid.setTextContent(targetID);
            Element folderIdElem = xmldoc.createElement("folderid");
            folderIdElem.setTextContent(folderID);
            folder.appendChild(folderIdElem);
            Element membershipEl = xmldoc.createElement("membership");
            membershipEl.setTextContent("open");
            folder.appendChild(membershipEl);
        } else {
            targetkeyid.setTextContent("");
        }
        addIdentitytoXML(xmldoc, folder);
        addSensitivityToXML(xmldoc, folder);
        return getXMLString(xmldoc);
    }


    /**
     * The identity element is always appended, and its children only when identity is set. The
     * child names match those fromDocument reads. organization-friendly-name is written even when
     * empty, and fromDocument then skips it.
     */
    public void addIdentitytoXML(Document xmldoc, Element folder) {
        Element identity = xmldoc.createElement("identity");
        folder.appendChild(identity);
        if (this.identity != null) {
            Element name = xmldoc.createElement("friendly-name");
            name.setTextContent(this.identity.getFriendlyName());
            identity.appendChild(name);
            Element organization = xmldoc
                    .createElement("organization-friendly-name");
            organization.setTextContent(this.organizationFriendlyName);
            identity.appendChild(organization);
            Element idenRecoveryKeyID = xmldoc
                    .createElement("recoverykeyid");
            idenRecoveryKeyID.setTextContent(this.identity.getRecoveryKeyId());
            identity.appendChild(idenRecoveryKeyID);
            Element idElement = xmldoc.createElement("id");
            idElement.setTextContent(this.identity.getIdentityId());
            identity.appendChild(idElement);
        }
    }

    /**
     * Writes any non-zero value, negatives included. The int element is the only one in this
     * document, so parseSensivity's first-match lookup reads it back.
     */
    public void addSensitivityToXML(Document xmldoc, Element dec) {
        if (this.sensivity != 0) {
            Element tags = xmldoc.createElement("tags");
            dec.appendChild(tags);
            Element t = xmldoc.createElement("t");
            tags.appendChild(t);
            Element n = xmldoc.createElement("n");
            n.setTextContent("sensitivity");
            t.appendChild(n);
            Element v = xmldoc.createElement("v");
            t.appendChild(v);

            Element intElement = xmldoc.createElement("int");
            intElement.setTextContent(String.valueOf(sensivity));
            v.appendChild(intElement);
        }
    }

    /**
     * Strips the XML declaration only when it matches the plain form exactly. Returns null when
     * the transform fails.
     */
    public String getXMLString(Document xmldoc) {
        String xmlv = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        String s = null;
        try {
            s = prettyPrint(xmldoc);
        } catch (TransformerException e) {
            L.e(TAG, e);
            return null;
        }
        if (s.startsWith(xmlv)) {
            s = s.substring(xmlv.length());
        }

        return s;
    }
}
