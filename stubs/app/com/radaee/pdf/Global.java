/*
 * Stand-in for the Radaee PDF library's Global (com.radaee.pdf.Global), which is not served. It only keeps
 * the folder for the library's temporary files and empties it.
 */
package com.radaee.pdf;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public class Global {

    /** Where PDFHttpStream keeps the documents it fetches; set by Init. */
    public static File tmp_dir;

    public static void Init(Activity activity) {
        tmp_dir = tmpDir(activity);
        tmp_dir.mkdirs();
    }

    /** Deletes the temporary files in the folder set by Init. */
    public static void RemoveTmp() {
        deleteFiles(tmp_dir);
    }

    /** Deletes the temporary files kept for the given context. */
    public static void removeTempFiles(Context context) {
        deleteFiles(tmpDir(context));
    }

    private static File tmpDir(Context context) {
        return new File(context.getCacheDir(), "pdf");
    }

    private static void deleteFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
