/*
 * Shows one centred line of text giving the page count of the Document passed to open, and clears
 * it on close; it keeps no reference to the document.
 */
package com.vallavio.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.vallavio.R;

/**
 * The view PDFViewActivity shows once a document is open. The PDF library in use does not render
 * pages, so this tells how many pages the document has.
 */
public class PDFReaderController extends TextView {

    public PDFReaderController(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void open(Document document) {
        int pages = document.GetPageCount();
        // getQuantityString picks the plural form from the first pages and fills the format with
        // the second, so 1 gives the singular form with 1 in it.
        setText(getResources().getQuantityString(R.plurals.pdf_page_count, pages, pages));
    }

    public void close() {
        setText(null);
    }
}
