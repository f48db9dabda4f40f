package com.vallavio.ui.activity.base;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.storage.LocalStorage;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.ProgressDialogFragment;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base {@link Activity} for all NccActivity.
 * <p/>
 * This activity is {@link RequestManager.RequestListener} to easily deal with
 * DataDroid requests in {@link Activity} subclasses.
 * 
 */
public abstract class BaseDataDroidActivity extends SherlockFragmentActivity implements
        RequestManager.RequestListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Keeps the DataDroid requests started here in mRequestList. The listener is reattached on
     * resume and detached on pause, and the progress indicator shows while the list is non-empty.
     */
    public static final String TAG = BaseDataDroidActivity.class.getSimpleName();

    private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";
    private static final String DIALOG_FRAGMENT_TAG_MESSAGE = "DIALOG_FRAGMENT_TAG_MESSAGE";

    private static final String DIALOG_FRAGMENT_TAG_CONNECTION_ERROR = "DIALOG_FRAGMENT_TAG_CONNECTION_ERROR";
    private static final String DIALOG_FRAGMENT_TAG_UNKNOWN_ERROR = "DIALOG_FRAGMENT_TAG_UNKNOWN_ERROR";
    private static final String DIALOG_FRAGMENT_TAG_CONTACTING_SERVER = "DIALOG_FRAGMENT_TAG_CONTACTING_SERVER";

    protected CloudProviderRequestManager mRequestManager;
    protected ArrayList<Request> mRequestList;

    /**
     * True until the first onResume, then false between onResume and onPause.
     */
    protected boolean pause = true;
    private boolean mPinDisabled = false;

    private View mBackMenuButton;
    private View mSlidingMenuButton;
    protected View mHomeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "onCreate");
        if (getIntent().getData() != null) {
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this runs in onCreate
        // before a subclass calls setContentView.
        boolean isActionBar = true;
        if (isActionBar) {
            // Setup action bar for indeterminate progress
            requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
            setSupportProgressBarIndeterminate(true);
            setSupportProgressBarIndeterminateVisibility(false);
        }
        // Initialize the request manager
        mRequestManager = CloudProviderRequestManager.from(this);

        // Restoring the list lets requests started before recreation be picked up again in
        // onResume. A missing key gives null, which becomes an empty list.
        if (savedInstanceState != null) {
            mRequestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);

            if (mRequestList == null) {
                mRequestList = new ArrayList<Request>();
            }
        } else {
            mRequestList = new ArrayList<Request>();
        }
        getWindow().setBackgroundDrawableResource(R.color.adv_opts_background);

        // Paired with NccApplication.pop in onDestroy.
        NccApplication.push(this);
    }

    public void initNccHome() {
        mSlidingMenuButton = findViewById(R.id.action_bar_sliding_toggle);
        mBackMenuButton = findViewById(R.id.action_bar_sliding_back);
        mHomeButton = findViewById(R.id.action_bar_home);
        if (mHomeButton != null) {
            mHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionBarHomePressed();
                }
            });
        }
    }

    /**
     * Exactly one of the back and sliding buttons is visible. Both views must have been found by
     * initNccHome, which runs in onStart.
     */
    public void setBackVisible(boolean visibility) {
        mBackMenuButton.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        mSlidingMenuButton.setVisibility(!visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The home button finishes with RESULT_CANCELED only while the back button is showing.
     * Otherwise the press is ignored here.
     */
    public void onActionBarHomePressed() {
        if (isBackVisible()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public boolean isBackVisible() {
        return mBackMenuButton.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart, after the subclass onCreate has set the layout, so the action bar views
        // can be found.
        initNccHome();
    }

    @Override
    protected void onResume() {
        L.d(TAG, "onResume");
        super.onResume();
        pause = false;
        int size = 0;
        // If checking a request throws OutOfMemoryError, the whole list is cleared and the loop
        // stops.
        for (int i = 0; i < mRequestList.size(); i++) {
            Request request = mRequestList.get(i);
            try {
                mRequestManager.isRequestInProgress(request);
            } catch (OutOfMemoryError e) {
                L.e(TAG, e);
                mRequestList.clear();
                break;
            }
            // A request still in progress gets this activity as listener again. A finished one is
            // dropped through requestFinished, which hides the progress once none is left (its
            // result is not delivered), and i-- keeps the index on the element that shifted into
            // its slot. Example: with [A, B] where A is finished, removing A at i=0
            // moves B to index 0, and i-- makes the next pass read it.
            if (mRequestManager.isRequestInProgress(request)) {
                // Add request listener if an operation is in progress
                mRequestManager.addRequestListener(this, request);
                size++;
            } else {
                // Remove finished request from list
                try {
                    requestFinished(request);
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                i--;
            }
        }
        // size counts reattached requests; when none were, the list is emptied and the progress
        // indicator hides.
        if (size == 0) {
            mRequestList.clear();
        }
        setSupportProgressBarIndeterminateVisibility(mRequestList.size() > 0);
    }


    public void showCentreToast(int resID) {
        Toast msg = Toast.makeText(this, resID, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
        msg.show();
    }

    public void showCentreToast(String smsg) {
        Toast msg = Toast.makeText(this, smsg, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
        msg.show();
    }

    public void showMessage(String title, String message) {
        MessageDialogFragment dlg = new MessageDialogFragment(title, message);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dlg, "MessageDialogFragment");
        // commitAllowingStateLoss avoids an IllegalStateException when this runs after
        // onSaveInstanceState; the dialog may then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        L.d(TAG, "onPause");
        pause = true;
        super.onPause();
        // Remove request listener
        if (!mRequestList.isEmpty()) {
            // Listeners are re-added per request in onResume, so while paused this activity
            // receives no results. onResume then treats those requests as finished.
            mRequestManager.removeRequestListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NccApplication.pop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save request list
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, mRequestList);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        requestFinished(request);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Connection errors also show a dialog; dialogShowConnectionError adds one only if none is
        // under its tag.
        requestFinished(request);

        dialogShowConnectionError();
    }

    @Override
    public void onRequestDataError(Request request) {
        requestFinished(request);
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        requestFinished(request);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns no loader; a subclass that calls startLoader has to override this to supply one.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Execute a request (wrapper around {@link RequestManager}) and show the
     * indeterminate progress indicator.
     * 
     * @param request {@link Request} to execute
     */
    protected void executeWithProgress(Request request) {
        // Execute request
        execute(request);

        // Show progress
        setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * Execute a request (wrapper around {@link RequestManager}) with the given listener.
     * 
     * @param request {@link Request} to execute
     * @param listener listener notified about the request result
     */
    public void executeWithListener(Request request, RequestManager.RequestListener listener) {
        // The request is added to the list only if not already running, so re-executing a running
        // request does not add a second entry. This activity is not the listener here, so the
        // entry leaves the list only in onResume, unless the given listener calls requestFinished.
        if (!mRequestManager.isRequestInProgress(request)) {
            mRequestList.add(request);
        }
        mRequestManager.execute(request, listener);
    }

    /**
     * Execute a request (wrapper around {@link RequestManager}).
     * 
     * @param request {@link Request} to execute
     */
    protected void execute(Request request) {
        // Same duplicate guard as executeWithListener. Every outcome callback on this activity
        // ends in requestFinished.
        if (!mRequestManager.isRequestInProgress(request)) {
            mRequestList.add(request);
        }
        mRequestManager.execute(request, this);
    }

    public boolean isRequestRunning(int requestType) {
        // Any Throwable during the scan, such as the list changing mid-iteration, is swallowed and
        // reported as not running.
        try {
            for (Request request : mRequestList) {
                if (request.getRequestType() == requestType
                        && mRequestManager.isRequestInProgress(request)) {
                    return true;
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Start a Loader (wrapper around {@link LoaderManager}).
     * 
     * @param id Id of the {@link Loader} to start
     * @param args Arguments used by the {@link Loader}
     */
    protected void startLoader(int id, Bundle args) {
        LoaderManager loaderManager = getSupportLoaderManager();
        // initLoader would keep an existing loader with its old args, so restartLoader is used to
        // apply the new args.
        if (loaderManager.getLoader(id) == null) {
            loaderManager.initLoader(id, args, this);
        } else {
            loaderManager.restartLoader(id, args, this);
        }
    }

    /**
     * Wrapper around {@link DialogFragment#dismissAllowingStateLoss()} for a dialog based on
     * {@link DialogFragment}.
     * 
     * @param tag {@link String} used as a tag when calling
     *            {@link FragmentManager#findFragmentByTag(String)}
     */
    protected void dismissDialog(String tag) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            // Assumes whatever is stored under the tag is a DialogFragment; anything else throws
            // ClassCastException.
            DialogFragment df = (DialogFragment) prev;
            df.dismissAllowingStateLoss();
        }
    }

    /**
     * Called when a {@link Request} is finished (used by
     * {@link BaseDataDroidActivity#onRequestFinished(Request, Bundle)},
     * {@link BaseDataDroidActivity#onRequestConnectionError(Request, int)},
     * {@link BaseDataDroidActivity#onRequestDataError(Request)} and
     * {@link BaseDataDroidActivity#onRequestCustomError(Request, Bundle)}).
     * 
     * @param request {@link Request} finished
     */
    protected void requestFinished(Request request) {
        if (mRequestList.contains(request)) {
            try {
                mRequestList.remove(request);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        // Progress and the contacting-server dialog are hidden only once the last tracked request
        // ends. An untracked request still reaches this check.
        if (mRequestList.isEmpty()) {
            // Stop showing progress
            setSupportProgressBarIndeterminateVisibility(false);
            dialogDismissContactingServer();
        }
    }

    /**
     * Show a dialog with a connection error message, unless one is already shown.
     */
    protected void dialogShowConnectionError() {
        MessageDialogFragment newFragment = (MessageDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(DIALOG_FRAGMENT_TAG_CONNECTION_ERROR);
        if (newFragment == null) {
            newFragment = new MessageDialogFragment("Error",
                    "Please check your internet connection");
            newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_CONNECTION_ERROR);
        }
    }

    /**
     * Show a dialog with an unknown error message.
     */
    protected void dialogShowUnknownError() {
        MessageDialogFragment newFragment = new MessageDialogFragment("Error", "Unknown error");
        newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_UNKNOWN_ERROR);
    }

    /**
     * Show a dialog with a "Contacting server" message and a progress indicator.
     */
    protected void dialogShowContactingServer(String message) {
        L.d(TAG, "show connecting dialog ");
        dialogShowContactingServer(message, true, null);
    }

    /**
     * Show a dialog with a "Contacting server" message and a progress indicator.
     * 
     * @param cancelable Sets whether this dialog is canceable with the
     *            {@link KeyEvent#KEYCODE_BACK BACK} key.
     * 
     */
    protected void dialogShowContactingServer(String message, boolean cancelable) {
        dialogShowContactingServer(message, cancelable, null);
    }

    /**
     * Show a dialog with a "Contacting server" message and a progress indicator.
     * 
     * @param cancelable Sets whether this dialog is canceable with the
     *            {@link KeyEvent#KEYCODE_BACK BACK} key.
     * @param onCancelListener {@link DialogInterface.OnCancelListener} to use.
     */
    protected void dialogShowContactingServer(String message, boolean cancelable,
            DialogInterface.OnCancelListener onCancelListener) {
        // Any existing dialog under this tag is dismissed first, so the newest message replaces
        // the old one instead of stacking.
        ProgressDialogFragment existDialog = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(DIALOG_FRAGMENT_TAG_CONTACTING_SERVER);
        if (existDialog != null) {
            existDialog.dismissAllowingStateLoss();
        }
        ProgressDialogFragment newFragment = new ProgressDialogFragment("Contacting Server",
                message);
        newFragment.setCancelable(cancelable);
        newFragment.setOnCancelListener(onCancelListener);
        L.d(TAG, "show connecting dialog ");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(newFragment, DIALOG_FRAGMENT_TAG_CONTACTING_SERVER);
        // Committed with state loss allowed, like showMessage, so it can be called from a request
        // callback after onSaveInstanceState.
        ft.commitAllowingStateLoss();
    }

    /**
     * Hide the dialog created with {@link BaseDataDroidActivity#dialogShowContactingServer(String)}
     */
    protected void dialogDismissContactingServer() {
        L.d(TAG, "dismiss connecting dialog ");
        dismissDialog(DIALOG_FRAGMENT_TAG_CONTACTING_SERVER);
    }

    protected void dialogShowMessage(String title, String message) {
        MessageDialogFragment newFragment = new MessageDialogFragment(title, message);
        newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_MESSAGE);
    }

    protected void dialogShowMessage(String title, String message,
            DialogInterface.OnClickListener onClickListener) {
        MessageDialogFragment newFragment = new MessageDialogFragment(title, message,
                onClickListener);
        newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_MESSAGE);
    }

    protected void dialogDismissMessage() {
        dismissDialog(DIALOG_FRAGMENT_TAG_MESSAGE);
    }

    protected LocalStorage getLocalStorage() {
        return LocalStorage.getInstance();
    }

    protected void setPinDisabled(boolean pinDisabled) {
        mPinDisabled = pinDisabled;
    }
}
