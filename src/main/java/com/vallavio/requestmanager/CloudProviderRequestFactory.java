/*
 * Builds the datadroid Request objects that callers hand to a request manager: each static method
 * creates a Request with one of the integer type constants and puts its arguments under fixed
 * string keys. The type number picks the work to do, and the key strings are the only link to
 * whatever reads the parameters back, so a key renamed here stops matching its reader. Several
 * methods share one type and differ only in which keys they add. The sorted LOCAL_REQUEST array
 * lets isRequestLocal and isInternetRequest classify a type by binary search.
 */
package com.vallavio.requestmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.audit.UserAction;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.NccKey;

import java.util.ArrayList;
import java.util.Arrays;

public class CloudProviderRequestFactory {

	//Account
	public static final int REQUEST_TYPE_LOGIN = 3;
	public static final int REQUEST_TYPE_VALIDATE_TOKEN = 4;
	public static final int REQUEST_TYPE_SIGN_UP = 5;
	public static final int REQUEST_TYPE_GET_KEY = 8;
	public static final int REQUEST_TYPE_GET_FILE_PASSWORD = 9;
	public static final int REQUEST_TYPE_ADD_ORGANIZATION_IDENTITY = 14;
	public static final int REQUEST_TYPE_SET_CENTRALIZED_PIN = 15;
	public static final int REQUEST_TYPE_GET_LOG_UPLOAD_KEY = 16;
	
	//Cloud providers
	public static final int REQUEST_TYPE_FILE_LIST = 1;
	public static final int REQUEST_TYPE_UPDATE_FILES_INFO = 6;
	public static final int REQUEST_TYPE_DOWNLOAD_FILE = 7;
	public static final int REQUEST_TYPE_TRUSTED_SHARE = 10;
	public static final int REQUEST_TYPE_DELETE_FILE = 11;
	
	//Cloud SSO
	public static final int REQUEST_TYPE_REQUEST_SSO_TOKEN = 12;
	public static final int REQUEST_TYPE_VALIDATE_SSO_TOKEN = 13;
	
	//Cloud
	public static final int REQUEST_TYPE_ENCRYPT = 17;
	public static final int REQUEST_TYPE_UPLOAD = 18;
	public static final int REQUEST_TYPE_NEW_FOLDER = 19;
	/**
	 * Shared by moveFile and renameFile; a move carries a "folder" key and a rename carries a
	 * "destination path" key instead.
	 */
	public static final int REQUEST_TYPE_MOVE_FILE = 20;			//=> Merged with copy
	public static final int REQUEST_GET_KEYS_FROM_POLICY = 21;
	/**
	 * One of the three local types listed in LOCAL_REQUEST; encryptCloudFile and uploadLocalFile
	 * both build requests of this type.
	 */
	public static final int REQUEST_ENCRYPT_CLOUD_FILE = 22;
	public static final int REQUEST_DROPBOX_SERVER_TOKEN = 23;	
	public static final int REQUEST_DECRYPT = 25;
	public static final int REQUEST_COPY = 26;					//=> Merged with move
	public static final int REQUEST_NCRYPT_BOX_UPDATE = 27;
	public static final int REQUEST_SAVE_ACTION = 28;
	public static final int REQUEST_REQUEST_KEY = 29;
	public static final int REQUEST_PREPARE_UPLOAD = 30;
	public static final int REQUEST_MAKE_FOLDER_PRIVATE = 31;
	public static final int REQUEST_VERIFY_LOGIN = 32;
	public static final int REQUEST_COMMENT_FROM_LOCAL = 33;
	public static final int REQUEST_UPDATE_POLICY = 34;
	public static final int REQUEST_LOAD_FOLDER_POLICY = 35;
	public static final int REQUEST_GET_NESTED_FILES = 36;
	public static final int REQUEST_CHANGE_FOLDER_POLICY = 37;
	public static final int REQUEST_SEND_SHARE_FOLDER_KEY = 38;
	public static final int REQUEST_MAKE_SHARE_FOLDER = 39;
	public static final int REQUEST_APPLY_POLICY = 40;
	public static final int REQUEST_DELETE_SHARED_KEY = 41;
	public static final int REQUEST_SEND_ACTIONS = 42;
	public static final int REQUEST_GET_CENTRALIZE_PIN = 43;
	public static final int REQUEST_GET_FILE_URL = 44;
	
	//Enhanced catcher stuff
	public static final int REQUEST_AUTHENTICATE = 50;
	public static final int REQUEST_RE_AUTHENTICATE = 51;
	public static final int REQUEST_GET_REVISION = 52;
	public static final int REQUEST_CHECK_FAVORITE = 53;
	
	
	/**
	 * Also used by getFileComment, which adds a "param action" key so the two kinds of request can
	 * be told apart.
	 */
	public static final int REQUEST_IS_FILE_ENCRYPTED = 24;
	//Local functions
	public static final int[] LOCAL_REQUEST = { REQUEST_ENCRYPT_CLOUD_FILE, REQUEST_DECRYPT, REQUEST_SAVE_ACTION };
	
	
	static {
		// sorted so that binarySearch can be used on it
		Arrays.sort(LOCAL_REQUEST);
	}
	
	/**
	 * Relies on LOCAL_REQUEST having been sorted by the static block, since binarySearch on
	 * unsorted data gives undefined results. With the sorted values 22, 25, 28, a type of 25 is
	 * found at index 1 and yields true. A type of 24 is absent, returns the negative value -2 and
	 * yields false.
	 */
	public static boolean isRequestLocal(int requestType) {
		return Arrays.binarySearch(LOCAL_REQUEST, requestType) >= 0;
	}
	
	/**
	 * Exact complement of isRequestLocal: every number outside LOCAL_REQUEST counts as an internet
	 * request, including one that matches no declared type, such as 99.
	 */
	public static boolean isInternetRequest(int requestType) {
		return Arrays.binarySearch(LOCAL_REQUEST, requestType) < 0;
	}
	
	private ArrayList<NccKey> mBackupKeys;
	private NccKey mKey;
	private FolderPolicy mPolicy;
	private String paramFileTo;
	private String paramLocalPath;
	/**
	 * Private, so the class is only used through its static factory methods and constants.
	 */
	private CloudProviderRequestFactory() {
	}

	public static Request getFileListRequest(CloudFile cloudFile) {
		Request request = new Request(REQUEST_TYPE_FILE_LIST);
		request.put("com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE", cloudFile);
		return request;
	}
	
	/**
	 * Short form that reuses the display name as first name and an empty last name, so signUp(n,
	 * e, p) builds the same request as signUp(n, e, p, n, "").
	 */
	public static Request signUp(String name, String email, String password) {
		return signUp(name, email, password, name, "");
	}
	
	public static Request signUp(String name, String email, String password, String firstName, String lastName) {
		Request request = new Request(REQUEST_TYPE_SIGN_UP);
		request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_NAME", name);
		request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_EMAIL", email);
		request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_PASSWORD", password);
		request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_FIRST_NAME", firstName);
		request.put("com.vallavio.operation.vallavio.SignUpOperation.PARAM_LAST_NAME", lastName);
		return request;
	}
	
	/**
	 * Unlike signUp, the keys here are short names without the package prefix.
	 */
	public static Request login(String email, String password) {
		Request request = new Request(REQUEST_TYPE_LOGIN);
		request.put("AssociateOperation.PARAM_EMAIL", email);
		request.put("AssociateOperation.PARAM_PASSWORD", password);
		return request;
	}
	public static Request updateFilesInfo(String path) {
		Request request = new Request(REQUEST_TYPE_UPDATE_FILES_INFO);
		request.put("com.vallavio.operation.cloudprovider.UpdateFilesInfoOperation.PARAM_PATH", path);
		return request;
	}

	/**
	 * Same as validateToken(false): the flag key is always present, so a reader never finds it
	 * missing.
	 */
	public static Request validateToken(){
		Request request = new Request(REQUEST_TYPE_VALIDATE_TOKEN);
		request.put("set personal", false);
		return request;
	}
	
	public static Request validateToken(boolean setPersonal){
		Request request = new Request(REQUEST_TYPE_VALIDATE_TOKEN);
		request.put("set personal", setPersonal);
		return request;
	}
	
	/**
	 * This request will download fullfile the file provided in the CloudFile
	 */
	public static Request downloadFile(CloudFile cloudFile, Messenger messenger, FileDownloadMode mode) {
		// Both downloadFile overloads use the same key strings, including the leading "c" on the
		// cloud-file key, so a reader sees one layout whichever overload built the request.
		Request request = new Request(REQUEST_TYPE_DOWNLOAD_FILE);
		request.put("cDownloadFileOperation.PARAM_CLOUD_FILE", cloudFile);
		request.put("DownloadFileOperation.PARAM_MESSENGER", messenger);
		request.put("DownloadFileOperation.PARAM_MODE", mode);
		return request;
	}
	
	/**
	 * This request will download fullfile the file provided in the CloudFile
	 */
	public static Request downloadFile(CloudFile cloudFile, Messenger messenger, CloudFile folder) {
		// This overload has no mode argument: it always requests ENCRYPT mode and adds the
		// destination folder, a key the other overload never sets.
		Request request = new Request(REQUEST_TYPE_DOWNLOAD_FILE);
		request.put("cDownloadFileOperation.PARAM_CLOUD_FILE", cloudFile);
		request.put("DownloadFileOperation.PARAM_MESSENGER", messenger);
		request.put("DownloadFileOperation.PARAM_MODE", FileDownloadMode.ENCRYPT);
		request.put("DownloadFileOperation.PARAM_FOLDER", folder);
		return request;
	}
	
	public static Request getKey(String id, String filePath, boolean isPersonnal){
		Request request = new Request(REQUEST_TYPE_GET_KEY);
		// The personal flag is stored under the PARAM_MAIL key, so a reader of that key gets a
		// Boolean, not an address.
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", id);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE", filePath);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_MAIL", isPersonnal);
		return request;
	}
	
	public static Request getKey(String id, String filePath, String identityID){
		// Identity variant: PARAM_MAIL is forced to false, and the identity id goes under its own
		// key, which the boolean overload never sets.
		Request request = new Request(REQUEST_TYPE_GET_KEY);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_KEY_ID", id);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE", filePath);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_MAIL", false);
		request.put("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_IDENITY", identityID);
		return request;
	}
	
	public static Request getFilePassword(CloudFile cloudFile) {
		Request request = new Request(REQUEST_TYPE_GET_FILE_PASSWORD);
		// The bare PARAM_FILE key holds the CloudFile object itself, not a path.
		request.put("PARAM_FILE", cloudFile);
		return request;
	}
	
	public static Request trustedShare(Bundle data) {
		Request request = new Request(REQUEST_TYPE_TRUSTED_SHARE);
		// The whole Bundle is passed on under one key; its contents are not inspected here.
		request.put("PARAM_DATA", data);
		return request;
	}
	
	public static Request delete(String path) {
		Request request = new Request(REQUEST_TYPE_DELETE_FILE);
		request.put("DeleteFileOperation.PARAM_PATH", path);
		return request;
	}
	
	public static Request requestSSOToken(String email) {
		Request request = new Request(REQUEST_TYPE_REQUEST_SSO_TOKEN);
		// The bare PARAM_EMAIL key is also used by addOrganizationIdentity and verifyLogin; only
		// the request type keeps them apart.
		request.put("PARAM_EMAIL", email);
		return request;
	}
	
	public static Request validateSSOToken() {
		// Defaults associate to true, the opposite of validateToken(), whose default flag is
		// false.
		return validateSSOToken(true);
	}
	
	public static Request validateSSOToken(boolean associate) {
		Request request = new Request(REQUEST_TYPE_VALIDATE_SSO_TOKEN);
		request.put("ValidateSSOTokenOperation/param associate", associate);
		return request;
	}
	
	public static Request addOrganizationIdentity(int orgID, String identity, String SSOToken) {
		Request request = new Request(REQUEST_TYPE_ADD_ORGANIZATION_IDENTITY);
		// The organization id is stored as an int, and the identity string goes under PARAM_EMAIL.
		request.put("PARAM_ORGANIZATION_ID", orgID);
		request.put("PARAM_EMAIL", identity);
		request.put("PARAM_SSO_TOKEN", SSOToken);
		return request;
	}
	
	/**
	 * Use to set a pin for the Centralized organization 
	 */
	public static Request setCentralizedPin() {
		// Carries only the type; the request holds no parameters.
		Request request = new Request(REQUEST_TYPE_SET_CENTRALIZED_PIN);
		return request;
	}
	
	/**
	 * Requests a key for uploading a log file
	 * @param param_name
	 * @param param_description
	 * @param param_size
	 */
	public static Request getLogUploadKey(String param_name, String param_description, long param_size){
		Request request = new Request(REQUEST_TYPE_GET_LOG_UPLOAD_KEY);
		request.put("GetLogUploadKeyOperation.PARAM_NAME", param_name);
		request.put("GetLogUploadKeyOperation.PARAM_DESCRIPTION", param_description);
		// The size is stored as a long, so a reader must fetch it as a long rather than an int.
		request.put("GetLogUploadKeyOperation.PARAM_SIZE", param_size);
		return request;
	}
	
	/**
	 * sending encryptRequest to the cloudprovider service
	 * @param source : path to source file
	 * @param encryptionPolicy : policy of the encryption
	 * @param target_key : target for encryption
	 * @param backup_keys : subscriber for encryption
	 */
	public static Request getEncrypt(String source, FolderPolicy encryptionPolicy, NccKey target_key, ArrayList<NccKey> backup_keys) {
		Request request = new Request(REQUEST_TYPE_ENCRYPT);
		request.put("local",source);
		request.put("policy",encryptionPolicy);
		request.put("target key",target_key);
		// The backup keys are not put directly. They go into a fresh Bundle as a Parcelable list,
		// and that Bundle is stored under the same "backup keys" name, so a reader has to unwrap
		// two levels. A null list is stored in the Bundle as null instead of failing here.
		Bundle subscribers = new Bundle();
		subscribers.putParcelableArrayList("backup keys", backup_keys);
		request.put("backup keys", subscribers);
		return request;
	}
	
	public static Request uploadFile(String localPath, String cloudPath, Handler progressHandler) { 
		Request r = new Request(REQUEST_TYPE_UPLOAD);
		r.put("local path", localPath);
		r.put("cloud path", cloudPath);
		// Wraps the Handler in a new Messenger on every call, so progress messages are delivered
		// to that Handler. The next overload takes a ready-made Messenger under the same
		// "messenger" key.
		r.put("messenger", new Messenger(progressHandler));
		return r;
	}
	
	public static Request uploadFile(String localPath, String cloudPath, Messenger progressMessenger) { 
		Request r = new Request(REQUEST_TYPE_UPLOAD);
		r.put("local path", localPath);
		r.put("cloud path", cloudPath);
		r.put("messenger", progressMessenger);
		return r;
	}
	
	public static Request newFolder(String path, CloudFile parent, boolean folderPrivate) {
		Request r = new Request(REQUEST_TYPE_NEW_FOLDER);
		// The plain "path" key is reused by ncryptUpdate and getNestedFilesRequest; the request
		// type keeps them apart.
		r.put("path", path);
		r.put("parent", parent);
		r.put("is private", folderPrivate);
		return r;
	}
	
	public static Request moveFile(CloudFile file, CloudFile destinationFolder) {
		// The two-argument move sets no "overwrite" key at all, whereas the two-argument copyFile
		// stores false explicitly.
		Request r = new Request(REQUEST_TYPE_MOVE_FILE);
		r.put("file", file);
		r.put("folder", destinationFolder);
		return r;
	}
	public static Request renameFile(CloudFile sourcePath, CloudFile destinationPath) {
		// A rename is a move request that carries the new location under "destination path" in
		// place of the "folder" key.
		Request r = new Request(REQUEST_TYPE_MOVE_FILE);
		r.put("file", sourcePath);
		r.put("destination path", destinationPath);
		return r;
	}
	
	public static Request moveFile(CloudFile file, CloudFile destinationFolder, boolean overwrite) {
		Request r = new Request(REQUEST_TYPE_MOVE_FILE);
		r.put("file", file);
		r.put("folder", destinationFolder);
		r.put("overwrite", overwrite);
		return r;
	}

	public static Request copyFile(CloudFile file, CloudFile destinationFolder, boolean overwrite) {
		// Uses the same three keys as the three-argument moveFile; only the type differs.
		Request r = new Request(REQUEST_COPY);
		r.put("file", file);
		r.put("folder", destinationFolder);
		r.put("overwrite", overwrite);
		return r;
	}
	
	public static Request copyFile(CloudFile file, CloudFile destinationFolder) {
		Request r = new Request(REQUEST_COPY);
		r.put("file", file);
		r.put("folder", destinationFolder);
		r.put("overwrite", false);
		return r;
	}
	
	public static Request getKeysFromPolicy(String path) {
		// Passes the policy as an unparsed path string under "policy". The next overload puts an
		// already parsed FolderPolicy under "parsed policy", so each request carries exactly one
		// of the two keys.
		Request r = new Request(REQUEST_GET_KEYS_FROM_POLICY);
		r.put("policy",path);		
		return r;
	}
	
	public static Request getKeysFromPolicy(FolderPolicy policy) {
		Request r = new Request(REQUEST_GET_KEYS_FROM_POLICY);
		r.put("parsed policy",policy);		
		return r;
		
	}
	
	public static Request encryptCloudFile(CloudFile fileOrigin, CloudFile folderDest, Messenger progressCallback, String policy, boolean overwrite) {
		// This type is in LOCAL_REQUEST, so isRequestLocal reports this request as local even
		// though it names cloud files.
		Request r = new Request(REQUEST_ENCRYPT_CLOUD_FILE);
		r.put("from", fileOrigin);
		r.put("to", folderDest);
		r.put("policy",policy);
		r.put("messenger", progressCallback);
		r.put("overwrite", overwrite);
		return r;
	}
	
	public static Request uploadLocalFile(String path, CloudFile folderDest, CloudFile from, Messenger progressCallback, String policy) {
		// Shares the encryptCloudFile type and keys, with overwrite fixed to false, plus two extra
		// keys: the local file path and a destination name taken from from.getName(). That call
		// throws a NullPointerException here if from is null.
		Request r = new Request(REQUEST_ENCRYPT_CLOUD_FILE);
		r.put("from", from);
		r.put("to", folderDest);
		r.put("policy",policy);
		r.put("messenger", progressCallback);
		r.put("overwrite", false);
		r.put("param local path", path);
		r.put("param file dest name", from.getName());		
		return r;
	}
	
	public static Request dropboxServerToken() { 
		// Carries only the type, with no parameters.
		Request r = new Request(REQUEST_DROPBOX_SERVER_TOKEN);
		
		return r;
	}
	
	public static Request isFileEncrypted(CloudFile file) {
		Request r = new Request(REQUEST_IS_FILE_ENCRYPTED);
		// Uses the same file key as getFileComment; a request from this method has no "param
		// action" key.
		r.put("IsFileEncryptedOperation/param file", file);
		return r;
	}
	
	public static Request getFileComment(CloudFile file, String action) {
		Request r = new Request(REQUEST_IS_FILE_ENCRYPTED);
		r.put("IsFileEncryptedOperation/param file", file);
		r.put("param action", action);
		return r;
	}
	
	public static Request decrypt(String localPath, CloudFile cloudFile, boolean forMail) { 
		// A local type listed in LOCAL_REQUEST; the two-argument overload below stores "for mail"
		// as false.
		Request r = new Request(REQUEST_DECRYPT);
		r.put("local path to file", localPath);
		r.put("cloud file", cloudFile);
		r.put("for mail", forMail);
		return r;
	}

	public static Request decrypt(String localPath, CloudFile cloudFile) { 
		Request r = new Request(REQUEST_DECRYPT);
		r.put("local path to file", localPath);
		r.put("cloud file", cloudFile);
		r.put("for mail", false);
		return r;
	}
	
	public static Request ncryptUpdate(String path) { 
		Request r = new Request(REQUEST_NCRYPT_BOX_UPDATE);
		r.put("path", path);
		return r;
	}
	
	public static Request sendAction(UserAction action) {
		// Flattens the action into three values: its date and id fields, and its toString() text
		// under "param action". A null action throws here. This is a local type according to
		// LOCAL_REQUEST.
		Request r = new Request(REQUEST_SAVE_ACTION);
		r.put("param date", action.date);
		r.put("param action", action.toString());
		r.put("param ID", action.id);
		return r;
	}

	public static Request requestKey(String keyID) {
		Request r = new Request(REQUEST_REQUEST_KEY);
		r.put("param key", keyID);
		return r;
	}

	public static Request prepareUpload(CloudFile newFile, CloudFile folderDest) {
		Request r = new Request(REQUEST_PREPARE_UPLOAD);
		r.put("PrepareUploadOperation/param folder", folderDest);
		r.put("PrepareUploadOperation/param file", newFile);
		return r;
	}
	
	public static Request makeFolderPrivate(CloudFile folder) {
		Request r = new Request(REQUEST_MAKE_FOLDER_PRIVATE);
		r.put("MakeFolderPrivateOperation/param folder", folder);
		return r;
	}
	
	public static Request makeFolderPrivateWithPolicy(CloudFile folder, FolderPolicy policy) {
		// Same type as makeFolderPrivate; only this overload adds the policy key, so a reader can
		// tell the two apart by its presence.
		Request r = new Request(REQUEST_MAKE_FOLDER_PRIVATE);
		r.put("MakeFolderPrivateOperation/param folder", folder);
		r.put("MakeFolderPrivateOperation/param policy", policy);
		return r;
	}

	public static Request verifyLogin(String email, String password) {
		// Credentials go under the bare PARAM_EMAIL and PARAM_PASSWORD keys, unlike login, which
		// prefixes its keys.
		Request r = new Request(REQUEST_VERIFY_LOGIN);
		r.put("PARAM_EMAIL", email);
		r.put("PARAM_PASSWORD", password);
		return r;
	}
	
	public static Request getCommentFromLocalFile(String localFilePath) {
		Request r = new Request(REQUEST_COMMENT_FROM_LOCAL);
		// The "local path" key is the same one uploadFile uses for its source file.
		r.put("local path", localFilePath);
		return r;
	}
	
	public static Request updatePolicy() {
		Request r = new Request(REQUEST_UPDATE_POLICY);
		return r;
	}
	
	
	/**
	 * Loads the policy of the selected folder
	 * @param selectedFolder
	 */
	public static Request loadFolderPolicy(CloudFile selectedFolder) {
		Request r = new Request(REQUEST_LOAD_FOLDER_POLICY);
		r.put("LoadNcryptedBoxOperation/folder", selectedFolder);
		return r;
	}

	public static Request getNestedFilesRequest(String path, Handler handler) {
		Request r = new Request(REQUEST_GET_NESTED_FILES);
		r.put("path", path);
		// Like uploadFile, wraps the Handler in a new Messenger so progress messages are delivered
		// to that Handler.
		r.put("messenger", new Messenger(handler));
		return r;
	}

	/**
	 * Request for changing the policy of a folder
	 * if onlyContent is true, only the content of the folder is impacted and not the folder itself 
	 * @param path
	 * @param onlyContent
	 * @param handler
	 */
	public static Request changeFolderPolicy(String path, boolean onlyContent, Handler handler) {
		Request r = new Request(REQUEST_CHANGE_FOLDER_POLICY);
		// No "shared" key is set here, which is what distinguishes this request from a
		// shareSecurityFolder request of the same type.
		r.put("FolderPolicyOperation/only content", onlyContent);
		r.put("FolderPolicyOperation/path", path);
		r.put("FolderPolicyOperation/messenger", new Messenger(handler));
		return r;
	}
	
	public static Request shareSecurityFolder(String path, Handler handler) {
		// Same type as changeFolderPolicy with onlyContent forced to true and an extra "shared"
		// flag, so shareSecurityFolder(p, h) equals changeFolderPolicy(p, true, h) plus that flag.
		Request r = new Request(REQUEST_CHANGE_FOLDER_POLICY);
		r.put("FolderPolicyOperation/only content", true);
		r.put("FolderPolicyOperation/shared", true);
		r.put("FolderPolicyOperation/path", path);
		r.put("FolderPolicyOperation/messenger", new Messenger(handler));
		return r;
	}
	
	public static Request sendShareFolderKey(NccKey shareKey, String folderID, String url, String label, String identityID) {
		Request r = new Request(REQUEST_SEND_SHARE_FOLDER_KEY);
		r.put("SendShareFolderKeyOperation/param key", shareKey);
		r.put("SendShareFolderKeyOperation/param folder id", folderID);
		// The url argument is stored under the "folder path" key.
		r.put("SendShareFolderKeyOperation/param folder path", url);
		r.put("SendShareFolderKeyOperation/label", label);
		r.put("SendShareFolderKeyOperation/identity id", identityID);
		return r;
	}

	public static Request makeFolderShare(CloudFile folder, String identityID) {
		Request r = new Request(REQUEST_MAKE_SHARE_FOLDER);
		r.put("MakeFolderSecureShareOperation/param folder", folder);
		r.put("MakeFolderSecureShareOperation/param identity id", identityID);
		return r;
	}

	public static Request applyPolicy(String path, FolderPolicy policy, Messenger messenger, boolean savePolicy) {
		Request r = new Request(REQUEST_APPLY_POLICY);
		r.put("ApplyPolicyOperation/param policy", policy);
		r.put("ApplyPolicyOperation/param path", path);
		r.put("ApplyPolicyOperation/param messenger", messenger);
		// savePolicy is stored under the "policy updated" key.
		r.put("ApplyPolicyOperation/policy updated", savePolicy);
		return r;
	}
	
	public static Request removeSharedKey(String keyID) {
		Request r = new Request(REQUEST_DELETE_SHARED_KEY);
		r.put("RemoveSharedKeyOperation/param keyid", keyID);
		return r;
	}

	public static Request sendActions() {
		Request r = new Request(REQUEST_SEND_ACTIONS);
		return r;
	}

	public static Request getCentralizePin() {
		Request r = new Request(REQUEST_GET_CENTRALIZE_PIN);
		return r;
	}

	public static Request getFileURL(CloudFile file) {
		Request r = new Request(REQUEST_GET_FILE_URL);
		r.put("GetFileURLOperation/param file", file);
		return r;
	}

	public static Request authenticate(String email, String password) {
		Request r = new Request(REQUEST_AUTHENTICATE);
		// The password key here is "param pass", while reAuthenticate uses "param password"; each
		// reader must use its own spelling.
		r.put("AuthenticateOperation/param login", email);
		r.put("AuthenticateOperation/param pass", password);
		return r;
	}

	public static Request refreshFileRevision(CloudFile file) {
		Request r = new Request(REQUEST_GET_REVISION);
		r.put("GetRevisionOperation/param file", file);
		return r;		
	}

	public static Request checkFavoriteFiles() {
		// Carries only the type, with no parameters.
		Request r = new Request(REQUEST_CHECK_FAVORITE);
		return r;
	}

	public static Request reAuthenticate(String email, String password) {
		Request r = new Request(REQUEST_RE_AUTHENTICATE);
		r.put("ReAuthenticateOperation/param login", email);
		r.put("ReAuthenticateOperation/param password", password);
		return r;
	}
}
