/*
 * Manages the app's working directories and offers file helpers. The static initializer calls
 * initialize(null), which creates the cache, favorite and mail directories on external storage. A
 * later initialize(context) also sets up the private project and audit directories and calls
 * checkUpFile. Other methods read these shared static File fields, so they depend on that setup
 * having run. The rest covers recursive deletion, path building and splitting, MIME and icon
 * lookup by extension, MD5 checks, and naming of conflicted or numbered copies.
 */
package com.vallavio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.provider.NccContent;
import com.vallavio.storage.LocalStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    public static final String TAG = FileUtil.class.getSimpleName();

    private static final String CACHE_DIRECTORY = ".cache";
    private static final String FAVORITE_DIRECTORY = ".favorite_files";
    private static final String PROJECT_DIRECTORY = "vallaVio";
    private static final String FOR_AUDIT = "audit";
    private static final String FOR_MAIL = ".mail";

    /**
     * Shared directory handles. The static initializer sets the cache, favorite and mail
     * directories, while sProjectDirectory and sAuditDirectory stay null until initialize receives
     * a Context.
     */
    private static File sCacheDirectory = null;
    private static File sProjectDirectory;
    private static File sAuditDirectory;
    private static File sFavoriteDirectory;
    private static File sMailDirectory;

    private static final String UP_FILE = "..";

    private FileUtil() {
    }

    static {
        initialize(null);
    }

    /**
     * Deletes the contents but keeps dir itself. A null dir, or one whose listing is null because
     * it is not a directory or can't be read, is ignored.
     */
    public static void clearDir(File dir) {
        if (dir == null || dir.list() == null) {
            return;
        }
        for (File f : dir.listFiles()) {
            delete(f);
        }
    }

    public static void clearCache() {
        L.d(TAG, "clearCache");
        clearDir(sCacheDirectory);
        clearDir(sMailDirectory);
    }

    /**
     * Each call yields a new path: a 30-character random name inside the private app directory.
     * Nothing is created on disk here.
     */
    public static String generateKeyStoragePath(Context context) {
        L.d(TAG, "generateKeyStoragePath");

        RandomString randomString = new RandomString(30);
        return new File(context.getDir(PROJECT_DIRECTORY, Context.MODE_PRIVATE), randomString.nextString()).toString();
    }

    /**
     * Removes the whole private project directory, which also holds sProjectDirectory and the
     * audit folder. It then empties the external cache, mail and favorite directories but leaves
     * those folders in place.
     */
    public static void unlink(Context context) {
        L.d(TAG, "unlink");
        delete(context.getDir(PROJECT_DIRECTORY, Context.MODE_PRIVATE));
        clearDir(sCacheDirectory);
        clearDir(sMailDirectory);
        clearDir(sFavoriteDirectory);
    }

    /**
     * Works depth-first: children go first because a directory must be empty before File.delete
     * can remove it.
     */
    public static void delete(File f) {
        if (f == null) {
            return;
        }
        L.d(TAG, "delete: " + f);

        if (f.isDirectory() && f.list() != null) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        }

        deleteWithRename(f);
    }

    /**
     * Renames the file to its own path followed by the current millis digits, then deletes the
     * renamed entry, which frees the original name at once. If renameTo fails, the delete targets
     * a path that does not exist and the original stays in place.
     */
    public static void deleteWithRename(File file) {
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(to);
        to.delete();
    }

    /**
     * Always returns an empty directory: an existing one is cleared, and a missing one is created
     * with mkdir, which does not create parent folders.
     */
    private static File createSubDir(File folder, String dirName) {
        File dir = new File(folder, dirName);
        L.d(TAG, "creating  " + dir.getPath());

        if (dir.exists()) {
            L.d(TAG, "dir exists - clear");
            clearDir(dir);
        } else {
            L.d(TAG, "dir not exists - create");
            dir.mkdir();
        }
        return dir;
    }

    public static void initialize(Context context) {
        L.d(TAG, "initialize");

        if (context != null) {
            sProjectDirectory = new File(context.getDir(PROJECT_DIRECTORY, Context.MODE_PRIVATE), PROJECT_DIRECTORY);
            if (!sProjectDirectory.exists()) {
                sProjectDirectory.mkdir();
            }

            sAuditDirectory = new File(sProjectDirectory, FOR_AUDIT);
            if (!sAuditDirectory.exists()) {
                sAuditDirectory.mkdir();
            }

            // make sure the ".." entry exists in the cloud storage table
            checkUpFile(context);
        }

        // The cache directory is rebuilt only when it is unset or gone, so its contents survive
        // repeated initialize calls.
        if (sCacheDirectory == null || !sCacheDirectory.exists()) {
            sCacheDirectory = createSubDir(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY);
        }

        if (sFavoriteDirectory == null) {
            sFavoriteDirectory = new File(Environment.getExternalStorageDirectory(), FAVORITE_DIRECTORY);
        }
        if (!sFavoriteDirectory.exists()) {
            sFavoriteDirectory.mkdirs();
        }
        // Unlike the cache, the mail directory goes through createSubDir every time, so each
        // initialize call empties it.
        sMailDirectory = createSubDir(Environment.getExternalStorageDirectory(), FOR_MAIL);
    }

    /**
     * localFile is joined by plain string concatenation, so it is expected to start with a
     * separator; for example, the dropbox folder plus "/docs/a.txt" gives .../dropbox/docs/a.txt.
     * Only the parent folders are created, never the file itself.
     */
    public static File getFavoriteFile(Context context, String localFile, String cloudProvider) throws IOException {
        File providerFolder = new File(sFavoriteDirectory.getPath(), cloudProvider);
        // mkdirs returns false on failure and also when the folder appeared in the meantime.
        // forceMkdir then returns quietly if a directory is there and throws IOException
        // otherwise.
        if (!providerFolder.exists() && !providerFolder.mkdirs()) {
            FileUtils.forceMkdir(providerFolder);
        }

        File res = new File(providerFolder.getPath() + localFile);
        // Rejects values such as "/../x" that resolve outside the provider folder, before any
        // directory is created for them.
        if (!isWithin(providerFolder, res)) {
            throw new IOException("path outside of " + providerFolder.getPath() + ": " + localFile);
        }
        if (!res.exists()) {
            File parentDir = res.getParentFile();
            if (parentDir == null) {
                throw new IOException(" parent of " + res.getPath());
            }

            if (!parentDir.mkdirs()) {
                FileUtils.forceMkdir(parentDir);
            }
        }
        return res;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended so that /a/bc does not count as lying within /a/b.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * getFilePath replaces any of these characters with '_'; for example, "a?b<c>.txt" becomes
     * "a_b_c_.txt".
     */
    private static Pattern namePattern = Pattern.compile("[<>?]");

    /**
     * Returns a location only and does not create the file. Both directories are recreated if
     * something removed them after initialization.
     */
    public static File getFilePath(String fileName, boolean forMail) {
        if (sCacheDirectory == null) {
            sCacheDirectory = createSubDir(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY);
        }
        if (!sCacheDirectory.exists()) {
            sCacheDirectory.mkdirs();
        }
        if (!sMailDirectory.exists()) {
            sMailDirectory.mkdirs();
        }

        Matcher m = namePattern.matcher(fileName);
        String validName = m.replaceAll("_");

        File file;
        if (forMail) {
            file = new File(sMailDirectory, validName);
        } else {
            file = new File(sCacheDirectory, validName);
        }

        L.d(TAG, "getFilePath: " + file);
        return file;
    }

    /**
     * If a plain file sits at the audit path, it is moved aside and deleted, and a directory is
     * made in its place.
     */
    public static File getAuditFile(String name) {
        if (sAuditDirectory == null) {
            sAuditDirectory = new File(sProjectDirectory, FOR_AUDIT);
        }
        if (sAuditDirectory.exists()) {
            if (!sAuditDirectory.isDirectory()) {
                FileUtil.deleteWithRename(sAuditDirectory);
                sAuditDirectory.mkdirs();
            }
        } else {
            sAuditDirectory.mkdirs();
        }

        return new File(sAuditDirectory, name);
    }

    /**
     * Strips any query part, takes the text from the last dot, cuts it at '%' or '/', lower-cases
     * it and drops the dot before asking MimeTypeMap. For example, "Photo.JPG?dl=1" looks up
     * "jpg". A name with no dot returns null, and so does an extension MimeTypeMap doesn't know.
     */
    public static String getFileMimeType(String fileName) {
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        if (fileName.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = fileName.substring(fileName.lastIndexOf("."));
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(ext.toLowerCase().substring(1));
        }
    }

    public static String getMailDirectoryPath() {
        if (!sMailDirectory.exists()) {
            sMailDirectory.mkdirs();
        }
        return sMailDirectory.getAbsolutePath();
    }

    public enum ExternalStorageAccessType {
        WRITABLE, READABLE, NONE
    }

    /**
     * The first matching suffix wins and matching is case-sensitive, so "A.PDF" falls through to
     * ic_file.
     */
    public static int getNewDrawableResourceIcon(String f) {
        // if fileName = ai, set icon to R.drawable.ic_ai
        if (f.endsWith(".ai"))
            return R.drawable.ic_ai;
            // if fileName = .avi, .mp4, .mpeg, .mpg, .3gp, .wmv, .mov, set icon
            // to R.drawable.ic_video
        else if (f.endsWith(".avi") || f.endsWith(".mp4") || f.endsWith(".mpeg")
                || f.endsWith(".mpg") || f.endsWith(".3gp")
                || f.endsWith(".wmv") || f.endsWith(".mov"))
            return R.drawable.ic_video;
            // if fileName = .c .cpp .java .h .hpp .py .php .rb .sql .html .htm
            // .css .js, set icon to R.drawable.ic_code
        else if (f.endsWith(".cpp") || f.endsWith(".c") || f.endsWith(".java")
                || f.endsWith(".h") || f.endsWith(".hpp") || f.endsWith(".py")
                || f.endsWith(".php") || f.endsWith(".rb") || f.endsWith(".sql")
                || f.endsWith(".html") || f.endsWith(".htm")
                || f.endsWith(".css") || f.endsWith(".js"))
            return R.drawable.ic_code;
            // if fileName = .doc .docx .dotx .rtf, set icon to R.drawable.ic_word
        else if (f.endsWith(".doc") || f.endsWith(".docx") || f.endsWith(".dotx")
                || f.endsWith(".rtf"))
            return R.drawable.ic_word;
            // if fileName = .exe, set icon to R.drawable.ic_exe
        else if (f.endsWith(".exe"))
            return R.drawable.ic_exe;
            // if fileName = .jpeg, .png, .bmp, .jpg, set icon to R.drawable.ic_image
        else if (f.endsWith(".jpeg") || f.endsWith(".png") || f.endsWith(".bmp")
                || f.endsWith(".jpg"))
            return R.drawable.ic_image;
            // if fileName = .mid, .mp3, .wav, .wma, set icon to R.drawable.ic_sound
        else if (f.endsWith(".mid") || f.endsWith(".mp3") || f.endsWith(".wav")
                || f.endsWith(".wma"))
            return R.drawable.ic_sound;
            // if fileName = .txt, set icon to R.drawable.ic_txt
        else if (f.endsWith(".txt"))
            return R.drawable.ic_txt;
            // if fileName = .xls, .xlsx, set icon to R.drawable.ic_excel
        else if (f.endsWith(".xls") || f.endsWith(".xlsx"))
            return R.drawable.ic_excel;
            // if fileName = .ppt, .pptx, set icon to R.drawable.ic_ppt
        else if (f.endsWith(".ppt") || f.endsWith(".pptx"))
            return R.drawable.ic_ppt;
            // if fileName = .pdf, set icon to R.drawable.ic_pdf
        else if (f.endsWith(".pdf"))
            return R.drawable.ic_pdf;
            // if fileName = .psd, set icon to R.drawable.ic_psd
        else if (f.endsWith(".psd"))
            return R.drawable.ic_psd;
            // if fileName = .zip, .rar, .7z, set icon to R.drawable.ic_compressed
        else if (f.endsWith(".zip") || f.endsWith(".rar") || f.endsWith(".7z"))
            return R.drawable.ic_compressed;

        return R.drawable.ic_file;
    }

    /**
     * Case-sensitive like the icon lookup. .rtf gets the Word icon there but is not counted as an
     * office file here.
     */
    public static boolean isOfficeFile(String f) {
        return f.endsWith(".doc") || f.endsWith(".docx") || f.endsWith(".dotx") ||
                f.endsWith(".xls") || f.endsWith(".xlsx") ||
                f.endsWith(".ppt") || f.endsWith(".pptx");
    }

    public static int getDrawableResourceIcon(String fileName) {
        return FileUtil.getNewDrawableResourceIcon(fileName);
    }

    /**
     * Overwrites any existing content, and FileWriter encodes with the platform default charset.
     * The writer is closed even when write throws.
     */
    public static void writeToFile(File file, String data) throws IOException {
        // If file does not exists, then create it
        if (!file.exists()) {
            file.createNewFile();
        }
        FileWriter fw = new FileWriter(file.getPath());
        BufferedWriter bw = new BufferedWriter(fw);
        try {
            bw.write(data);
        } finally {
            bw.close();
        }
    }

    /**
     * Looks for any row whose parent id is -1, and only when none exists inserts a directory entry
     * named ".." with that parent, so repeated calls keep a single such row. A null cursor counts
     * as no row.
     */
    public static void checkUpFile(Context context) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(NccContent.CloudStorage.CONTENT_URI, NccContent.CloudStorage.PROJECTION,
                NccContent.CloudStorage.Columns.PARENT_ID + "=" + String.valueOf(-1), null, null);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
        }

        if (!exists) {
            CloudFile upFile = new DropboxCloudFile(new File(UP_FILE));
            upFile.setParentId(-1L);
            upFile.setDirectory(true);
            resolver.insert(NccContent.CloudStorage.CONTENT_URI, upFile.toContentValues());
        }
    }

    /**
     * Maps MEDIA_MOUNTED to WRITABLE, MEDIA_MOUNTED_READ_ONLY to READABLE, and every other state
     * to NONE.
     */
    public static ExternalStorageAccessType checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ? ExternalStorageAccessType.WRITABLE :
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ? ExternalStorageAccessType.READABLE : ExternalStorageAccessType.NONE;
    }

    /**
     * Returns false for a null or empty expected digest, a null file, or a digest that can't be
     * computed. Otherwise it compares the hex strings ignoring case, so upper-case input still
     * matches.
     */
    public static boolean checkMD5(String md5, File updateFile) {
        if (md5 == null || md5.equals("") || updateFile == null) {

            L.e(TAG, "MD5 String NULL or UpdateFile NULL");

            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            L.e(TAG, "calculatedDigest NULL");
            return false;
        }

        L.d(TAG, "Calculated digest: " + calculatedDigest);
        L.d(TAG, "Provided digest: " + md5);

        return calculatedDigest.equalsIgnoreCase(md5);
    }

    public static File getAuditDirectory() {
        return sAuditDirectory;
    }

    /**
     * Returns null when MD5 is unavailable or the file can't be opened, but rethrows a read error
     * as RuntimeException. Once the stream is open, it is closed either way.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            L.e(TAG, e);
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            L.e(TAG, e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0a gives 31 hex digits; the %32s padding and the space-to-zero
            // replacement restore 32.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ','0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * Builds the cumulative prefixes of a slash path: "/a/b/c" splits to ["", a, b, c] and yields
     * ["/a", "/a/b", "/a/b/c"]. The first segment is always skipped, which is the empty one when
     * the path starts with '/'. "/" splits to nothing and returns null, and a path with no slash
     * comes back unchanged in a one-element array.
     */
    public static String[] getSplitPaths(String path) {
        String[] folders = (path).split("/");
        String[] paths;
        if (folders.length == 0) {
            return null;
        } else if (folders.length == 1) {
            return new String[] {path};
        } else {
            StringBuilder pathBuilder = new StringBuilder();
            paths = new String[folders.length - 1];
            for (int i = 1; i < folders.length; i++) {
                pathBuilder.append("/").append(folders[i]);
                paths[i - 1] = pathBuilder.toString();
            }
        }
        return paths;
    }

    /**
     * Adds a '/' only when it is missing: ("/dir", "f") and ("/dir/", "f") both give "/dir/f".
     */
    public static String appendToPath(String path, String fileName) {
        if (!path.endsWith("/")){
            path = path + "/";
        }
        return path + fileName;
    }

    /**
     * Shared formatter for the date part of conflicted copy names.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Keeps a double extension that ends in .zip together. "data.csv.zip" becomes base "data" with
     * extension ".csv.zip", giving "data(NAME's conflicted copy yyyy-MM-dd).csv.zip", where NAME
     * is the computer name from LocalStorage and the date is today's. A single "a.zip" is split
     * normally, and the "> 0" test leaves dot-files such as ".profile" without an extension.
     */
    public static File generateConflictedCopyFile(File originalFile) {
        String originalName = originalFile.getName();
        String extention = "";
        if (originalName.endsWith(".zip") &&
                originalName.substring(0, originalName.length() - 4).lastIndexOf(".") > 0){
            originalName = originalName.substring(0, originalName.length() - 4);
            extention += ".zip";
        }
        if (originalName.lastIndexOf(".") > 0) {
            extention = originalName.substring(originalName.lastIndexOf("."), originalName.length()) + extention;
            originalName = originalName.substring(0, originalName.lastIndexOf("."));
        }

        String newName = originalName + "(" + LocalStorage.getInstance().getComputerName() + "'s conflicted copy " +
                SIMPLE_DATE_FORMAT.format(new Date()) + ")" + extention;
        return new File(originalFile.getParent(), newName);
    };

    /**
     * Splits the name exactly as generateConflictedCopyFile does and inserts " - index" before the
     * extension: ("data.csv.zip", 2) gives "data - 2.csv.zip" and ("notes", 3) gives "notes - 3".
     */
    public static File incrementFileName(File originalFile, int index) {
        String originalName = originalFile.getName();
        String extention = "";
        if (originalName.endsWith(".zip") &&
                originalName.substring(0, originalName.length() - 4).lastIndexOf(".") > 0){
            originalName = originalName.substring(0, originalName.length() - 4);
            extention += ".zip";
        }
        if (originalName.lastIndexOf(".") > 0) {
            extention = originalName.substring(originalName.lastIndexOf("."), originalName.length()) + extention;
            originalName = originalName.substring(0, originalName.lastIndexOf("."));
        }

        String newName = originalName + " - " + index + extention;
        return new File(originalFile.getParent(), newName);
    };
}
