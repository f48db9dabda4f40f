/*
 * Streams a PDF from the URL in the "url" extra and shows it in a PDFReaderController. Each
 * onResume shows a wait layout, initialises Global, builds a new controller and runs LoadPdfTask.
 * The task opens the HTTP stream and then the document off the main thread, and onPostExecute
 * either maps the result code to a message or swaps the content to the controller. onPause cancels
 * the task, closes the controller, queues StreamClose and removes temp files, so each pause-resume
 * pair reopens the document from scratch. m_doc and m_stream are created once and reused by every
 * load.
 */
package com.vallavio.ui.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.vallavio.R;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.widget.PDFReaderController;
import com.vallavio.util.L;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFHttpStream;

import mobi.ixmerio.ui.WaitView;

public class PDFViewActivity extends BaseCheckPinDDActivity {

    public static final String URL = "url";
    public static final String TAG = "PDFViewActivity";
    private PDFReaderController m_vPDF = null;
    /**
     * Shared by LoadPdfTask and StreamClose and never reassigned, so each load closes and reopens
     * the same instance.
     */
    private Document m_doc = new Document();
    private PDFHttpStream m_stream = new PDFHttpStream();

    @Override
    protected void onPause() {
        L.d(TAG, "pause");
        // cancel(false) does not interrupt the background work; the task notices it only at the
        // isCancelled check between opening the stream and opening the document.
        if (mTask != null) mTask.cancel(false);
        L.d(TAG, "view close");
        if (m_vPDF != null) m_vPDF.close();

        // StreamClose closes the document and the stream: AsyncTask runs it after the load task,
        // so not while the load still opens them.
        new StreamClose().execute();

        L.d(TAG, "remove temp files");
        Global.removeTempFiles(this);
        L.d(TAG, "RemoveTmp");
        Global.RemoveTmp();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        L.d(TAG, "resume");
        loadPdf();
        initNccHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate");
    }

    LoadPdfTask mTask;
    private void loadPdf() {
        L.d(TAG, "loadPdf");
        // The wait layout stays up until onPostExecute replaces it with the controller on success.
        setContentView(R.layout.wait);
        WaitView wait = (WaitView) findViewById(R.id.wait_view);
        wait.startWaiting();
        Global.Init(this);
        m_vPDF = new PDFReaderController(PDFViewActivity.this);

        final String url = getIntent().getStringExtra(URL);

        mTask = new LoadPdfTask();
        L.d(TAG, "start open task");
        mTask.execute(url);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class LoadPdfTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // The same Document is reused across loads, so any previously opened document is
            // closed before the new open.
            m_doc.Close();
            Integer erroCode;
            final String url = params[0];
            L.d(TAG, "Open Stream " + url);
            // A nonzero result from the stream open is returned unchanged. A cancellation between
            // the two steps returns 255. Otherwise the result is the code from OpenStream, called
            // with a null password.
            if((erroCode = m_stream.open(url)) == 0) {
                L.d(TAG, "Document Open Stream");
                if (isCancelled()) {
                    erroCode = 255;
                } else {
                    erroCode = m_doc.OpenStream(m_stream, null);
                    L.d(TAG, "error code = " + erroCode);
                }
            }
            return erroCode;
        }

        @Override
        protected void onPreExecute() {
            setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Integer erroCode) {
            if (isCancelled()) return;

            // 0 shows the document. -1, -2, -3 and -10 toast and finish. -500 and -403 show
            // dialogs with their own text. Any other code at or below -400 shows the negated code,
            // so -404 becomes "404" with empty detail. Anything else, such as 255 or -5, finishes
            // silently.
            switch (erroCode) {
                case 0:
                    break;
                case -10:
                    showCentreToast("access denied or invalid file path");
                    finish();
                    return;
                case -3:
                    showCentreToast("damaged or invalid format");
                    finish();
                    return;
                case -2:
                    showCentreToast("unknown encryption");
                    finish();
                    return;
                case -1:
                    showCentreToast("password need ");
                    finish();
                    return;

                case -500:
                    // Error dialogs end the activity only through onPromptErrorClick, when a
                    // dialog button is pressed.
                    dialogShowMessage(getString(R.string.error),
                            getString(R.string.server_error, "500", getString(R.string.server_internal_error)),
                            onPromptErrorClick
                    );
                    return;

                case -403:
                    dialogShowMessage(getString(R.string.error),
                            getString(R.string.server_error, "403", getString(R.string.access_denied)),
                            onPromptErrorClick
                    );
                    return;

                default:
                    if(erroCode <= -400){
                        dialogShowMessage(getString(R.string.error),
                                getString(R.string.server_error, String.valueOf(-erroCode), ""),
                                onPromptErrorClick
                        );
                    } else {
                        finish();
                    }
                    return;
            }
            L.d(TAG, "open doc");
            // The controller gets the opened document before it becomes the content view.
            m_vPDF.open(m_doc);

            L.d(TAG, "setContentView");

            setContentView(m_vPDF);

            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class StreamClose extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            L.d(TAG, "doc close");
            if (m_doc != null) m_doc.Close();
            L.d(TAG, "stream close");
            if (m_stream != null) {
                try {
                    // Throwable is caught so a failure while closing cannot crash the background
                    // thread.
                    m_stream.close();
                } catch (Throwable e) {
                    L.e(TAG, e);
                }
            }
            return null;
        }
    }

    /**
     * Shared click handler for all server-error dialogs; any button closes the viewer.
     */
    DialogInterface.OnClickListener onPromptErrorClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PDFViewActivity.this.finish();
        }
    };

}
