// Stand-in for the Dropbox SDK v1 DropboxAPI (the SDK is not served and Dropbox can't be reached).
// A folder of this machine stands for the Dropbox account: the Java system property
// "dropbox.stub.root" (default: java.io.tmpdir + "/dropbox-stub"). Paths are Dropbox paths ("/" is
// that folder) and, as on Dropbox, their case is ignored. A file's rev comes from its modification
// time and length; a listed folder's hash from its children's names and revs. Replaced and deleted
// files are kept, under their rev, in the hidden sibling folder ".<root name>-revisions", for
// revisions and restore. Errors are DropboxServerException with the HTTP code Dropbox would give.
package com.dropbox.client2;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    /**
     * This Entry lacks several fields of the SDK's Entry, such as modified, clientMtime, mimeType,
     * size, root and thumbExists, so only the fields declared here can be read.
     */
    public static class Entry {
        public String path;
        public boolean isDir;
        public long bytes;
        public String rev;
        /** Only on a listed folder; changes when its children change. */
        public String hash;
        public String icon;
        public boolean isDeleted;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * This Account holds only displayName and uid, whereas the SDK's Account also carries country,
     * quota and referral link.
     */
    public static class Account {
        public final String displayName;
        public final long uid;

        private Account(String displayName, long uid) {
            this.displayName = displayName;
            this.uid = uid;
        }
    }

    public static class DropboxFileInfo {
        private final Entry mMetadata;

        private DropboxFileInfo(Entry metadata) {
            mMetadata = metadata;
        }

        public Entry getMetadata() {
            return mMetadata;
        }

        /** Size of the whole file, also when only a range of it is read. */
        public long getFileSize() {
            return mMetadata.bytes;
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        private final DropboxFileInfo mInfo;
        private final long mLength;

        private DropboxInputStream(InputStream in, long length, DropboxFileInfo info) {
            super(in);
            mLength = length;
            mInfo = info;
        }

        public DropboxFileInfo getFileInfo() {
            return mInfo;
        }
    }

    public class UploadRequest {
        private final String mPath;
        private final InputStream mIn;
        private final long mLength;
        private final ProgressListener mListener;
        private volatile boolean mAborted;

        private UploadRequest(String path, InputStream in, long length, ProgressListener listener) {
            mPath = path;
            mIn = in;
            mLength = length;
            mListener = listener;
        }

        public Entry upload() throws DropboxException {
            assertLinked();
            File tmp = null;
            try {
                File history = history();
                history.mkdirs();
                tmp = File.createTempFile("upload", null, history);
                OutputStream out = new FileOutputStream(tmp);
                try {
                    transfer(mIn, out, mLength, mListener, this);
                } finally {
                    out.close();
                }
                return entry(place(tmp, mPath));
            } catch (IOException e) {
                throw new DropboxIOException(e);
            } finally {
                if (tmp != null) {
                    tmp.delete();
                }
            }
        }

        /** Stops upload(), which then throws a DropboxException, and keeps the old file. */
        public void abort() {
            mAborted = true;
        }
    }

    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    public Account accountInfo() throws DropboxException {
        assertLinked();
        File root = root();
        // Both values come from the local folder rather than an account: the name is the folder's
        // name, and the uid is its absolute path's hashCode read as an unsigned 32-bit number.
        return new Account(root.getName(), root.getAbsolutePath().hashCode() & 0xffffffffL);
    }

    /**
     * With list, a folder's entry has its contents and hash; when hash is the caller's, the folder
     * is unchanged and a 304 DropboxServerException is thrown. fileLimit is not enforced.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        assertLinked();
        if (rev != null && rev.length() > 0) {
            return revision(path, source(path, rev));
        }
        File file = existing(path);
        Entry entry = entry(file);
        if (list && file.isDirectory()) {
            entry.contents = new ArrayList<Entry>();
            StringBuilder state = new StringBuilder();
            for (File child : children(file)) {
                Entry childEntry = entry(child);
                entry.contents.add(childEntry);
                state.append(child.getName()).append('/').append(childEntry.rev).append('\n');
            }
            entry.hash = md5(state.toString());
            if (entry.hash.equals(hash)) {
                throw new DropboxServerException(304, "Not Modified: " + path);
            }
        }
        return entry;
    }

    /** Entries under path whose name contains query, ignoring case; deleted files are not searched. */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted)
            throws DropboxException {
        assertLinked();
        List<Entry> found = new ArrayList<Entry>();
        List<File> folders = new ArrayList<File>();
        folders.add(existing(path));
        String lowerQuery = query.toLowerCase();
        for (int i = 0; i < folders.size(); i++) {
            for (File child : children(folders.get(i))) {
                if (child.isDirectory()) {
                    folders.add(child);
                }
                if (child.getName().toLowerCase().contains(lowerQuery)
                        && (fileLimit <= 0 || found.size() < fileLimit)) {
                    found.add(entry(child));
                }
            }
        }
        return found;
    }

    /** range is an HTTP byte range: "-N" the last N bytes, "A-" or "A-B" from byte A (to B). */
    public DropboxInputStream getFileStream(String path, String rev, String range)
            throws DropboxException {
        assertLinked();
        File file = source(path, rev);
        Entry entry = revision(path, file);
        try {
            if (range == null) {
                return new DropboxInputStream(new FileInputStream(file), entry.bytes,
                        new DropboxFileInfo(entry));
            }
            int dash = range.indexOf('-');
            long start = dash == 0 ? Math.max(0, entry.bytes - Long.parseLong(range.substring(1)))
                    : Long.parseLong(range.substring(0, dash));
            long end = dash == 0 || dash == range.length() - 1 ? entry.bytes
                    : Math.min(entry.bytes, Long.parseLong(range.substring(dash + 1)) + 1);
            byte[] bytes = new byte[(int) Math.max(0, end - start)];
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                in.seek(start);
                in.readFully(bytes);
            } finally {
                in.close();
            }
            return new DropboxInputStream(new ByteArrayInputStream(bytes), bytes.length,
                    new DropboxFileInfo(entry));
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    public DropboxFileInfo getFile(String path, String rev, String range, OutputStream os,
            ProgressListener listener) throws DropboxException {
        DropboxInputStream in = getFileStream(path, rev, range);
        try {
            try {
                transfer(in, os, in.mLength, listener, null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return in.getFileInfo();
    }

    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
            ProgressListener listener) {
        return new UploadRequest(path, is, length, listener);
    }

    /** A deleted file is kept, so that revisions and restore can bring it back. */
    public void delete(String path) throws DropboxException {
        assertLinked();
        try {
            remove(existing(path));
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    public Entry createFolder(String path) throws DropboxException {
        assertLinked();
        File folder = find(path);
        if (folder.exists()) {
            throw new DropboxServerException(403, "There is already a folder at " + path);
        }
        folder.mkdirs();
        return entry(folder);
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        assertLinked();
        File from = existing(fromPath);
        File to = destination(from, toPath);
        if (!from.renameTo(to)) {
            throw new DropboxIOException(new IOException("Cannot move " + fromPath + " to " + toPath));
        }
        return entry(to);
    }

    public Entry copy(String fromPath, String toPath) throws DropboxException {
        assertLinked();
        File from = existing(fromPath);
        File to = destination(from, toPath);
        try {
            copyTree(from, to);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return entry(to);
    }

    /**
     * The current file first (or, once it is deleted, a deleted entry), then its kept revisions,
     * newest first. revLimit <= 0 means all of them.
     */
    public List<Entry> revisions(String path, int revLimit) throws DropboxException {
        assertLinked();
        File file = find(path);
        File[] kept = revisions(path).listFiles();
        List<Entry> list = new ArrayList<Entry>();
        if (file.isFile()) {
            list.add(entry(file));
        } else if (file.isDirectory() || kept == null || kept.length == 0) {
            throw new DropboxServerException(404, "No revisions of " + path);
        } else {
            Entry deleted = new Entry();
            deleted.path = path;
            deleted.isDeleted = true;
            list.add(deleted);
        }
        if (kept != null) {
            Arrays.sort(kept, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
                }
            });
            for (File old : kept) {
                list.add(revision(path, old));
            }
        }
        return revLimit > 0 && list.size() > revLimit ? list.subList(0, revLimit) : list;
    }

    /** Makes revision rev the file's content again, as a new rev; the replaced content is kept. */
    public Entry restore(String path, String rev) throws DropboxException {
        assertLinked();
        File file = find(path);
        if (file.isFile() && rev.equals(rev(file))) {
            return entry(file);
        }
        File old = new File(revisions(path), rev);
        if (!old.isFile()) {
            throw new DropboxServerException(404, "No revision " + rev + " of " + path);
        }
        try {
            File tmp = File.createTempFile("restore", null, history());
            try {
                Files.copy(old.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return entry(place(tmp, path));
            } finally {
                tmp.delete();
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /** Also fails as the SDK's calls over the network do while the device has no connection. */
    private void assertLinked() throws DropboxException {
        // An unlinked session gives a 401 DropboxServerException in this stub, whereas the SDK
        // throws DropboxUnlinkedException.
        if (!mSession.isLinked()) {
            throw new DropboxServerException(401, "Unauthorized: the session is not linked");
        }
        NetworkInfo network = ((ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new DropboxIOException(new UnknownHostException("api.dropbox.com"));
        }
    }

    private static File root() {
        File root = new File(System.getProperty("dropbox.stub.root",
                System.getProperty("java.io.tmpdir") + "/dropbox-stub")).getAbsoluteFile();
        root.mkdirs();
        return root;
    }

    /** Where replaced and deleted files are kept: a hidden sibling of the root, outside the tree. */
    private static File history() {
        File root = root();
        return new File(root.getParentFile(), "." + root.getName() + "-revisions");
    }

    /** The kept revisions of a path, one file per rev, in a folder named after the path. */
    private static File revisions(String path) {
        return new File(history(), md5(path.toLowerCase()));
    }

    /** The file at a Dropbox path; each name matches ignoring case, as Dropbox does. */
    private static File find(String path) {
        File file = root();
        for (String name : path.split("/")) {
            if (name.length() == 0) {
                continue;
            }
            File next = new File(file, name);
            String[] names = next.exists() ? null : file.list();
            if (names != null) {
                for (String other : names) {
                    if (other.equalsIgnoreCase(name)) {
                        next = new File(file, other);
                    }
                }
            }
            file = next;
        }
        return file;
    }

    private static File existing(String path) throws DropboxServerException {
        File file = find(path);
        if (!file.exists()) {
            throw new DropboxServerException(404, "Not Found: " + path);
        }
        return file;
    }

    /** The target of a move or copy: it must not exist already (other than as the source). */
    private static File destination(File from, String toPath) throws DropboxServerException {
        File existing = find(toPath);
        if (existing.exists() && !existing.equals(from)) {
            throw new DropboxServerException(403, "There is already a file at " + toPath);
        }
        int slash = toPath.lastIndexOf('/');
        File to = new File(find(toPath.substring(0, slash)), toPath.substring(slash + 1));
        to.getParentFile().mkdirs();
        return to;
    }

    private static String path(File file) {
        String path = file.getAbsolutePath().substring(root().getAbsolutePath().length());
        return path.length() == 0 ? "/" : path;
    }

    private static String rev(File file) {
        return String.format("%x%012x", file.lastModified(), file.length());
    }

    private static Entry entry(File file) {
        Entry entry = new Entry();
        entry.path = path(file);
        entry.isDir = file.isDirectory();
        // A folder linked in from elsewhere (a symbolic link) stands for a folder shared with this account.
        entry.icon = !entry.isDir ? "page_white" : Files.isSymbolicLink(file.toPath()) ? "folder_user" : "folder";
        if (!entry.isDir) {
            entry.bytes = file.length();
            entry.rev = rev(file);
        }
        return entry;
    }

    /** The file holding revision rev of path: the current file when rev is empty or its own. */
    private static File source(String path, String rev) throws DropboxServerException {
        File file = find(path);
        if (file.isFile() && (rev == null || rev.length() == 0 || rev.equals(rev(file)))) {
            return file;
        }
        File old = new File(revisions(path), rev == null ? "" : rev);
        if (rev == null || rev.length() == 0 || !old.isFile()) {
            throw new DropboxServerException(404, "Not Found: " + path + (rev == null ? "" : " " + rev));
        }
        return old;
    }

    /** The entry of the current file, or of a kept revision of path (its rev is its name). */
    private static Entry revision(String path, File source) {
        if (source.equals(find(path))) {
            return entry(source);
        }
        Entry entry = new Entry();
        entry.path = path;
        entry.icon = "page_white";
        entry.bytes = source.length();
        entry.rev = source.getName();
        return entry;
    }

    private static List<File> children(File folder) {
        File[] children = folder.listFiles();
        List<File> list = children == null ? new ArrayList<File>() : Arrays.asList(children);
        Collections.sort(list);
        return list;
    }

    /** Keeps a file's content under its rev and removes it; a folder's files are each kept. */
    private static void remove(File file) throws IOException {
        if (file.isDirectory()) {
            for (File child : children(file)) {
                remove(child);
            }
            if (!file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
        } else {
            File kept = new File(revisions(path(file)), rev(file));
            kept.getParentFile().mkdirs();
            if (!file.renameTo(kept)) {
                throw new IOException("Cannot keep " + file + " in " + kept);
            }
        }
    }

    /** Puts tmp at path, keeping the file it replaces; the result always gets a new rev. */
    private static File place(File tmp, String path) throws IOException, DropboxServerException {
        File target = find(path);
        if (target.isDirectory()) {
            throw new DropboxServerException(403, "There is a folder at " + path);
        }
        long before = target.lastModified();
        if (target.exists()) {
            remove(target);
        }
        target.getParentFile().mkdirs();
        if (!tmp.renameTo(target)) {
            throw new IOException("Cannot write " + target);
        }
        if (target.lastModified() <= before) {
            target.setLastModified(before + 1000);
        }
        return target;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : children(from)) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** Copies in to out, telling listener after each block; an aborted upload stops it. */
    private void transfer(InputStream in, OutputStream out, long total, ProgressListener listener,
            UploadRequest upload) throws IOException, DropboxException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int read;
        do {
            if (upload != null && upload.mAborted) {
                throw new DropboxException("Upload aborted");
            }
            read = in.read(buffer);
            if (read > 0) {
                out.write(buffer, 0, read);
                done += read;
            }
            if (listener != null && (read > 0 || done == 0)) {
                listener.onProgress(done, total);
            }
        } while (read >= 0);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
