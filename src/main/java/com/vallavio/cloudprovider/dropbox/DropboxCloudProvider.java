/*
 * Wraps the Dropbox SDK as the app's CloudProvider. One shared instance holds a single DropboxAPI
 * client, whose session is built from access tokens kept in LocalStorage; link() starts
 * authentication and onResume() completes it. Browsing, search, download, upload, revision and
 * move/copy/delete calls go through mApi, and the SDK's Entry metadata is turned into CloudFile
 * objects by entryToDropboxCloudFile. SDK I/O failures become ConnectionException and most other
 * SDK failures become DropboxCloudException, so callers can tell network loss from server-side
 * errors. The active upload request is shared with cancelUpload under lockUpload.
 */
package com.vallavio.cloudprovider.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudStorageException;
import com.vallavio.config.ConfigFile;
import com.vallavio.model.FileModel;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

/**
 * Common class for interaction with Dropbox via REST API
 * 
 */
public class DropboxCloudProvider extends CloudProvider {

	/**
	 * Guards mCurrentUploadRequest, which the uploading thread sets and clears while cancelUpload
	 * may read it from another thread.
	 */
	private Object lockUpload = new Object();

	/**
	 * Callback contract for delta loading: pages of changed files, a reset signal, removed paths,
	 * and error codes such as ERROR_OUT_OF_MEMORY.
	 */
	public interface OnDeltaLoadingListener {

		public static final int ERROR_OUT_OF_MEMORY = 1;

		void onDeltaPageLoaded(List<CloudFile> result);

		void onReset();

		void onRemove(List<String> filePathes);

		void onError(int resultCode);

	}

	private static final String SHARED_FOLDER_ICON = "folder_user";

	private static final String PREFS_KEY_DROPBOX_DELTA_CURSOR = "PREFS_KEY_DROPBOX_DELTA_CURSOR";

	private static final String TAG = DropboxCloudProvider.class.getSimpleName();

	// Replaced by the values from resources in the constructor
	private static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	/**
	 * Created once in the constructor; every remote call goes through it, and its session carries
	 * the link state.
	 */
	private DropboxAPI<AndroidAuthSession> mApi;

	/**
	 * Non-null only from the moment startUpload creates the request until its progress reports
	 * bytes equal to total; cancelUpload aborts whatever it holds.
	 */
	private DropboxAPI.UploadRequest mCurrentUploadRequest;


	private static DropboxCloudProvider sInstance;

	/**
	 * Drops the singleton so the next getInstance builds a new client and re-reads the stored
	 * tokens; references already handed out keep the old instance.
	 */
	public static synchronized void clearInstance() {
		sInstance = null;
	}

	/**
	 * Lazily creates the single instance; synchronized so two threads cannot each construct one.
	 */
	public static synchronized DropboxCloudProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DropboxCloudProvider(context);
		}
		return sInstance;
	}

	private DropboxCloudProvider(Context context) {
		super(context);
		// The resource values must be loaded before buildSession runs, because buildSession reads
		// APP_KEY and APP_SECRET to create the AppKeyPair; reordering would build the session with
		// the initial values.
		APP_KEY = context.getString(R.string.DBX_APP_KEY);
		APP_SECRET = context.getString(R.string.DBX_APP_SECRET);
		AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	@Override
	public void link() {
		// Only starts the authentication flow; the tokens are collected later in onResume once the
		// user returns to the app.
		mApi.getSession().startAuthentication(getContext());
	}

	@Override
	public void unlink() {
		mApi.getSession().unlink();
		// Stored tokens are cleared too, otherwise buildSession would restore a linked session on
		// the next launch.
		clearKeys();
	}

	@Override
	public boolean isLinked() {
		return mApi.getSession().isLinked();
	}

	@Override
	public void onResume() {
		// Runs only while not linked. finishAuthentication must run before getAccessTokenPair, and
		// the tokens are persisted so buildSession can restore the link on the next launch.
		if (!mApi.getSession().isLinked()) {
			AndroidAuthSession session = mApi.getSession();
			L.d(TAG, "onResume(): " + session.authenticationSuccessful());
			if (session.authenticationSuccessful()) {
				try {
					// Mandatory call to complete the auth
					session.finishAuthentication();

					// Store it locally in our app for later use
					TokenPair tokens = session.getAccessTokenPair();
					storeKeys(tokens.key, tokens.secret);
					if (mOnLinkListener != null) {
						mOnLinkListener.onLinkSuccessful();
					}
				} catch (IllegalStateException e) {
					// finishAuthentication signals a failed or incomplete flow with
					// IllegalStateException, which is reported as a failed link.
					if (mOnLinkListener != null) {
						mOnLinkListener.onLinkFailed();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		L.d(TAG, "onPause()");
	}

	@Override
	public String getUserDisplayName() {
		// Returns null if the account call fails; on success it also caches the account uid in
		// LocalStorage as a side effect.
		String displayName = null;
		try {
			Account acc = mApi.accountInfo();
			displayName = acc.displayName;
			LocalStorage.getInstance().setDropBoxUserID(acc.uid + "");
		} catch (DropboxException e) {
			L.e(TAG, e);
		}
		return displayName;
	}

	@Override
	public CloudFile getFiles(CloudFile cloudFile) throws DropboxCloudException,
			ConnectionException {
		L.d(TAG, "getFiles(): " + cloudFile.getHash());
		long start = System.currentTimeMillis();
		List<CloudFile> dropboxCloudFiles = new ArrayList<CloudFile>();
		boolean isEncrypted = false;
		try {
			// Requests the folder with its children (list=true), sending the folder's stored hash
			// along with the request.
			Entry entry = mApi.metadata(cloudFile.getPath(), 0, cloudFile.getHash(), true, null);

			cloudFile.shared = SHARED_FOLDER_ICON.equals(entry.icon);

			// Config files are hidden from the children; a config file named .nCryptedBox,
			// compared case-insensitively, marks the whole folder as encrypted.
			for (Entry e : entry.contents) {
				CloudFile cf = entryToDropboxCloudFile(e);
				cf.setParentId(cloudFile.getId());
				if (!ConfigFile.isConfigFile(cf.getName())) {
					dropboxCloudFiles.add(cf);
				} else if (".nCryptedBox".equalsIgnoreCase(cf.getName())) {
					isEncrypted = true;
				}
			}

			// The new hash is stored on the folder so a later getFiles call sends it back.
			cloudFile.setHash(entry.hash);
			cloudFile.setChildren(dropboxCloudFiles);
			cloudFile.setDirectory(true);

			cloudFile.setNCryptedBox(isEncrypted);
			if (isEncrypted) {
				// Children inherit the encrypted flag unless they are shared folders, which keep
				// their own state.
				for (CloudFile childFile : cloudFile.getChildren()) {
					if (!childFile.shared) {
						childFile.setNCryptedBox(true);
					}
				}

				String policy = null;
				try {
					policy = getNCryptedBoxFileContent(cloudFile.getPath());
				} catch (Exception e) {
					L.e(TAG, e);
					// If reading the marker file throws, the folder is unmarked, but setPolicy
					// below still runs and receives null.
					cloudFile.setNCryptedBox(false);
				}
				cloudFile.getProperties().setPolicy(policy);
			}

		} catch (DropboxIOException e) {
			// DropboxIOException must be caught before its superclass DropboxException; Java
			// rejects the reverse order as an unreachable catch.
			L.e(TAG, e);
			throw new ConnectionException();
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e);
		}
		long end = System.currentTimeMillis();
		L.d(TAG, "getFiles time: " + (end - start));
		return cloudFile;
	}

	@Override
	public List<CloudFile> find(String path, String query) throws CloudStorageException,
			ConnectionException {
		List<Entry> list;
		try {
			// Deleted entries are excluded from the search; each hit is converted without a parent
			// id.
			list = mApi.search(path, query, 0, false);
		} catch (DropboxIOException e) {
			L.e(TAG, e);
			throw new ConnectionException(e);
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e);
		}
		List<CloudFile> cloudFiles = new ArrayList<CloudFile>(list.size());
		for (Entry entry : list) {
			cloudFiles.add(entryToDropboxCloudFile(entry));
		}
		return cloudFiles;
	}

	@Override
	public String getNCryptedBoxFileContent(String path) throws CloudStorageException,
			ConnectionException {
		String content = null;
		DropboxAPI.DropboxInputStream dropboxInputStream = null;
		try {
			// The marker path is the folder path plus .ncryptedbox, lower-cased as a whole, so a
			// folder /Docs yields /docs/.ncryptedbox.
			String ncryptedBoxFilePath = new File(path, ".ncryptedbox").getAbsolutePath()
					.toLowerCase();
			dropboxInputStream = mApi.getFileStream(
					ncryptedBoxFilePath, null, null);
			StringWriter writer = new StringWriter();
			IOUtils.copy(dropboxInputStream, writer, "UTF-8");
			content = writer.toString();
		} catch (DropboxIOException ioException) {
			// Any non-I/O SDK error is reported as a missing marker file; an IOException while
			// copying is only logged and leaves null as the result.
			throw new ConnectionException(ioException.getMessage());
		} catch (DropboxException e) {
			throw new DropboxCloudException("File .nCryptedBox not found.");
		} catch (IOException e) {
			L.e(TAG, e);
		} finally {
			IOUtils.closeQuietly(dropboxInputStream);
		}
		return content;
	}

	@Override
	public CloudFile getFileComment(String path) throws CloudStorageException, ConnectionException {
		DropboxAPI.DropboxInputStream dropboxInputStream = null;
		try {
			// Reads the file as UTF-8 text. Everything from the first <zipcipher tag onward
			// becomes the policy, and the file is marked encrypted.
			dropboxInputStream = mApi.getFileStream(path, null, "-5000");
			StringWriter writer = new StringWriter();
			IOUtils.copy(dropboxInputStream, writer, "UTF-8");
			DropboxAPI.DropboxFileInfo info = dropboxInputStream.getFileInfo();
			// Metadata comes from the stream's file info, so no separate metadata call is needed;
			// the size from the info then replaces the entry's size.
			CloudFile file = entryToDropboxCloudFile(info.getMetadata());
			String rawData = writer.toString();
			int startComment = rawData.indexOf("<zipcipher");
			if (startComment > -1) {
				file.getProperties().setPolicy(rawData.substring(startComment));
				file.setNCryptedBox(true);
			}
			file.setSize(info.getFileSize());
			return file;
		} catch (DropboxServerException e) {
			L.e(TAG, e);
			throw new DropboxCloudException();
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (Exception e){
			// Any other exception, including a failure in parsing or conversion, is reported as
			// DropboxCloudException.
			L.e(TAG, e);
			throw new DropboxCloudException();
		} finally {
			IOUtils.closeQuietly(dropboxInputStream);
		}
	}

	@Override
	public String downloadFile(String path, OutputStream outputStream,
			final OnFileProgressListener onFileDownloadProgressListener)
			throws CloudStorageException, ConnectionException {
		try {
			// Streams into the caller's OutputStream, which this method does not close, and
			// forwards progress only when a listener is given. The returned rev can be compared
			// later with getFileRevision.
			DropboxAPI.DropboxFileInfo info = mApi.getFile(path, null, null, outputStream,
					new ProgressListener() {
						@Override
						public void onProgress(long bytes, long total) {
							if (onFileDownloadProgressListener != null) {
								onFileDownloadProgressListener.onProgress(bytes, total);
							}
						}
					});
			Log.d("DBX", "downloaded file" + info);
			return info.getMetadata().rev;
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public void delete(String path) throws CloudStorageException, ConnectionException {
		try {
			mApi.delete(path);
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e.getMessage());
		}
	}

	/**
	 * Restores the file to its latest revision that is not deleted.
	 */
	@Override
	public void unDelete(String path) throws CloudStorageException, ConnectionException {
		try {
			// Takes the first revision, in the order the SDK returns them, that is not flagged
			// deleted; for [deleted, live, live] that is index 1. If every revision is deleted, i
			// ends equal to size and the method throws.
			List<Entry> revisions = mApi.revisions(path, 0);
			int i = 0;
			while (i < revisions.size()) {
				Entry entry = revisions.get(i);
				if (!entry.isDeleted) {
					break;
				}
				i++;
			}
			if (i < revisions.size()) {
				mApi.restore(path, revisions.get(i).rev);
			} else {
				throw new DropboxCloudException("Not deleted revision not found");
			}
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public String getFileRevision(CloudFile file) throws ConnectionException, CloudStorageException {
		try {
			// Returns null for a deleted file and leaves the CloudFile untouched; otherwise it
			// copies the size and rev onto the passed file as a side effect.
			Entry entry = mApi.metadata(file.getPath(), 1, null, false, null);
			String revision = null;
			if (!entry.isDeleted) {
				file.setSize(entry.bytes);
				file.setHash(entry.rev);
				revision = entry.rev;
			}
			return revision;
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public long getFileSize(CloudFile file) throws ConnectionException, CloudStorageException {
		try {
			// Returns 0 for a deleted file, which callers cannot tell apart from a live zero-byte
			// file.
			Entry entry = mApi.metadata(file.getPath(), 1, null, false, null);
			long size = 0;
			if (entry.isDeleted) {
				size = 0;
			} else {
				file.setSize(entry.bytes);
				file.setHash(entry.rev);
				size = entry.bytes;
			}
			return size;
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public CloudFile mkdir(String path) throws CloudStorageException, ConnectionException {
		Entry newFolder = null;
		try {
			newFolder = mApi.createFolder(path);
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxServerException e) {
			L.e(TAG, e);
			// The server exception's error field is passed as the message text instead of
			// getMessage().
			throw new DropboxCloudException(String.valueOf(e.error));
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e.getMessage());
		}
		return entryToDropboxCloudFile(newFolder);
	}

	@Override
	public CloudFile move(String pathFrom, String pathTo) throws CloudStorageException,
			ConnectionException {
		try {
			Entry entry = mApi.move(pathFrom, pathTo);
			return entryToDropboxCloudFile(entry);
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public CloudFile copy(String pathFrom, String pathTo) throws CloudStorageException,
			ConnectionException {
		try {
			Entry entry = mApi.copy(pathFrom, pathTo);
			return entryToDropboxCloudFile(entry);
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public CloudFile startUpload(String cloudPath, InputStream inputStream, long fileSize,
			String parentRev,
			final OnFileProgressListener onFileUploadProgressListener)
			throws CloudStorageException, ConnectionException {
		L.d(TAG, "startUpload to " + cloudPath);
		try {
			ProgressListener listener = new ProgressListener() {

				@Override
				public void onProgress(long bytes, long total) {
					if (onFileUploadProgressListener != null) {
						onFileUploadProgressListener.onProgress(bytes, total);
					}
					// Once the reported bytes reach the total, the request is cleared so
					// cancelUpload no longer aborts a finished upload.
					if (bytes == total) {
						synchronized (lockUpload) {
							mCurrentUploadRequest = null;
						}
					}
				}
			};
			// The request is published under the lock before upload() blocks, so cancelUpload on
			// another thread can find and abort it. upload() runs outside the lock, so
			// cancelUpload is not held up for the whole transfer.
			synchronized (lockUpload) {
				mCurrentUploadRequest = mApi.putFileOverwriteRequest(cloudPath, inputStream,
						fileSize, listener);
			}
			Entry result = mCurrentUploadRequest.upload();
			return entryToDropboxCloudFile(result);
		} catch (DropboxIOException e) {
			e.printStackTrace();
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new DropboxCloudException(e.getMessage());
		}
	}

	@Override
	public void cancelUpload() {
		synchronized (lockUpload) {
			// Does nothing when no upload is active.
			if (null != mCurrentUploadRequest) {
				mCurrentUploadRequest.abort();
			}
		}
	}

	@Override
	public boolean isFileExists(String path) throws ConnectionException {
		try {
			// Any non-I/O SDK error, including a path that does not exist, is answered as false;
			// only network failures propagate.
			Entry entry = mApi.metadata(path, 1, "", false, "");
			return entry != null && !entry.isDeleted;
		} catch (DropboxIOException e) {
			throw new ConnectionException(e.getMessage());
		} catch (DropboxException e) {
			return false;
		}
	}

	@Override
	public ArrayList<FileModel> getRecursiveFiles(String cloudPath, AtomicBoolean cancel,
			OnFileProgressListener listener) throws CloudStorageException {
		// Walks the tree breadth-first: a FIFO queue of folder paths starts with cloudPath, each
		// folder is listed once, subfolders are queued and plain files are collected. The cancel
		// flag is checked only between folders, so a listing in progress always finishes first.
		Queue<String> subFolders = new LinkedList<String>();
		ArrayList<FileModel> files = new ArrayList<FileModel>();
		String currentPath;
		subFolders.add(cloudPath);

		Entry currentFolder;
		long bytes = 0;
		int count = 0;
		boolean root = true;

		while ((subFolders.size() > 0) && !cancel.get()) {
			currentPath = subFolders.poll();

			try {
				currentFolder = mApi.metadata(currentPath, 0, null, true, null);
			} catch (DropboxException e) {
				L.e(TAG, e);
				throw new DropboxCloudException(e);
			}

			// type bits: 1 - directory, 2 - shared, 4 - encrypted
			FileModel curFolderModel = new FileModel(currentPath, 0, FileModel.TYPE_FOLDER);
			// The starting folder is never marked shared even if its icon says so; root turns
			// false after the first pass.
			if (!root && SHARED_FOLDER_ICON.equals(currentFolder.icon)) {
				curFolderModel.type |= FileModel.TYPE_SHARED_FOLDER;
			}
			for (Entry childFile : currentFolder.contents) {
				if (!childFile.isDeleted) {
					if (childFile.isDir) {
						subFolders.offer(childFile.path);
					} else if (!ConfigFile.isConfigFile(childFile.fileName())) {
						files.add(new FileModel(childFile.path, childFile.bytes, FileModel.TYPE_FILE));
						count++;
						bytes += childFile.bytes;
					} else if (ConfigFile.isNCrypedBox(childFile.fileName())
							&& !(cloudPath.equals(currentPath))) {
						curFolderModel.type |= FileModel.TYPE_ENCRYPTED_FOLDER;
					}
				}
			}
			// Folders enter the result only when shared or encrypted; plain folders appear only
			// through their files.
			if (curFolderModel.isEncrypted() || curFolderModel.isShared()) {
				files.add(curFolderModel);
			}

			if (listener != null) {
				// Reports cumulative bytes and file count after each folder; after files of 10 and
				// 30 bytes this calls onProgress(40, 2).
				listener.onProgress(bytes, count);
			}
			root = false;
		}

		return files;
	}

	public void getDelta(final OnDeltaLoadingListener onDeltaLoadingListener) throws DataException {
		if (null == onDeltaLoadingListener) {
			throw new NullPointerException("onDeltaLoadingListener can't be null");
		}
		throw new IllegalStateException("Not implemented yet.");
	}

	@Override
	public String getUserID() throws ConnectionException {
		try {
			// Every SDK failure here, including server errors, is reported as ConnectionException.
			Account account = mApi.accountInfo();
			return String.valueOf(account.uid);
		} catch (DropboxException e) {
			L.e(TAG, e);
			throw new ConnectionException();
		}
	}

	/**
	 * Returns null for a null entry. Folders take the listing hash and take their shared flag from
	 * the folder icon, compared case-insensitively; files take their revision as the hash and are
	 * never shared, so getHash means different things for the two kinds.
	 */
	private CloudFile entryToDropboxCloudFile(Entry entry) {
		if (entry == null) {
			return null;
		}
		CloudFile cloudFile = new DropboxCloudFile(new File(entry.path));
		cloudFile.setDirectory(entry.isDir);
		if (cloudFile.isDirectory()) {
			cloudFile.setHash(entry.hash);
			cloudFile.shared = SHARED_FOLDER_ICON.equalsIgnoreCase(entry.icon);
		} else {
			cloudFile.shared = false;
			cloudFile.setHash(entry.rev);
		}
		cloudFile.setSize(entry.bytes);

		return cloudFile;
	}

	/**
	 * Returns {key, secret} only when both are non-empty; otherwise null, so buildSession creates
	 * an unlinked session.
	 */
	private String[] getKeys() {
		LocalStorage localStorage = LocalStorage.getInstance();
		L.d(TAG, "getKeys");
		localStorage.log();
		String key = localStorage.getDropboxAccessKeyName();
		String secret = localStorage.getDropboxAccessSecretName();
		if (CommonUtil.isNotEmpty(key) && CommonUtil.isNotEmpty(secret)) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	private void storeKeys(String key, String secret) {
		// Save the access key for later
		LocalStorage localStorage = LocalStorage.getInstance();
		// Read back by getKeys when the next session is built.
		localStorage.setDropboxAccessSecretName(secret);
		localStorage.setDropboxAccessKeyName(key);
	}

	private void clearKeys() {
		LocalStorage.getInstance().clearDropBoxKeys();
	}

	/**
	 * With stored tokens the session starts already linked, so isLinked is true without a new auth
	 * flow; without them, link() must be called first.
	 */
	private AndroidAuthSession buildSession() {
		L.d(TAG, "buildSession");
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;
		String[] stored = getKeys();
		if (stored != null) {
			L.d(TAG, " session build successfully " + this);
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
		} else {
			L.d(TAG, " stored keys are empty");
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}
		return session;
	}

}
