/*
 * Stand-in for the Radaee PDF library's PDFHttpStream (com.radaee.util.PDFHttpStream), which is not
 * served. Fetches a URL into a temporary file (in Global.tmp_dir) and reads it back from the start.
 */
package com.radaee.util;

import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDFHttpStream {

    private File mFile;
    private InputStream mIn;

    /**
     * Returns 0 when the document was fetched, the negated HTTP status on an HTTP error, or -10
     * when the URL could not be read.
     */
    public int open(String url) {
        close();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) {
                return -status;
            }
            mFile = File.createTempFile("stream", ".pdf", Global.tmp_dir);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(mFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            mIn = new FileInputStream(mFile);
            return 0;
        } catch (IOException e) {
            close();
            return -10;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the next bytes of the fetched document; -1 at its end or when nothing is open. */
    public int read(byte[] buffer) {
        try {
            return mIn == null ? -1 : mIn.read(buffer);
        } catch (IOException e) {
            return -1;
        }
    }

    /** Drops the fetched document. */
    public void close() {
        if (mIn != null) {
            try {
                mIn.close();
            } catch (IOException e) {
                // the file is deleted below anyway
            }
            mIn = null;
        }
        if (mFile != null) {
            mFile.delete();
            mFile = null;
        }
    }
}
