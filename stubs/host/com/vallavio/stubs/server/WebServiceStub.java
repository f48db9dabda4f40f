/*
 * Stands in for the app's own web service (WSConfig.BASE): the JSON API under api/, the two
 * cloudwebportal GETs and the pages the app shows in WebViews. It runs on a loopback port and
 * keeps accounts, tokens, devices, keys, identities, organisation policies, PIN hashes, shares and
 * uploads in memory. Key data is opaque here: it goes back exactly as it came, and the native
 * library's stand-in reads it. Single sign-on is a plain stand-in: any address of a domain set up
 * with addOrganization is accepted.
 */
package com.vallavio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vallavio.config.ErrorCode;
import com.vallavio.nativelib.ShadowNccClientAndroid;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.Hash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStub {
    private static final String PORTAL = "/cloudwebportal/api/v1/providers/dropbox/uids/";
    private static final int ERR_LOGIN = 10, ERR_FORBIDDEN = 13, ERR_INVALID = 24;

    private static class Org {
        int id;
        String domain, identityId, keyId;
        long offlineTimeout;
        JSONObject policy = new JSONObject();
    }

    private static class Member {
        String identityId, keyId, reason;
        int reasonCode;
        boolean sso;
    }

    private static class Account {
        String email, password, name, personalId, pin = "";
        JSONObject backupKey;
        Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
        Set<String> dropboxUids = new HashSet<String>();
    }

    private final int mPort;
    private HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private int mPolicyVersion;
    private final String mServerKeyId = CommonUtil.generateGUID(), mServerKeyValue = random(32);
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mTokens = new HashMap<String, Account>();
    private final Map<String, String> mDevices = new HashMap<String, String>();
    private final Map<Integer, Org> mOrgs = new HashMap<Integer, Org>();
    /** key id -> {value, organisation id} of the organisation and member recovery keys */
    private final Map<String, String[]> mKeys = new HashMap<String, String[]>();
    /** company or member identity id -> organisation id */
    private final Map<String, Integer> mIdentityOrg = new HashMap<String, Integer>();
    /** key id -> ShareFolderKey message plus "owner" */
    private final Map<String, JSONObject> mFolderKeys = new HashMap<String, JSONObject>();
    private final Map<String, String> mSsoTokens = new HashMap<String, String>();
    private final Map<String, String> mNccKeys = new HashMap<String, String>();
    private final List<JSONObject> mKeyRequests = new ArrayList<JSONObject>();
    private final List<JSONObject> mShares = new ArrayList<JSONObject>();
    private final Map<String, String[]> mGrantCodes = new HashMap<String, String[]>();
    private final Map<String, File> mViews = new HashMap<String, File>();
    private final Map<String, JSONObject> mUploadTokens = new HashMap<String, JSONObject>();
    private final List<Map<String, byte[]>> mUploads = new ArrayList<Map<String, byte[]>>();

    public WebServiceStub(int port) {
        mPort = port;
    }

    /** Returns the base URL, http://127.0.0.1:<port>/, to store with LocalStorage.setUrl. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new WebServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 0).start());
    }

    public synchronized void addOrganization(String domain, int orgId) {
        Org org = new Org();
        org.id = orgId;
        org.domain = domain.toLowerCase();
        org.identityId = CommonUtil.generateGUID();
        org.keyId = CommonUtil.generateGUID();
        mKeys.put(org.keyId, new String[]{random(32), String.valueOf(orgId)});
        mIdentityOrg.put(org.identityId, orgId);
        mOrgs.put(orgId, org);
        setPolicy(orgId, null, null, null);
    }

    /**
     * Sets one policy of an organisation; type is the group key (Policy.TYPES name). A null name
     * with a type sends that group with no policy set in it: [{}].
     */
    public synchronized void setPolicy(int orgId, String type, String name, String value) {
        JSONObject policy = mOrgs.get(orgId).policy;
        try {
            if (type != null) {
                JSONArray group = policy.optJSONArray(type);
                if (group == null) {
                    policy.put(type, group = new JSONArray().put(new JSONObject()));
                }
                if (name != null) {
                    group.getJSONObject(0).put(name, new JSONObject().put("value", value).put("can-override", false));
                }
            }
            policy.put("organization-identity-id", mOrgs.get(orgId).identityId);
            policy.put("version", String.valueOf(++mPolicyVersion));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setOfflineTimeout(int orgId, long seconds) {
        mOrgs.get(orgId).offlineTimeout = seconds;
    }

    /** Gives an existing account an identity in the organisation (what SSO sign-up does). */
    public synchronized void joinOrganization(String email, int orgId) {
        join(mAccounts.get(email), orgId, false);
    }

    /** reasonCode 105 is an offline time-out, lifted again by re-authentication. */
    public synchronized void disableIdentity(String email, int orgId, String reason, int reasonCode) {
        Member member = mAccounts.get(email).members.get(orgId);
        member.reason = reason;
        member.reasonCode = reasonCode;
    }

    /** Every upload received: audit records and logs, as their parts (text fields and "file"). */
    public synchronized List<Map<String, byte[]>> getUploads() {
        return new ArrayList<Map<String, byte[]>>(mUploads);
    }

    /** Every trusted share received: its message, plus "owner" and the "sent" recipients with their links. */
    public synchronized List<JSONObject> getShares() {
        return new ArrayList<JSONObject>(mShares);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            byte[] body = readAll(ex.getRequestBody());
            JSONObject res = null;
            if (path.equals("/api/2.0/device/log-upload/")) {
                Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                boolean known = parts.containsKey("upload-token")
                        && mUploadTokens.remove(new String(parts.get("upload-token"), StandardCharsets.UTF_8)) != null;
                if (known) {
                    mUploads.add(parts);
                }
                res = known ? ok(null) : error(ERR_FORBIDDEN, "unknown upload token");
            } else if (path.startsWith("/api/")) {
                res = api(path.substring(5), new JSONObject(new String(body, StandardCharsets.UTF_8)), base);
            } else if (path.startsWith(PORTAL)) {
                portal(ex, path.substring(PORTAL.length()), base);
                return;
            } else if (path.startsWith("/cloudwebportal/files/")) {
                File file = mViews.get(path.split("/")[3]);
                if (file != null && file.isFile()) {
                    send(ex, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
                    return;
                }
            } else if (path.startsWith("/identities/reset_pin/")) {
                resetPin(ex, path.split("/")[3], new String(body, StandardCharsets.UTF_8), base);
                return;
            } else if (path.equals("/account/")) {
                send(ex, 200, "text/html", page("Account", "<p>Your account settings are saved.</p>"));
                return;
            }
            if (res == null) {
                send(ex, 404, "text/plain", "not found");
            } else {
                send(ex, 200, "application/json", res.toString());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject api(String op, JSONObject req, String base) throws Exception {
        JSONObject msg = req.has("message") ? req.getJSONObject("message") : new JSONObject();
        switch (op) {
            case "2.0/key/generate/":
                return ok(new JSONObject().put("key-data", random(32)));
            case "2.0/user/register/":
                return register(msg);
            case "2.0/device/associate/":
                return associate(msg);
            case "2.0/user/authenticate/":
                return authenticate(msg);
            case "2.0/sso/request-token/":
                return ssoRequestToken(msg.optString("email-address"));
            case "2.0/sso/validate-token/":
                return ssoValidateToken(msg);
            case "2.0/user/add-organization-identity/":
                return addOrganizationIdentity(msg);
        }
        String token = req.optJSONObject("auth-info") == null ? null : req.getJSONObject("auth-info").optString("authtoken");
        Account acc = mTokens.get(token);
        if (acc == null) {
            return error(ERR_LOGIN, "invalid auth token");
        }
        switch (op) {
            case "2.0/device/validate-token/":
                return validateToken(acc, token);
            case "2.0/policy/get/":
                return ok(new JSONObject().put("policies", policies(acc, false)));
            case "1.0/process/":
                return process(acc, req.optString("message-type"), msg);
            case "2.0/key/request/":
                String keyId = msg.optString("key-id");
                mKeyRequests.add(new JSONObject(msg.toString()).put("requester", acc.email));
                return ok(null).put("status", mFolderKeys.containsKey(keyId) || mKeys.containsKey(keyId));
            case "2.0/identity/get-centralized-pin/":
                if (!acc.personalId.equals(msg.optString("identity-id"))) {
                    return error(ERR_FORBIDDEN, "not your identity");
                }
                return ok(new JSONObject().put("identity-pin", acc.pin));
            case "2.0/user/set-identity-pin/":
                acc.pin = msg.optString("pin");
                return ok(null);
            case "2.0/device/log-upload-key/":
                String uploadToken = random(16);
                mUploadTokens.put(uploadToken, msg);
                return ok(new JSONObject().put("upload-token", uploadToken));
            case "2.0/audit/upload/":
                Map<String, byte[]> audit = new HashMap<String, byte[]>();
                audit.put("action-id", msg.optString("action-id").getBytes(StandardCharsets.UTF_8));
                audit.put("file", Base64.getDecoder().decode(msg.optString("content")));
                mUploads.add(audit);
                return ok(null);
            case "2.0/trusted-share/":
                return trustedShare(acc, msg, base);
        }
        return null;
    }

    private JSONObject register(JSONObject msg) throws JSONException {
        String email = msg.optString("email");
        if (!email.contains("@") || msg.optString("password").isEmpty() || !msg.has("backup-key")) {
            return error(ERR_INVALID, "missing or invalid information");
        }
        if (mAccounts.containsKey(email)) {
            return error(ErrorCode.EMAIL_EXISTS, "email already registered");
        }
        Account acc = new Account();
        acc.email = email;
        acc.password = msg.getString("password");
        acc.name = msg.optString("name", email);
        acc.personalId = CommonUtil.generateGUID();
        acc.backupKey = msg.getJSONObject("backup-key");
        mAccounts.put(email, acc);
        return ok(new JSONObject().put("authtoken", newToken(acc)).put("email", email)
                .put("computername", msg.optString("computername")));
    }

    private JSONObject associate(JSONObject msg) throws JSONException {
        Account acc = login(msg.optString("email"), msg.optString("password"));
        if (acc == null) {
            return error(ERR_LOGIN, "email or password is incorrect");
        }
        JSONArray keys = new JSONArray().put(acc.backupKey);
        for (JSONObject share : mFolderKeys.values()) {
            if (share.getString("owner").equals(acc.email)) {
                keys.put(new JSONObject().put("key-id", share.getString("key-id")).put("key-label", share.optString("key-label"))
                        .put("owner-id", acc.email).put("identity-id", share.optString("identity-id"))
                        .put("key-type", 0).put("key-data", share.getString("key-data")));
            }
        }
        return ok(new JSONObject().put("authtoken", newToken(acc)).put("username", acc.email).put("keys", keys)
                .put("policies", policies(acc, false)));
    }

    /** Re-authentication: also lifts the time-outs of the identities not signed in through SSO. */
    private JSONObject authenticate(JSONObject msg) throws JSONException {
        Account acc = login(msg.optString("username"), msg.optString("password"));
        if (acc == null) {
            return error(ERR_LOGIN, "email or password is incorrect");
        }
        enableTimedOut(acc, false);
        return ok(new JSONObject().put("validated", true).put("is_active", true));
    }

    private JSONObject validateToken(Account acc, String token) throws JSONException {
        JSONArray identities = new JSONArray(), disabled = new JSONArray();
        identities.put(new JSONObject().put("id", acc.personalId).put("friendly-name", acc.name)
                .put("account-name", acc.email).put("name", acc.email).put("identity-pin", acc.pin)
                .put("recovery-key-id", acc.backupKey.optString("key-id"))
                .put("recovery-key-label", acc.backupKey.optString("key-label")));
        for (Map.Entry<Integer, Member> entry : acc.members.entrySet()) {
            Org org = mOrgs.get(entry.getKey());
            Member member = entry.getValue();
            identities.put(new JSONObject().put("id", org.identityId).put("friendly-name", org.domain)
                    .put("name", org.domain).put("recovery-key-id", org.keyId).put("recovery-key-label", org.domain)
                    .put("recovery-key-data", keyXml(org.keyId)));
            if (member.reason == null) {
                identities.put(new JSONObject().put("id", member.identityId).put("friendly-name", acc.email + " (" + org.domain + ")")
                        .put("account-name", acc.email).put("name", acc.email).put("organization-identity-id", org.identityId)
                        .put("recovery-key-id", member.keyId).put("recovery-key-label", org.domain)
                        .put("recovery-key-data", keyXml(member.keyId)).put("offline-timeout-seconds", org.offlineTimeout));
            } else {
                disabled.put(new JSONObject().put("identity-id", member.identityId).put("friendly-name", acc.email + " (" + org.domain + ")")
                        .put("account-name", acc.email).put("organization-identity-id", org.identityId).put("reason", member.reason)
                        .put("identity-email", acc.email).put("reason-code", member.reasonCode).put("sso-authorization", member.sso)
                        .put("offline-timeout-seconds", org.offlineTimeout));
            }
        }
        String serverKey = "<key><kid>" + mServerKeyId + "</kid><kv><![CDATA[" + mServerKeyValue + "]]></kv></key>";
        return ok(new JSONObject().put("server-key", new JSONObject().put("key-value", serverKey))
                .put("device-id", mDevices.get(token)).put("identities", identities).put("disabled-identities", disabled)
                .put("policies", policies(acc, true)));
    }

    private JSONObject process(Account acc, String type, JSONObject msg) throws JSONException {
        String keyId = msg.optString("key-id");
        JSONObject share = mFolderKeys.get(keyId);
        switch (type) {
            case "GetKey":
                return getKey(acc, keyId, share);
            case "ShareFolderKey":
                if (!ownsIdentity(acc, msg.optString("identity-id"))) {
                    return error(ERR_FORBIDDEN, "not your identity");
                }
                mFolderKeys.put(keyId, new JSONObject(msg.toString()).put("owner", acc.email));
                return ok(new JSONObject().put("key-id", keyId));
            case "RemoveFolderKey":
                if (share == null || !share.getString("owner").equals(acc.email)) {
                    return error(ERR_FORBIDDEN, "not your key");
                }
                mFolderKeys.remove(keyId);
                return ok(null);
        }
        return error(ERR_INVALID, "unknown message-type " + type);
    }

    /**
     * A shared folder key goes to its owner, or to any enabled member of the organisation it was
     * shared under; an organisation's recovery keys go to its enabled members. A secure-view
     * policy keeps the key on the server (sub-code 104).
     */
    private JSONObject getKey(Account acc, String keyId, JSONObject share) throws JSONException {
        Integer orgId = share != null ? mIdentityOrg.get(share.optString("identity-id"))
                : mKeys.containsKey(keyId) ? Integer.valueOf(mKeys.get(keyId)[1]) : null;
        Member member = orgId == null ? null : acc.members.get(orgId);
        if (share == null && orgId == null) {
            return error(ERR_FORBIDDEN, "unknown key");
        } else if (orgId == null ? !share.getString("owner").equals(acc.email) : member == null || member.reason != null) {
            return error(ERR_FORBIDDEN, "no identity may use this key").put("error-details",
                    new JSONObject().put("code", 0).put("description", member == null ? "not allowed" : member.reason));
        } else if (orgId != null && "true".equals(policyValue(mOrgs.get(orgId), "enforce-secure-view-mobile"))) {
            return error(ERR_FORBIDDEN, "secure view only").put("error-details",
                    new JSONObject().put("code", 104).put("description", "This file can only be opened in secure view."));
        }
        String operator = member == null ? acc.personalId : member.identityId;
        if (share == null) {
            Org org = mOrgs.get(orgId);
            return ok(new JSONObject().put("key-id", keyId).put("key-label", org.domain).put("owner-id", org.domain)
                    .put("identity-id", org.identityId).put("key-type", 1).put("key-data", keyXml(keyId))
                    .put("operator-identity-id", operator));
        }
        JSONObject res = new JSONObject().put("key-id", keyId).put("key-label", share.optString("key-label"))
                .put("owner-id", share.getString("owner"))
                .put("owner-backup-key", mAccounts.get(share.getString("owner")).backupKey.optString("owner-backup-key"))
                .put("identity-id", share.optString("identity-id")).put("key-type", 0)
                .put("key-data", share.getString("key-data")).put("operator-identity-id", operator);
        if (orgId != null) {
            res.put("recovery-keys", new JSONArray().put(new JSONObject().put("key-value", keyXml(mOrgs.get(orgId).keyId))));
        }
        return ok(res);
    }

    private JSONObject trustedShare(Account acc, JSONObject msg, String base) throws JSONException {
        if (!ownsIdentity(acc, msg.optString("identity")) || !dropboxFile(msg.optString("path")).isFile()) {
            return error(ERR_FORBIDDEN, "this file may not be shared");
        }
        JSONArray recipients = new JSONArray();
        JSONArray to = msg.optJSONArray("recipients");
        for (int i = 0; to != null && i < to.length(); i++) {
            recipients.put(new JSONObject().put("recipient", to.getString(i)).put("share_url", base + "share/" + link() + "/"));
        }
        mShares.add(new JSONObject(msg.toString()).put("owner", acc.email).put("sent", recipients));
        JSONObject templates = new JSONObject()
                .put("sms", "{{ sender_name }} shared {{ filename }} with you: {{ share_url }} {{ message }}")
                .put("sms_pin", "PIN for {{ filename }} from {{ sender_name }}: {{ pin }}")
                .put("email", "{{ sender_name }} shared {{ filename }} with you.\n{{ message }}\nOpen it here: {{ share_url }}")
                .put("email_pin", "{{ sender_name }} shared {{ filename }} with you.\n{{ message }}\nThe PIN is {{ pin }}");
        return ok(new JSONObject().put("recipients", recipients).put("templates", templates));
    }

    private JSONObject ssoRequestToken(String email) throws JSONException {
        if (!email.contains("@")) {
            return error(41, "SSO info not found");
        }
        if (orgOfEmail(email) == null) {
            return error(38, "SSO is not supported for this organization");
        }
        String token = random(16);
        mSsoTokens.put(email, token);
        String html = page("Sign in", "<form onsubmit=\"window.vallaVioSSOLogin.submit(0); return false;\">"
                + "<p>" + email + "</p><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form>");
        return ok(new JSONObject().put("email-address", email).put("sso-token", token)
                .put("html", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8))));
    }

    /** Also lifts the time-outs of the identities signed in through SSO. */
    private JSONObject ssoValidateToken(JSONObject msg) throws JSONException {
        String email = msg.optString("email-address");
        Org org = orgOfEmail(email);
        if (org == null || !msg.optString("sso-token").equals(mSsoTokens.get(email))) {
            return error(42, "authorization failed");
        }
        if (!mNccKeys.containsKey(email)) {
            mNccKeys.put(email, random(32));
        }
        Account acc = mAccounts.get(email);
        if (acc != null) {
            enableTimedOut(acc, true);
        }
        String uid = email.substring(0, email.indexOf('@'));
        return ok(new JSONObject().put("email-address", email).put("ncckey", mNccKeys.get(email)).put("uid", uid)
                .put("firstname", uid).put("lastname", "").put("registered", acc != null).put("organization-id", org.id)
                .put("sso-token", mSsoTokens.get(email)).put("email", email));
    }

    private JSONObject addOrganizationIdentity(JSONObject msg) throws JSONException {
        String email = msg.optString("email");
        Org org = orgOfEmail(email);
        if (org == null || org.id != msg.optInt("organization-id") || !msg.optString("sso-token").equals(mSsoTokens.get(email))) {
            return error(42, "authorization failed");
        }
        if (!mAccounts.containsKey(email)) {
            return error(ERR_INVALID, "no such account");
        }
        return ok(new JSONObject().put("identity-id", join(mAccounts.get(email), org.id, true).identityId));
    }

    /**
     * uids/<uid>/?autologin=true asks the user once per Dropbox uid to let the portal read the
     * files; the page's form grants it. uids/<uid>/items<path> answers a URL this server serves
     * the file's document at (under the document's own name), 403 when the portal may not read it
     * for this account.
     */
    private void portal(HttpExchange ex, String rest, String base) throws Exception {
        String uid = rest.substring(0, rest.indexOf('/'));
        String sub = rest.substring(uid.length() + 1);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account acc = auth == null ? null : mTokens.get(auth.substring(auth.indexOf(' ') + 1));
        JSONObject res = new JSONObject();
        if (sub.startsWith("grant/")) {
            String[] grant = mGrantCodes.remove(sub.split("/")[1]);
            if (grant != null) {
                mAccounts.get(grant[0]).dropboxUids.add(grant[1]);
            }
            String result = "{\"error-code\":" + (grant == null ? ERR_FORBIDDEN : ErrorCode.NONE) + "}";
            send(ex, 200, "text/html", page("Dropbox", "<script>window.vallaVioSSOLogin.result('" + result + "');</script>"));
            return;
        } else if (acc == null) {
            send(ex, 403, "application/json", "{}");
            return;
        } else if (sub.isEmpty() && !acc.dropboxUids.contains(uid)) {
            String code = link();
            mGrantCodes.put(code, new String[]{acc.email, uid});
            String html = page("Dropbox", "<form method=\"post\" action=\"" + base + PORTAL.substring(1) + uid + "/grant/" + code
                    + "/\"><p>Allow the web portal to open your Dropbox files?</p><input type=\"submit\" value=\"Allow\"/>"
                    + "<input type=\"button\" value=\"Cancel\" onclick=\"window.vallaVioSSOLogin.result('{&quot;error-code&quot;:1}')\"/></form>");
            res.put("autologin_html", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
        } else if (sub.startsWith("items")) {
            File file = dropboxFile(sub.substring(5));
            if (!file.isFile()) {
                send(ex, 404, "application/json", "{}");
                return;
            } else if (!acc.dropboxUids.contains(uid) || !mayView(acc, file)) {
                send(ex, 403, "application/json", "{}");
                return;
            }
            String view = link();
            File document = document(file);
            mViews.put(view, document);
            res.put("item_url", base + "cloudwebportal/files/" + view + "/"
                    + URLEncoder.encode(document.getName(), "UTF-8").replace("+", "%20"));
        }
        send(ex, 200, "application/json", res.toString());
    }

    /** What the portal shows of a file: the document inside, opened with an organisation key its comment names. */
    private File document(File file) throws IOException {
        Matcher m = Pattern.compile("<rk>(\\{[0-9A-Fa-f\\-]+\\})</rk>").matcher(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        while (m.find()) {
            String[] key = mKeys.get(m.group(1));
            String plain = key == null ? null : ShadowNccClientAndroid.decryptFileWithKey(file.getPath(),
                    Files.createTempDirectory("portal").toString(), key[0]);
            if (plain != null) {
                return new File(plain);
            }
        }
        return file;
    }

    /** A file whose zip comment names an organisation's keys is for that organisation's enabled members. */
    private boolean mayView(Account acc, File file) throws IOException {
        Matcher m = Pattern.compile("<rk>(\\{[0-9A-Fa-f\\-]+\\})</rk>").matcher(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        boolean orgFile = false;
        while (m.find()) {
            String[] key = mKeys.get(m.group(1));
            if (key != null) {
                Member member = acc.members.get(Integer.valueOf(key[1]));
                if (member != null && member.reason == null) {
                    return true;
                }
                orgFile = true;
            }
        }
        return !orgFile;
    }

    private void resetPin(HttpExchange ex, String identityId, String form, String base) throws IOException {
        Account acc = null;
        for (Account candidate : mAccounts.values()) {
            acc = candidate.personalId.equals(identityId) ? candidate : acc;
        }
        String error = "";
        if (acc != null && ex.getRequestMethod().equals("POST")) {
            Map<String, String> fields = new HashMap<String, String>();
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String pin = fields.get("pin");
            if (acc.password.equals(fields.get("password")) && pin != null && pin.matches("\\d{4}")) {
                acc.pin = Hash.sha256(pin);
                ex.getResponseHeaders().set("Location", base + "account/");
                send(ex, 302, "text/html", new byte[0]);
                return;
            }
            error = "<p>Wrong password or PIN.</p>";
        }
        if (acc == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        send(ex, 200, "text/html", page("Reset PIN", error + "<form method=\"post\">"
                + "<p>New PIN <input type=\"number\" name=\"pin\"/></p><p>Password <input type=\"password\" name=\"password\"/></p>"
                + "<input type=\"submit\" value=\"Reset PIN\"/></form>"));
    }

    private Account login(String email, String password) {
        Account acc = mAccounts.get(email);
        return acc != null && acc.password.equals(password) ? acc : null;
    }

    private String newToken(Account acc) {
        String token = random(24);
        mTokens.put(token, acc);
        mDevices.put(token, CommonUtil.generateGUID());
        return token;
    }

    private Member join(Account acc, int orgId, boolean sso) {
        Member member = acc.members.get(orgId);
        if (member == null) {
            member = new Member();
            member.identityId = CommonUtil.generateGUID();
            member.keyId = CommonUtil.generateGUID();
            mKeys.put(member.keyId, new String[]{random(32), String.valueOf(orgId)});
            mIdentityOrg.put(member.identityId, orgId);
            acc.members.put(orgId, member);
        }
        member.sso |= sso;
        return member;
    }

    private void enableTimedOut(Account acc, boolean sso) {
        for (Member member : acc.members.values()) {
            if (member.reasonCode == 105 && member.sso == sso) {
                member.reason = null;
                member.reasonCode = 0;
            }
        }
    }

    /** The personal identity, or an enabled member identity (or its organisation's identity). */
    private boolean ownsIdentity(Account acc, String identityId) {
        Integer orgId = mIdentityOrg.get(identityId);
        Member member = orgId == null ? null : acc.members.get(orgId);
        return acc.personalId.equals(identityId) || member != null && member.reason == null;
    }

    private JSONArray policies(Account acc, boolean versionsOnly) throws JSONException {
        JSONArray res = new JSONArray();
        for (Integer orgId : acc.members.keySet()) {
            JSONObject policy = mOrgs.get(orgId).policy;
            res.put(versionsOnly ? policy.getString("version") : policy);
        }
        return res;
    }

    private static String policyValue(Org org, String name) {
        for (java.util.Iterator<String> it = org.policy.keys(); it.hasNext(); ) {
            JSONArray group = org.policy.optJSONArray(it.next());
            JSONObject policy = group == null ? null : group.optJSONObject(0).optJSONObject(name);
            if (policy != null) {
                return policy.optString("value");
            }
        }
        return null;
    }

    private Org orgOfEmail(String email) {
        for (Org org : mOrgs.values()) {
            if (email.toLowerCase().endsWith("@" + org.domain)) {
                return org;
            }
        }
        return null;
    }

    /** The XML KeyStorage.parseBackupKey reads: kid and a CDATA kv. */
    private String keyXml(String keyId) {
        return "<key><kid>" + keyId + "</kid><kv><![CDATA[" + mKeys.get(keyId)[0] + "]]></kv></key>";
    }

    /** Dropbox path "/a/b" in the Dropbox stand-in's folder. */
    private static File dropboxFile(String path) {
        String root = System.getProperty("dropbox.stub.root", System.getProperty("java.io.tmpdir") + "/dropbox-stub");
        return new File(root + path);
    }

    private static JSONObject ok(JSONObject message) throws JSONException {
        return new JSONObject().put("error-code", ErrorCode.NONE).put("message", message == null ? new JSONObject() : message);
    }

    private static JSONObject error(int code, String text) throws JSONException {
        return new JSONObject().put("error-code", code).put("error-message", text).put("message", new JSONObject());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", (type == null ? "application/octet-stream" : type)
                + (type != null && type.startsWith("text/") || "application/json".equals(type) ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String random(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    /** A random token that can stand in a URL path. */
    private String link() {
        return random(12).replace('/', '_').replace('+', '-');
    }
}
