/*
 * Stand-in for the Radaee PDF library's Document (com.radaee.pdf.Document), which is not served. It does
 * not render: it checks that the fetched data is a PDF it could open and counts its pages (those written
 * as plain "/Type /Page" objects, not those packed in compressed object streams).
 */
package com.radaee.pdf;

import com.radaee.util.PDFHttpStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int mPageCount = -1;

    /**
     * Reads the whole stream. Returns 0 when opened, -1 when the document is encrypted and no
     * password was given, -2 when a password was given (decrypting is not supported) and -3 when
     * the data is not a PDF.
     */
    public int OpenStream(PDFHttpStream stream, String password) {
        Close();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        String text = new String(data.toByteArray(), Charset.forName("ISO-8859-1"));
        // The header may come after up to 1024 bytes of other data.
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            return -3;
        }
        if (text.contains("/Encrypt")) {
            return password == null ? -1 : -2;
        }
        Matcher matcher = PAGE.matcher(text);
        mPageCount = 0;
        while (matcher.find()) {
            mPageCount++;
        }
        return 0;
    }

    /** The number of pages of the open document, or -1 when none is open. */
    public int GetPageCount() {
        return mPageCount;
    }

    public void Close() {
        mPageCount = -1;
    }
}
