/*
 * Main screen of the app. It lets the user browse the linked cloud storage one folder at a time,
 * and open, mail, share, upload and favorite files, and change folder and file policies. Folder
 * contents come from the local content provider through one CursorLoader. Background Requests
 * refresh that data and report back through onRequestFinished and the three error callbacks, each
 * of which dispatches on the request type. Multi-step flows are chained through dialogs: their
 * PROMPT_* ids and REQUEST_PARAM_* bundles come back in onOkay, onSelect and onCancel. The current
 * folder path lives in local storage, mCurrentUIState decides which views are visible, and long
 * folder operations report through ProgressHandle.
 */
package com.vallavio.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.cloudprovider.dropbox.DropboxCloudProvider;
import com.vallavio.config.ErrorCode;
import com.vallavio.dao.CloudFileService;
import com.vallavio.dao.DaoPolicyService;
import com.vallavio.dao.IdentityService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.listener.OnFileActionsListener;
import com.vallavio.model.FileDownloadMode;
import com.vallavio.model.FileModel;
import com.vallavio.model.FolderPolicy;
import com.vallavio.model.Identity;
import com.vallavio.model.NccKey;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.operation.cloudprovider.DownloadFileOperation;
import com.vallavio.operation.cloudprovider.GetNestedFilesOperation;
import com.vallavio.operation.cloudprovider.UploadOperation;
import com.vallavio.operation.vallavio.DecryptOperation;
import com.vallavio.operation.vallavio.DownEncryptUploadOperation;
import com.vallavio.operation.vallavio.FolderPolicyOperation;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.service.FolderPolicyService;
import com.vallavio.service.ValidateService;
import com.vallavio.storage.KeyStorage;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.adapter.FileListAdapter;
import com.vallavio.ui.dialog.ContextMenuDialog;
import com.vallavio.ui.dialog.EnterFolderNameDialog;
import com.vallavio.ui.dialog.FileCountProgressDialog;
import com.vallavio.ui.dialog.FileProgressDialog;
import com.vallavio.ui.dialog.FolderOperationProgressDialog;
import com.vallavio.ui.dialog.MessageDialogFragment;
import com.vallavio.ui.dialog.ProgressDialogFragment;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.SelectFolderDialog;
import com.vallavio.ui.dialog.SelectIdentityDialog;
import com.vallavio.ui.dialog.VerifyDialog;
import com.vallavio.ui.dialog.WarningAbortPromptDialog;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.ui.fragment.NccProMigrationDialogFragment;
import com.vallavio.ui.widget.NccSlidingMenu;
import com.vallavio.util.AccountUtil;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.Contacts;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;
import com.vallavio.util.MigrationToProHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mobi.ixmerio.ui.WaitView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the listeners for linking, list clicks, row actions, folder selection, progress stop,
 * retained dialog results and the migration decision, so every dialog and request in the flows
 * below reports back to this one activity.
 */
public class MainActivity extends BaseCheckPinDDActivity implements CloudProvider.OnLinkListener,
                                                                    AdapterView.OnItemClickListener,
                                                                    OnFileActionsListener,
                                                                    SelectFolderDialog.OnSelectListener,
                                                                    FileProgressDialog.OnStopProcessListener,
                                                                    BaseRetainDialog.OnDialogListener,
																	NccProMigrationDialogFragment.MigrationDecisionListener{

    /**
     * Indices of the file long-press menu. They must match the order of the labels built in
     * onLongClick, because the clicked index alone selects the action.
     */
    private static final int CONTEXT_MENU_ID_EMAIL   = 0;
    private static final int CONTEXT_MENU_ID_DELETE  = 1;
    private static final int CONTEXT_MENU_ID_TRUSTED_SHARE = 2;
    private static final int CONTEXT_MENU_ID_UPLOAD = 3;

    private static final int CONTEXT_MENU_ID_OFFLINE = 4;
    /**
     * Action tag put on a comment request when a file is made a favorite. onGetComment sends
     * results with this tag to onGetCommentFavorites instead of opening the file.
     */
    public static final String ACTION_FAV_STORE = "Action favorite store";

    /**
     * Tag under which the trusted-share progress fragment is added. The cancel listener,
     * onGetPasswordFinished and the error callbacks look the fragment up by this tag to dismiss
     * it.
     */
    private static final String DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO = "DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO";

    /**
     * Ids for showDialog. onCreateDialog builds one error AlertDialog for each of them and throws
     * for any other id.
     */
    private static final int DIALOG_DOWNLOAD_FILE_FAILED = 0x01;
    private static final int DIALOG_TRUSTED_SHARE_ERROR = 0x03;
    private static final int DIALOG_ERROR_CONNECTION = 0x04;
    private static final int DIALOG_TRUSTED_SHARE_FORBIDDEN = 0x05;
    private static final int DIALOG_FORBIDDEN = 0x06;
    private static final int DIALOG_DECRYPT_FAILED = 0x07;


    /**
     * Ids given to progress dialogs. onStopProcess sends the same cancel broadcast for all three.
     */
    private static final int PROGRESS_DOWNLOAD = 0x00;
    private static final int PROGRESS_COUNT_FILES = 0x01;
    private static final int PROGRESS_FOLDER_OPERATION = 0x02;

    /**
     * The only loader id. onCreateLoader, onLoadFinished and onLoaderReset throw
     * IllegalArgumentException for any other id.
     */
    private static final int LOADER_ID_GET_FILES = 1;

    /**
     * Loader argument keys: the parent row id, the parent path used as the filter prefix, the
     * filter text, and whether to load favorites instead of a folder.
     */
    private static final String LOADER_BUNDLE_ARG_PARENT_ID = "LOADER_BUNDLE_ARG_PARENT_ID";
    private static final String LOADER_BUNDLE_ARG_PARENT_PATH = "LOADER_BUNDLE_ARG_PARENT_PATH";
    private static final String LOADER_BUNDLE_ARG_FILTER = "LOADER_BUNDLE_ARG_FILTER";
    private static final String LOADER_BUNDLE_ARGS_FAVORITE = "LOADER_BUNDLE_ARGS_FAVORITE";

    /**
     * Action names stored under REQUEST_PARAM_ACTION. They let a flow that was interrupted for
     * re-authentication be replayed by onReAuthenticate or onSsoReAuthFinished.
     */
    private static final String ACTION_UPLOAD = "action upload";
    private static final String ACTION_CHANGE_POLICY = "action change policy";
    private static final String ACTION_CHANGE_IDENTITY = "action change identity";
	private static final String ACTION_OPEN_IN_SECURE_VIEW = "action open in secure";

    /**
     * Prompt ids handed to dialogs. They come back in onOkay, onSelect and onCancel, where each
     * one selects the next step of its flow.
     */
    public static final int PROMPT_DBX_TOKEN = 1;
    public static final int PROMPT_OVERWRITE = 2;
    public static final int PROMPT_REQUEST_KEY = 3;
    public static final int PROMPT_VERIFY_DIALOG = 4;
    public static final int PROMPT_CHANGE_POLICY_DIALOG = 5;
    public static final int PROMPT_CHANGE_IDENTITY = 6;
    public static final int PROMPT_ASSIGN_OWNERSHIP = 7;
    public static final int PROMPT_MAKE_FAVORITE = 8;
    public static final int PROMPT_REMOVE_FAVORITE = 9;
    public static final int PROMPT_RE_AUTHENTICATE = 10;
    public static final int PROMPT_RE_VERIFY = 11;
    public static final int PROMPT_OVERWRITE_CHANGE_FILE_POLICY = 12;
    public static final int PROMPT_SHARED_SUB_FOLDER = 13;

    /**
     * Bundle and request keys that carry a flow's data between its request, its dialogs and the
     * callback that resumes it. Writer and reader must use the same key.
     */
    public static final String REQUEST_PARAM_ACTION = "param action";
    public static final String REQUEST_PARAM_ACTION_ID = "param action id";
    public static final String REQUEST_PARAM_BUNDLE = "param bundle";
    public static final String REQUEST_PARAM_COMMENT = "param comment";
    public static final String REQUEST_PARAM_EMAIL = "param email";
    public static final String REQUEST_PARAM_FILE = "param file";
    public static final String REQUEST_PARAM_FOLDER = "param folder";
    public static final String REQUEST_PARAM_IDENTITY = "param identity";
    public static final String REQUEST_PARAM_IDENTITY_ID = "param identity_id";
    public static final String REQUEST_PARAM_OPEN = "param open";
    public static final String REQUEST_PARAM_PATH = "param path";
    public static final String REQUEST_PARAM_POLICY = "param policy";

    /**
     * Request code for DropBoxRequestTokenActivity. Its result continues the secure-view or
     * trusted-share flow in onActivityResult.
     */
    private static final int REQUEST_DBX_SERVER_TOKEN = 3;

    private static final String TAG = MainActivity.class.getSimpleName();
    public static final int REQUEST_SETTINGS = 1;

    /**
     * Null until the first switchUIState call, so that first call always applies its view changes.
     */
    private UIState mCurrentUIState;
    private WaitView mWaitView;
    // mList view for displaying files
    private ListView mListView;
    //  mList view for display ios-like list
    private SwipeListView mSwipeListView;
    // mLink and unlink button
    private ImageButton mLinkButton;
    // Message 
    private TextView mMessageTextView;
    // Aux view
    private View mLinkToDropboxView;

    private FileListAdapter mFileListAdapter;

    /**
     * Maps a folder's row id to the first visible list position at the moment the user left that
     * folder. onLoadFinished restores the position once on return and then removes the entry.
     */
    private SparseArray<Integer> mFirstRows;
    
    private NccSlidingMenu mSlidingMenu;

    /**
     * ProgressHandle bound to this activity. Its Messenger is handed to the encrypt, nested-count
     * and folder-policy operations so their progress messages reach the dialogs here.
     */
    private Handler mProgressHandler;
    
    private TextView mTitle;

    private View mNoInternetBanner;

	private MenuItem mSearchMenuItem;

	private SearchView mSearchView;

	private View mEmptyFavoriteFilesView;
	private View mNoIternetConnectionContainer;
	private View mFolderNoInternetContainer;

	/**
	 * True while the loader shows favorites rather than a folder. It is set in onCreateLoader and
	 * read by the menu, filter, empty-state and adapter code.
	 */
	private boolean mFavoriteLoader = false;

	/**
	 * Main-thread handler, used only to delay the list refresh after a delete.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Local storage flag. When it is set at start, onCreate shows the disabled-identities message
	 * once and then clears it.
	 */
	public static final String FISRT = "first";
    
    /**
     * Collapsing the search action view clears the filter, so the full listing comes back.
     */
    MenuItem.OnActionExpandListener onSearchCancel = new MenuItem.OnActionExpandListener() {
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			return true;
		}
		
		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			updateFilter(null);
			return true;
		}
	};
	
	/**
	 * Filters on every keystroke. Returning false from submit leaves the submit to the
	 * SearchView's default handling.
	 */
	SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			updateFilter(newText);
			return false;
		}
	};
	
	/**
	 * Closing the search also resets the filter. Returning false lets the SearchView finish
	 * closing itself.
	 */
	SearchView.OnCloseListener onCloseSearch = new SearchView.OnCloseListener() {
		@Override
		public boolean onClose() {
			updateFilter(null);
			return false;
		}
	};

	/**
	 * Builds the new folder path from the folder at the current location, adding a slash only when
	 * it is missing. For example, '/Docs' with 'New' gives '/Docs/New', and '/' with 'New' gives
	 * '/New'. onNewFolderCreated then opens the created folder.
	 */
	private EnterFolderNameDialog.OnNameSelectedListener onNewFolderNameEntered = new EnterFolderNameDialog.OnNameSelectedListener() {
		@Override
		public void onNameSelected(String name, boolean isPrivate) {
			CloudFile currentFolder = CloudFileService.from(MainActivity.this).findFileByPath(getLocalStorage().getCurrentLocation());
			String path = currentFolder.getPath();
			if (!path.endsWith("/")) {
				path += "/";
			}
			Request createFolderRequest = CloudProviderRequestFactory.newFolder(path + name, currentFolder, isPrivate);
			executeWithProgress(createFolderRequest);
		}
	};

	/**
	 * Messenger of the running FolderPolicyService, taken from onNewIntent or from
	 * COMMAND_CHANGE_POLICY_STARTED. onOperationBackground sends through it and does nothing while
	 * it is null.
	 */
	public Messenger folderServiceMessenger;
	public static final int REQUEST_SSO_RE_AUTH = 4;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d(TAG, "onCreate"+this);
        getLocalStorage().log();


        super.onCreate(savedInstanceState);

        getSupportLoaderManager();

		// setupContent must run before bindViews, because bindViews looks up views that
		// setupContent inflates and adds, including the swipe list that takes the id
		// android.R.id.list.
		setupContent();

        bindViews();
        bindData();

		// The message appears only once; clearing the flag keeps later starts from showing it
		// again.
		if(getLocalStorage().getBool(FISRT,false)){
			showDisableIdentities();
			getLocalStorage().setBool(FISRT, false);
		}

        // The sliding menu is created after the views exist. It starts disabled in the not-linked
        // state; switchUIState and the swipe listener toggle it later.
        mSlidingMenu = new NccSlidingMenu(this);
        mSlidingMenu.setSlidingEnabled(mCurrentUIState != UIState.NOT_LINK);

        // When linked, a file-list request that is already running is not started again: the DB
        // content is shown and the running request's result refreshes it. When not linked, an
        // empty auth token sends the user to SplashActivity and finishes; otherwise the link
        // screen is shown.
        if (mCloudProvider.isLinked()) {
            L.d(TAG, "isLinked");
            if (isRequestRunning(CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST)) {
                getCurrentCloudFile(false, false);
            } else {
                L.d(TAG, "REQUEST_TYPE_FI`LE_LIST isn't running... ");
                getCurrentCloudFile(true, false);
            }
        } else {
            L.d(TAG, "NOT isLinked");
            if (CommonUtil.isEmpty(getLocalStorage().getAuthToken())) {
                L.d(TAG, "auth token is empty");
                DropboxCloudProvider.clearInstance();
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            }else {
            	switchUIState(UIState.NOT_LINK);
			}
        }

        Contacts.getInstance(this); // load contacts;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The back control is shown only when the current location has a parent. For '/',
		// getParentFile returns null and back stays hidden.
		File parentFile = new File(getLocalStorage().getCurrentLocation()).getParentFile();
		setBackVisible(parentFile != null);
	}

	/**
	 * Only the first disabled identity is named in the message, however many there are; an empty
	 * list shows nothing.
	 */
	private void showDisableIdentities(){
		ArrayList<Identity> disabled = IdentityService.from(this).getDisabledActivities();
		if(disabled.size()>0){
			showMessage("", getString(R.string.unlink_corporate_message,disabled.get(0).getFriendlyName(),disabled.get(0).getRecoveryKeyLabel()));
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		L.d(TAG, "onNewIntent "+intent);
		// Intents that carry 'op data' come from a running folder operation. The activity shows
		// that operation's progress dialog, using the action's string id and the folder name, and
		// keeps the service's reply messenger in folderServiceMessenger for later background
		// requests.
		if(intent.hasExtra("op data")){
			Bundle opBundle = intent.getBundleExtra("op data");
			folderServiceMessenger = intent.getParcelableExtra("callback");
			int actionID = opBundle.getInt(MainActivity.REQUEST_PARAM_ACTION);
			String path = opBundle.getString(MainActivity.REQUEST_PARAM_PATH);
			FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(PROGRESS_FOLDER_OPERATION,getString(actionID),new File(path).getName(), opBundle);
			dlg.show(this.getSupportFragmentManager());

			// Acknowledges the service with COMMAND_RUN_FOREGROUND on the messenger it supplied.
			Message msg = Message.obtain();
			msg.what = FolderPolicyOperation.COMMAND_RUN_FOREGROUND;
			try {
				folderServiceMessenger.send(msg);
			} catch (RemoteException e) {
				L.e(TAG,e);
			}
		}

	}

	/**
	 * Builds the root layout in code. It holds the inflated activity_main, a SwipeListView whose
	 * rows open on swipe or long press, and four hidden overlays (no-internet banner, empty
	 * favorites, folder offline, no connection) that switchUIState and the banner methods reveal.
	 */
	private void setupContent() {
		RelativeLayout viewGroup = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_main,null);
        mSwipeListView = new SwipeListView(this,R.id.back, R.id.front);
        mSwipeListView.setSwipeOpenOnLongPress(true);
        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			
			@Override
			public void onMove(int position, float x) {
				super.onMove(position, x);
			}
			
			// Counts open rows. The sliding menu is disabled while any row is open and re-enabled
			// only when the count drops back to zero, so two open rows need two closes.
			@Override
			public void onOpened(int position, boolean toRight) {
				mOpenedSwipes++;
				mSlidingMenu.setSlidingEnabled(false);
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				mOpenedSwipes--;
				if(mOpenedSwipes == 0){
					mSlidingMenu.setSlidingEnabled(true);
				}
			}

			// A tap on a row's front view goes through the same onItemClick path as a normal list
			// click, with the position passed as both position and id.
			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);
				MainActivity.this.onItemClick(null, null, position, position);
			}
			
			// Positions at or past the adapter's count get no swipe, so rows after the file
			// entries cannot be opened.
			@Override
			public int onChangeSwipeMode(int position) {
				if(position >= mFileListAdapter.getCount()){
					return SwipeListView.SWIPE_MODE_NONE;
				}
				return SwipeListView.SWIPE_MODE_DEFAULT;
			}

			// A long press on a folder opens its policy menu. On a file it opens a five-item menu
			// whose last label is 'make favorite' when the file has no local revision and 'remove
			// favorite' otherwise; onFavorite makes the same distinction.
			@Override
			public boolean onLongClick(View view) {
				L.d(TAG, "onLongClick");
				final CloudFile cloudFile = (CloudFile)view.getTag();
				if(cloudFile.isDirectory()){
					onChangePolicyAction(cloudFile);
				}else{
                    String[] contextMenuItems = new String[] {getString(R.string.context_menu_email),
                            getString(R.string.context_menu_delete),
                            getString(R.string.context_menu_trusted),
							getString(R.string.context_menu_upload),
							getString(CommonUtil.isEmpty(cloudFile.getLocalRevision()) ? R.string.context_menu_make_fav : R.string.context_menu_remove_fav)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(cloudFile.getFriendlyName())
                    .setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	switch (which) {
							case CONTEXT_MENU_ID_EMAIL:
								onMailAction(cloudFile);
								break;
							case CONTEXT_MENU_ID_DELETE:
								onDeleteAction(cloudFile);
								break;
							case CONTEXT_MENU_ID_TRUSTED_SHARE:
								onTrustedShareAction(cloudFile);
								break;
							case CONTEXT_MENU_ID_UPLOAD:
								showFolderSelectDialog(cloudFile);
								break;
							case CONTEXT_MENU_ID_OFFLINE:
								onFavorite(cloudFile);
								break;
							default:
								break;
							}
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
				}
				return true;
			}
		});
        mSwipeListView.setCacheColorHint(Color.WHITE);
        mSwipeListView.setDivider(new ColorDrawable(Color.WHITE));
        getWindowManager().getDefaultDisplay();
        
        // The left offset leaves a revealed area 275 dp wide. For example, on a 1080 px screen
        // with density 3, 275 dp is 825 px, so the offset is 255 px.
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, r.getDisplayMetrics());
        mSwipeListView.setOffsetLeft(r.getDisplayMetrics().widthPixels - px);
        mSwipeListView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
        mSwipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        mSwipeListView.setVisibility(View.GONE);
        // The swipe list takes android.R.id.list, which is the id bindViews uses to find
        // mListView.
        mSwipeListView.setId(android.R.id.list);
		viewGroup.addView(mSwipeListView);

		getNoInetBanner(viewGroup);

		getEmptyFavoriteFiles(viewGroup);

		getInternetConnectionForFolder(viewGroup);

		getInternetConnectionContainer(viewGroup);

		setContentView(viewGroup);
	}

	/**
	 * Builds the no-internet banner in code: a centred text with an icon, pinned to the bottom of
	 * the root RelativeLayout and hidden until showNoInternetBanner runs.
	 */
	private void getNoInetBanner(ViewGroup rootView) {
		FrameLayout noInetLayout = new FrameLayout(this);
		rootView.addView(noInetLayout);
		RelativeLayout.LayoutParams noInetParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		noInetParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		noInetLayout.setLayoutParams(noInetParams);
		noInetLayout.setBackgroundColor(getResources().getColor(R.color.no_internet_banner_background));
		int padding = getResources().getDimensionPixelSize(R.dimen.no_internet_banner_pading);
		noInetLayout.setPadding(padding, padding, padding, padding);
		TextView noInetTextView = new TextView(this);
		noInetTextView.setText(R.string.no_internet_banner);
		noInetTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_thunderbolt), null, null, null);
		noInetTextView.setTextColor(getResources().getColor(R.color.adv_opts_background));
		noInetTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		FrameLayout.LayoutParams tvLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		tvLayoutParams.gravity = Gravity.CENTER;
		noInetTextView.setLayoutParams(tvLayoutParams);
		noInetTextView.setGravity(Gravity.CENTER);
		noInetLayout.addView(noInetTextView);
		mNoInternetBanner = noInetLayout;
		mNoInternetBanner.setVisibility(View.GONE);
	}

	/**
	 * Empty-favorites view, shown by switchUIState when the favorites listing is empty. Its
	 * learn-more text opens the help page in a browser.
	 */
	private void getEmptyFavoriteFiles(ViewGroup rootView) {
		mEmptyFavoriteFilesView = getLayoutInflater().inflate(R.layout.empty_favorite_files, null);
		mEmptyFavoriteFilesView.setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootView.addView(mEmptyFavoriteFilesView, layoutParams);
		mEmptyFavoriteFilesView.findViewById(R.id.empty_stared_files_learn_more_text_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleLearnMoreAbourOfflineFilesClick(view);
			}
		});
	}

	/**
	 * Full-screen no-connection overlay. switchUIState shows it only in the NO_INTERNET_CONNECTION
	 * state.
	 */
	private void getInternetConnectionContainer(ViewGroup rootView) {
		mNoIternetConnectionContainer = getLayoutInflater().inflate(R.layout.no_internet_connection, null);
		mNoIternetConnectionContainer.setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootView.addView(mNoIternetConnectionContainer, layoutParams);
	}

	/**
	 * Overlay for a folder that cannot be listed, shown in VIEW_FILES_OFFLINE and for an empty
	 * folder when there is no network.
	 */
	private void getInternetConnectionForFolder(ViewGroup rootView) {
		mFolderNoInternetContainer = getLayoutInflater().inflate(R.layout.no_internet_connection_for_folder, null);
		mFolderNoInternetContainer.setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootView.addView(mFolderNoInternetContainer, layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mSlidingMenu.init();
	}
    
    private void bindViews() {
        mLinkButton = (ImageButton) findViewById(R.id.activity_main_button_link);
        mListView = (ListView) findViewById(android.R.id.list);
        mMessageTextView = (TextView) findViewById(R.id.activity_main_text_view_message);
        mWaitView = (WaitView) findViewById(R.id.activity_main_wait);
        mLinkToDropboxView = findViewById(R.id.activity_main_link_to_dropbox_text_view);

        // This adapter is replaced in onLoadFinished every time the loader delivers, which is why
        // the action listener is set there again.
        mFileListAdapter = new FileListAdapter(MainActivity.this, false);
        mFileListAdapter.setOnFileActionsListener(this);
        mListView.setAdapter(mFileListAdapter);
        
        mListView.setOnItemClickListener(this);

        registerForContextMenu(mListView);
	    
	    mTitle = (TextView) findViewById(R.id.abs_title_custom);

		// The search view is built once here and attached to the menu item in onCreateOptionsMenu.
		// onPause and onResume detach and re-attach its query listener.
		mSearchView = getSearchView();
    }

     
    private void bindData() {    
	    // Registers this activity as the provider's link listener and creates the progress handler
	    // and the scroll-position map before any request can report back.
	    mCloudProvider.setOnLinkListener(this);
	    
	    mProgressHandler = new ProgressHandle(this);
	    
	    FileUtil.checkUpFile(this);
	    
	    mFirstRows = new SparseArray<Integer>();
    }
    
    /** 
     * Switches activity state and updates UI accordingly
     */
    private void switchUIState(UIState state) {
        L.d(TAG, "switchUIState: "+state);
        // A repeated state is ignored, so view changes happen only on a transition. Every
        // transition first re-syncs the sliding menu and hides the three overlays; then each case
        // shows what it needs.
        if (mCurrentUIState != state) {
            mCurrentUIState  = state;
            mSlidingMenu.setSlidingEnabled(state != UIState.NOT_LINK);
            mEmptyFavoriteFilesView.setVisibility(View.GONE);
			mNoIternetConnectionContainer.setVisibility(View.GONE);
			mFolderNoInternetContainer.setVisibility(View.GONE);
            
            switch (state) {
                case NOT_LINK:
                    mLinkButton.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
					stopWaiting();
					mMessageTextView.setVisibility(View.GONE);
                    mLinkToDropboxView.setVisibility(View.VISIBLE);
                    mMessageTextView.setText(R.string.activity_main_text_view_link_first);
                    setTitle(getString(R.string.LinkActivityTitle));
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20); 
                    break;

                case LOADING_FILES:
                    mLinkButton.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE); 
					startWaiting();
					mMessageTextView.setVisibility(View.GONE);
                    mLinkToDropboxView.setVisibility(View.GONE);
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    break;

                case VIEW_FILES:                	 
                    mLinkButton.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE); 
					stopWaiting();
					mMessageTextView.setVisibility(View.GONE);
                    mLinkToDropboxView.setVisibility(View.GONE);
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    break;

                // An empty folder shows one of three views: the empty-favorites view in favorites
                // mode, the folder-offline view when there is no network, or the 'empty' message
                // otherwise.
                case VIEW_FILES_EMPTY_DIR:
					if(mFavoriteLoader){
						mEmptyFavoriteFilesView.setVisibility(View.VISIBLE);
					}else{
						if(!CommonUtil.isNetworkAvailable(this)){
							mFolderNoInternetContainer.setVisibility(View.VISIBLE);
						}else{
							mMessageTextView.setVisibility(View.VISIBLE);
						}
					}
                    mLinkButton.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE); 
					stopWaiting();
                    mLinkToDropboxView.setVisibility(View.GONE);
                    mMessageTextView.setText(R.string.activity_main_text_view_empty);
                    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    break;

				case VIEW_FILES_OFFLINE:
					mLinkButton.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					stopWaiting();
					mFolderNoInternetContainer.setVisibility(View.VISIBLE);
					mLinkToDropboxView.setVisibility(View.GONE);
					mMessageTextView.setText(R.string.no_internet);
					mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
					break;

				// Only the overlay is shown; the list and the other views keep their previous
				// visibility. onBackPressed leaves this state by switching back to VIEW_FILES.
				case NO_INTERNET_CONNECTION:
					mNoIternetConnectionContainer.setVisibility(View.VISIBLE);
					break;
                default:
                    break;
            }
        }
    }

	private void startWaiting(){
		mWaitView.setVisibility(View.VISIBLE);
		mWaitView.startWaiting();
	}

	private void stopWaiting(){
		mWaitView.stopWaiting();
		mWaitView.setVisibility(View.GONE);
	}

    @Override
    protected void onResume() {
        L.d(TAG, "onResume");
        super.onResume();
        // An opened attachment (DecryptFileActivity) may rebuild the provider and takes its one
        // link listener.
        mCloudProvider = DropboxCloudProvider.getInstance(this);
        mCloudProvider.setOnLinkListener(this);
        mCloudProvider.onResume();

        L.d(TAG, "key: " + getLocalStorage().getPersonalIdentity());
        setSupportProgressBarIndeterminateVisibility(false);

        // While linked, token validation runs in ValidateService for as long as the screen is
        // resumed (onPause stops it), and the file info of the current location is refreshed.
        if (mCloudProvider.isLinked()) {
            startService(new Intent(this, ValidateService.class));
            startUpdateNCryptedBoxFiles(100);
        }

		// The query listener is re-attached here because onPause removes it.
		if(mSearchView != null) {
			mSearchView.setOnQueryTextListener(onQueryTextListener);
		}
    }
    
    @Override
    protected void onPause() {
		// The query listener is removed first so that nothing filters while paused. Leaving the
		// screen also broadcasts a cancel to running file processes and dismisses both progress
		// dialogs.
		if(mSearchView != null) {
			mSearchView.setOnQueryTextListener(null);
		}
        L.d(TAG, "onPause");
        super.onPause();
        mCloudProvider.onPause();
        stopService(new Intent(this, ValidateService.class));
        sendCancelBroadCast();
        dissmisProgessDialog();
		dismissFolderProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh, settings and new folder are added every time. The search item is added only
        // when it is missing, so recreating the menu does not duplicate it. onPrepareOptionsMenu
        // then decides what is visible.
        menu.add(0, R.id.activity_main_menu_refresh, 0, getString(R.string.activity_main_menu_refresh));
        menu.add(0, R.id.activity_main_menu_settings, 0, getString(R.string.activity_main_menu_settings));
        menu.add(0, R.id.activity_main_menu_new_folder, 0, getString(R.string.activity_main_menu_new_folder));

        if(menu.findItem(R.id.activity_main_menu_search) == null){
        	mSearchMenuItem = menu.add(0, R.id.activity_main_menu_search, 0, getString(R.string.activity_main_menu_search))
					.setIcon(R.drawable.abs__ic_search).setActionView(mSearchView).setOnActionExpandListener(onSearchCancel);
        	mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        
    	return true;
    }

	private SearchView getSearchView() {
		// The SearchView uses the action bar's themed context, white text, and a white hint at
		// alpha 170 of 255.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("Search for files…");
		searchView.setOnQueryTextListener(onQueryTextListener);
		searchView.setOnCloseListener(onCloseSearch);
		
		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(Color.argb(170, 255, 255, 255));
		searchText.setTextColor(getResources().getColor(android.R.color.white));
			
		return searchView;
	}

	/**
	 * Collapses the search item and clears the query. The query listener is detached while the
	 * query is cleared, so clearing it does not reach updateFilter through onQueryTextChange, and
	 * is put back afterwards.
	 */
	private void closeSearchView(){
		if(mSearchMenuItem != null){
			mSearchMenuItem.collapseActionView();
		}
		mSearchView.setOnQueryTextListener(null);
		mSearchView.setQuery(null, false);
		mSearchView.setOnQueryTextListener(onQueryTextListener);
	}

    private void updateFilter(String filter) {
        L.d(TAG, "updateFilter :"+filter);
        // Filtering applies only while a listing is shown; in any other state the text is ignored.
        // Favorites mode filters the favorites query. Otherwise the current folder's rows are
        // filtered in onCreateLoader by path prefix.
        if (mCurrentUIState == UIState.VIEW_FILES || mCurrentUIState == UIState.VIEW_FILES_EMPTY_DIR) {
            final CloudFileService fileService = CloudFileService.from(this);
            CloudFile file = fileService.findFileByPath(getLocalStorage().getCurrentLocation());
			if(mFavoriteLoader){
				showOfflineFiles(filter);
			}else if (file == null) {
                // not in DB; get the root folder
                loadFilesFromDB(2, "/", filter);
            } else {
                loadFilesFromDB(file.getId(), file.getPath(), filter);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Nothing changes before the first state switch. New folder is offered only when linked
        // and not in favorites. Refresh is hidden while not linked, while loading, and in
        // favorites mode.
        if (mCurrentUIState != null) {
			if(mCurrentUIState != UIState.NOT_LINK && !mFavoriteLoader){
				menu.findItem(R.id.activity_main_menu_new_folder).setVisible(true);
			}else{
				menu.findItem(R.id.activity_main_menu_new_folder).setVisible(false);
			}

			switch (mCurrentUIState) {
                case NOT_LINK:
                case LOADING_FILES:
                    menu.findItem(R.id.activity_main_menu_refresh).setVisible(false);
                    menu.findItem(R.id.activity_main_menu_settings).setVisible(true);
                    break;
                case VIEW_FILES:
                case VIEW_FILES_EMPTY_DIR:
                    menu.findItem(R.id.activity_main_menu_refresh).setVisible(!mFavoriteLoader);
                    menu.findItem(R.id.activity_main_menu_settings).setVisible(true);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
        	case android.R.id.home:
        		getTopFile();
                break;
            // Refresh passes clearHash as true, so the list request is built from the current
            // folder with its hash cleared.
            case R.id.activity_main_menu_refresh:
                Toast.makeText(this, "Refresh started", Toast.LENGTH_LONG).show();
                getCurrentCloudFile(true, true);
                break;
            case R.id.activity_main_menu_settings:
            	Intent intent = new Intent(this, SettingsFragmentActivity.class);
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;
            case R.id.activity_main_menu_new_folder:
            	showNewFolderDialog();
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
    
    @Override
    public void onActionBarHomePressed() {
    	// Home goes up one level when back is shown; otherwise it opens the sliding menu, if that
    	// is enabled.
    	if(isBackVisible()){
    		getTopFile();
    	}else if(mSlidingMenu.isSlidingEnabled()){
    		mSlidingMenu.toggle(true);
    	}
    }
    
    private void showNewFolderDialog() {
    	final EnterFolderNameDialog dlg = EnterFolderNameDialog.newInstance(getString(R.string.dlg_fld_name_title), getString(R.string.dlg_fld_name_msg_public));
        dlg.listener = onNewFolderNameEntered;
        dlg.show(getSupportFragmentManager());
    }

    @Override
    public void setTitle(CharSequence title) {
		// The title is mirrored into the custom action bar TextView. The int overload below routes
		// through this one so both stay in sync.
		super.setTitle(title);
		mTitle.setText(title);
    }
    
    @Override
    public void setTitle(int titleId) {
    	setTitle(getString(titleId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Unlinking inside settings is noticed here on return and triggers the full unlink.
            case REQUEST_SETTINGS:
                if (!mCloudProvider.isLinked()) {
                    unlink();
                }
                break;
            // The token activity's extras carry back the bundle from onRequestDBXServerToken. A
            // stored action means the secure-view open; no action means trusted sharing.
            case REQUEST_DBX_SERVER_TOKEN:
                if (RESULT_OK == resultCode) {
                    Bundle args = data.getExtras();
                    if(args != null){
	                    CloudFile file = args.getParcelable(REQUEST_PARAM_FILE);
	                    if (args.getString(REQUEST_PARAM_ACTION) != null) {
	                    	sendRequestURL(file);
	                    } else {
	                    	doTrustedSharing(file);
	                    }
                    }
                }
                break;
			case REQUEST_SSO_RE_AUTH:
				if(RESULT_OK == resultCode){
					Bundle bundle = data.getBundleExtra(REQUEST_PARAM_BUNDLE);
					onSsoReAuthFinished(bundle);
				}
				break;
            case REQUEST_PIN:
                // A returned PIN result restarts the listing only if the screen is still waiting
                // for files.
                if (RESULT_OK == resultCode && mCurrentUIState == UIState.LOADING_FILES) {
                    getCurrentCloudFile(true, false);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Called after a successful SSO re-authentication.
	 * Parameter {@code bundle} carries the request that was interrupted by the re-authentication,
	 * so it can be continued. Its {@link #REQUEST_PARAM_ACTION} tells which operation it was:
	 * 		<ul>
	 * 			<li>{@link Intent#ACTION_VIEW}
	 * 			<li>{@link #ACTION_CHANGE_IDENTITY}
	 * 			<li>{@link #ACTION_UPLOAD}
	 * 			<li>{@link #ACTION_CHANGE_POLICY}
	 * 		</ul>
	 * @param bundle contains key {@link #REQUEST_PARAM_ACTION} and the parameters of the operation
	 */
	private void onSsoReAuthFinished(Bundle bundle){
		//handle action
		String action = bundle.getString(REQUEST_PARAM_ACTION);
		if (Intent.ACTION_VIEW.equals(action)) {
			//do again open file from WebKit or from fav
			CloudFile cloudFile = bundle.getParcelable(REQUEST_PARAM_FILE);
			String comment = bundle.getString(REQUEST_PARAM_COMMENT);
			openAfterReAuth(comment, cloudFile);
		}else  if (ACTION_CHANGE_IDENTITY.equals(action)) {
			//do again change identity
			onContextDialogSelected(bundle, R.string.dlg_change_identity);
		}else if(ACTION_UPLOAD.equals(action)){
			//do again upload file to cloud.
			CloudFile file = bundle.getParcelable(REQUEST_PARAM_FILE);
			CloudFile folder = bundle.getParcelable(REQUEST_PARAM_FOLDER);
			String policy = bundle.getString(REQUEST_PARAM_POLICY);
			copyFile(file, folder, true, policy);
		}else if(ACTION_CHANGE_POLICY.equals(action)){
			//do again change policy for directory
			int actionID = bundle.getInt(REQUEST_PARAM_ACTION_ID);
			onContextDialogSelected(bundle, actionID);
		}
	}

    private void unlink() {
        // Drops all tracked requests and stops listening to the request manager before clearing
        // the account and the loader. Then it shows LoginActivity and finishes.
        mRequestList.clear();
        mRequestManager.removeRequestListener(this);
        AccountUtil.unlink(getApplicationContext());
        getSupportLoaderManager().destroyLoader(LOADER_ID_GET_FILES);
        switchUIState(UIState.NOT_LINK);
        setTitle(R.string.app_name);
        setSupportProgressBarIndeterminateVisibility(false);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onLinkSuccessful() {
        // After a successful link the screen waits for the root listing. The display name is
        // fetched and stored on a background thread, validation starts, and the base class checks
        // the forced PIN policy.
        L.d(TAG, "onLinkSuccessful");
        switchUIState(UIState.LOADING_FILES);
        setTitle(R.string.app_name);

        getCurrentCloudFile(true, false);
        
        new Thread() {
            @Override
            public void run() {
            	getLocalStorage().setDropboxDisplayName(mCloudProvider.getUserDisplayName());
            }
        }.start();

        startService(new Intent(this, ValidateService.class));
        super.checkForcePINPolicy();
    }

    @Override
    public void onLinkFailed() {
        L.d(TAG, "onLinkFailed");
        switchUIState(UIState.NOT_LINK);
    }

    public void handleLinkClick(View view) {
        L.d(TAG, "handleLinkClick");
        // Acts as a toggle. When linked it forgets pending requests, deletes every cloud storage
        // row, shows the link screen, unlinks the provider and clears the default shared
        // preferences.
        if (mCloudProvider.isLinked()) {
            mRequestList.clear();
            mRequestManager.removeRequestListener(this);
            getContentResolver().delete(NccContent.CloudStorage.CONTENT_URI, null, null);
            getSupportLoaderManager().destroyLoader(LOADER_ID_GET_FILES);
            switchUIState(UIState.NOT_LINK);
            setTitle(R.string.app_name);
            mCloudProvider.unlink();
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        } else {
			// When the compatibility check returns true, linking is left to onContinueUseOldNcc,
			// the only other place that calls link.
			if(!MigrationToProHelper.checkNccProCompatibility(getSupportFragmentManager())){
				mCloudProvider.link();
			}
        }
    }

	@Override
	public void onContinueUseOldNcc() {
		mCloudProvider.link();
	}


    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        L.d(TAG, "onRequestFinished " + request.toString() + " result " + L.filter(resultData.toString())+
                "type :"+request.getRequestType());
        super.onRequestFinished(request, resultData);
		// Any successful request of an internet type hides the no-internet banner before the
		// per-type handler runs.
		if(CloudProviderRequestFactory.isInternetRequest(request.getRequestType())){
			hideNoInternetBanner();
		}
        // Based on the request type, we call the appropriate handler method
        switch (request.getRequestType()) {
            case CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST:
                onRequestFileListFinished(request, resultData);
                break;
            case CloudProviderRequestFactory.REQUEST_TYPE_DOWNLOAD_FILE:
                onDownLoadFinished(request, resultData);
                break;
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY:
            	onGetKeyFinished(request, resultData);
            	break;
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD:
            	onGetPasswordFinished(resultData);
                break;
            case CloudProviderRequestFactory.REQUEST_TYPE_ENCRYPT:
                dissmisProgessDialog();
            case CloudProviderRequestFactory.REQUEST_TYPE_UPLOAD:
            case CloudProviderRequestFactory.REQUEST_ENCRYPT_CLOUD_FILE:
                dissmisProgessDialog();
                showCentreToast(R.string.fileuploaded);
                break;
            case CloudProviderRequestFactory.REQUEST_TYPE_NEW_FOLDER:
            	onNewFolderCreated(request, resultData);
            	break;
            case CloudProviderRequestFactory.REQUEST_TYPE_MOVE_FILE:
            	showCentreToast(R.string.filemovesuccess);
            	break;
            case CloudProviderRequestFactory.REQUEST_DROPBOX_SERVER_TOKEN:
                onRequestDBXServerToken(request, resultData);
                break;
            case CloudProviderRequestFactory.REQUEST_IS_FILE_ENCRYPTED:
                onGetComment(request, resultData);
                break;
            case CloudProviderRequestFactory.REQUEST_DECRYPT:
                onDecryptFinished(request, resultData);
                break;
            case CloudProviderRequestFactory.REQUEST_COPY:
                showCentreToast(R.string.filecopysuccess);
                break;
            case CloudProviderRequestFactory.REQUEST_REQUEST_KEY:
                // The key request reports only a boolean success flag, shown as a toast.
                boolean status = resultData.getBoolean("result success");
                Toast.makeText(this,
                        status ? R.string.request_sent : R.string.request_failed,
                                Toast.LENGTH_SHORT).show();
                break;
			case CloudProviderRequestFactory.REQUEST_PREPARE_UPLOAD:
				onPrepareUploadFinished(request, resultData);
				break;
			case CloudProviderRequestFactory.REQUEST_COMMENT_FROM_LOCAL:
				onGetCommentFromLocal(request, resultData);
				break;
            case CloudProviderRequestFactory.REQUEST_LOAD_FOLDER_POLICY:
            	onFolderPolicyLoaded(request, resultData);
            	break;
			case CloudProviderRequestFactory.REQUEST_GET_NESTED_FILES:
				onNestedReceived(request, resultData);
				break;
			case CloudProviderRequestFactory.REQUEST_GET_FILE_URL:
				onFileURLGet(request, resultData);
				break;
			case CloudProviderRequestFactory.REQUEST_AUTHENTICATE:
				onLoginVerified(request, resultData);
				break;
			case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE:
				onReAuthenticate(request, resultData);
				break;
			case CloudProviderRequestFactory.REQUEST_GET_REVISION:
				// The revision result carries the file in the request and the fresh revision in
				// the result; onRevisionRefreshed compares the two.
				CloudFile cloudFile = request.getParcelable("GetRevisionOperation/param file");
				String rev = resultData.getString("GetRevisionOperation/result revision");
				onRevisionRefreshed(cloudFile, rev);
				break;
	        default:
	            break;
        }
    }

	private void onReAuthenticate(Request request, Bundle resultData) {
		// Replays the step that needed re-authentication, using the data that the PROMPT_RE_VERIFY
		// case of onOkay copied into the request for each action.
		String action = request.getString(REQUEST_PARAM_ACTION);
		String comment = request.getString(REQUEST_PARAM_COMMENT);
		CloudFile cloudFile = request.getParcelable(REQUEST_PARAM_FILE);
		dialogDismissContactingServer();
		if (Intent.ACTION_VIEW.equals(action)) {
			openAfterReAuth(comment, cloudFile);
		}else  if (ACTION_CHANGE_IDENTITY.equals(action)) {
			Bundle bundle = new Bundle();
			bundle.putParcelable(REQUEST_PARAM_FOLDER, request.getParcelable(REQUEST_PARAM_FOLDER));
			bundle.putParcelable(REQUEST_PARAM_POLICY, request.getParcelable(REQUEST_PARAM_POLICY));
			onContextDialogSelected(bundle, R.string.dlg_change_identity);
		}else if(ACTION_UPLOAD.equals(action)){
			CloudFile file = request.getParcelable(REQUEST_PARAM_FILE);
			CloudFile folder = request.getParcelable(REQUEST_PARAM_FOLDER);
			String policy = request.getString(REQUEST_PARAM_POLICY);
			copyFile(file, folder, true, policy);
		}
		if(ACTION_CHANGE_POLICY.equals(action)){
			Bundle bundle = request.getBundle(REQUEST_PARAM_BUNDLE);
			int actionID = bundle.getInt(REQUEST_PARAM_ACTION_ID);
			onContextDialogSelected(bundle, actionID);
		}
	}

	private void openAfterReAuth(String comment, CloudFile cloudFile) {
		// getTargetKeyID fills recoveryKeys from the comment and returns the target key id. The
		// checks run in order. A disabled corporate identity stops at onOpenDisableIdentity. An
		// identity with the web-view policy forces the secure view through a server token request.
		// A target id starting with '{' asks the server for the key. Otherwise the file opens only
		// if a usable key is stored locally.
		List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
		String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
		IdentityService identityService = IdentityService.from(this);

		String webKitBlockIdentityName = null;
		Identity identity;
		// Only identities with an empty account name are checked against a corporate identity and
		// the web-view policy. If several match, the last one's name is used.
		for(NccKey key:recoveryKeys){
			identity = identityService.getIdentityByRecoveryKey(key.ID);
			if(identity!=null && CommonUtil.isEmpty(identity.getAccountName())){
				Identity corporateIdentity = identityService.getIdentityByCorporateID(identity.getIdentityId());
				if(corporateIdentity != null){
					if(!corporateIdentity.isEnable()){
						onOpenDisableIdentity(cloudFile, comment, identity, corporateIdentity);
						return;
					}
				}
				if(DaoPolicyService.getInstance(this).isWebKitPolicyEnabled(identity.getIdentityId())){
					webKitBlockIdentityName = identity.getFriendlyName();
				}
			}
		}

		if(webKitBlockIdentityName != null){
			Request requestToken = CloudProviderRequestFactory.dropboxServerToken();
			requestToken.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
			requestToken.put(REQUEST_PARAM_FILE, cloudFile);
			requestToken.put(REQUEST_PARAM_IDENTITY, webKitBlockIdentityName);
			executeWithProgress(requestToken);
			dialogShowContactingServer(getString(R.string.connecting));
		}else if (CommonUtil.isNotEmpty(targetID) && targetID.startsWith("{") ) { // org policy
			Request getKeyRequest = CloudProviderRequestFactory.getKey(targetID, cloudFile.getPath(), false);
			getKeyRequest.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
			getKeyRequest.put(REQUEST_PARAM_POLICY, comment);
			getKeyRequest.put(REQUEST_PARAM_FILE, cloudFile);
			executeWithProgress(getKeyRequest);
		}else{
			dialogDismissContactingServer();
			boolean keyFound = false;
			if(CommonUtil.isNotEmpty(targetID)) {
				NccKey keyFromStorage = KeyStorage.getInstance().getKey(targetID);
				keyFound = keyFromStorage != null;
			}

			if(!keyFound){
				for (NccKey key : recoveryKeys) {
					NccKey keyFromStorage = KeyStorage.getInstance().getKey(key.ID);
					if (keyFromStorage != null && !"public".equals(keyFromStorage.type)) {//key is personal or company
						keyFound = true;
						break;
					}
				}
			}
			if(keyFound){
				downloadFile(cloudFile, FileDownloadMode.DECRYPT);
			}else{
				// With no usable key, the message names the owner identity's recovery key label
				// when that identity is disabled, and shows a generic forbidden error otherwise.
				String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
				identity = identityService.getIdentityByID(identityID);
				if(identity != null && !identity.isEnable()){
					showMessage(this.getString(R.string.error), this.getString(R.string.cantopen_file, identity.getRecoveryKeyLabel()));
				}else{
					showMessage(getString(R.string.error),	getString(R.string.error_forbidden));
				}
			}
		}

	}

	private void onGetKeyFinished(Request request, Bundle resultData) {
		// Once the server key arrives for an open, a favorite (non-empty local revision) goes
		// through onRevisionRefreshed with its stored hash. Any other file is downloaded and
		// decrypted.
		dialogDismissContactingServer();
		String action = request.getString(REQUEST_PARAM_ACTION);
        if (Intent.ACTION_VIEW.equals(action)) {//open
            CloudFile cloudFile = request.getParcelable(REQUEST_PARAM_FILE);
            if(CommonUtil.isNotEmpty(cloudFile.getLocalRevision())){ // file in favorite
                onRevisionRefreshed(cloudFile, cloudFile.getHash());
            }else{
                downloadFile(cloudFile, FileDownloadMode.DECRYPT);
            }
        }
	}

	private void onFileURLGet(Request request, Bundle resultData) {
		dialogDismissContactingServer();
		Intent intent = new Intent();
		String url = resultData.getString("GetFileURLOperation/result url");
		Uri uri = Uri.parse(url);
		// The viewer is chosen from the URL's path, which excludes the query. For example,
		// '/f/report.pdf?dl=0' opens in PDFViewActivity, and any other path opens in
		// WebKitActivity.
		if(uri.getPath().endsWith(".pdf")){
			intent.setClass(this, PDFViewActivity.class);
		}else{
			intent.setClass(this, WebKitActivity.class);
		}
		intent.putExtra("url", url);
		startActivity(intent);
	}

	private void onRevisionRefreshed(CloudFile cloudFile, String rev){
		// Equal revisions mean the favorite copy is current: it is opened if the file exists,
		// otherwise it is downloaded again with open-after set. A different revision always
		// re-downloads into favorites and then opens the file.
		if (rev.equals(cloudFile.getLocalRevision())) {
			File favFile = null;
			try {
				favFile = FileUtil.getFavoriteFile(this, cloudFile.getPath(), cloudFile.getCloudProvider());
			} catch (IOException e) {
				L.e(TAG, e);
			}
			if (favFile != null && favFile.exists()) {//open from local
				openFileFromLocal(cloudFile); // this call should decrypt file and open it
			} else {
				downloadInFavorite(cloudFile, true);
				// file was not downloaded, do download
			}
		}else{

			downloadInFavorite(cloudFile, true);
		}
	}

	private void onGetCommentFromLocal(Request request, Bundle resultData) {
		// Fallback used when opening a favorite without a connection: the comment was read from
		// the stored copy. An empty comment means the copy is plain and opens directly.
		String comment = resultData.getString("comment");
		CloudFile cloudFile   = request.getParcelable(REQUEST_PARAM_FILE);
		String localPath = request.getString("local path");
		if(CommonUtil.isEmpty(comment)){
			//open not encrypted file
			openFile(new File(localPath));
		}else{
			List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
			FolderPolicy.getTargetKeyID(comment, recoveryKeys);
			IdentityService.from(this);

			// checkSecureView returns true when it took over the open, so only a false result
			// continues here. TOP sensitivity asks for the login through VerifyDialog;
			// onLoginVerified reads back the three bundle keys set here.
			if (!checkSecureView(cloudFile, recoveryKeys, comment)) {
				if (cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP) {
					Bundle bundleForDecrypt = new Bundle();
					bundleForDecrypt.putString("local path to file", localPath);
					bundleForDecrypt.putParcelable("cloud file", cloudFile);
					bundleForDecrypt.putBoolean("for mail", false);
					VerifyDialog dlg = VerifyDialog.newInstance(
							PROMPT_VERIFY_DIALOG,
							getString(R.string.login_to_ncloud),
							"",
							bundleForDecrypt);
					dlg.show(getSupportFragmentManager());
				} else {
					Request decryptRequest = CloudProviderRequestFactory.decrypt(localPath, cloudFile);
					executeWithProgress(decryptRequest);
				}
			}
		}
	}

	private void onGetComment(Request request, Bundle resultData) {
    	// Dispatches on the action stored in the request. ACTION_VIEW opens the file,
    	// ACTION_FAV_STORE continues making a favorite, and no action shows the apply or remove
    	// privacy menu for the file.
    	boolean isEncrypted = resultData.getBoolean("IsFileEncryptedOperation/is encrypt");
		CloudFile cloudFile = request.getParcelable("IsFileEncryptedOperation/param file");

		String action = null;
		if(request.contains(REQUEST_PARAM_ACTION)){
			action = request.getString(REQUEST_PARAM_ACTION);
		}
		if (Intent.ACTION_VIEW.equals(action)) { // action to open file
			if(isEncrypted){
				openEncryptedFile(resultData, cloudFile);
			} else {
				dialogDismissContactingServer();
				// An unencrypted file that is not a favorite is downloaded with auditing on. A
				// favorite takes the fresh revision as its hash, so onRevisionRefreshed can
				// compare it with the stored one.
				if(CommonUtil.isEmpty(cloudFile.getLocalRevision())) {
					downloadFile(cloudFile, FileDownloadMode.DECRYPT, true);
				} else {
					String rev = resultData.getString("IsFileEncryptedOperation/file revision");
					cloudFile.setHash(rev);
					onRevisionRefreshed(cloudFile, rev);
				}
			}
		}else if(ACTION_FAV_STORE.equals(action)){

			super.dialogDismissContactingServer();
			onGetCommentFavorites(resultData.getString("IsFileEncryptedOperation/file comment"), cloudFile);

		}else{
			resultData.putParcelable(REQUEST_PARAM_FILE, cloudFile);
			String fileName;
			int[] contextItems;
			if(isEncrypted){
				fileName = cloudFile.getName();
				// An encrypted file is listed under its name without the '.zip' suffix, so
				// 'plan.txt.zip' is shown as 'plan.txt'.
				if (cloudFile.getName().endsWith(".zip")) {
					fileName = fileName.substring(0, fileName.length() - 4);
				}
				contextItems = new int[]{R.string.dlg_file_remove_privacy};
			}else{
				fileName = cloudFile.getName();
				contextItems = new int[]{R.string.dlg_file_apply_privacy};
			}
			ContextMenuDialog dlg = ContextMenuDialog.newInstance(contextItems, "file "+ fileName, resultData);
			dlg.show(getSupportFragmentManager());
		}
    }

	private void openEncryptedFile(Bundle resultData, CloudFile cloudFile) {
		// The target key is used only when the containing folder is PRIVATE_SHARED. For any other
		// level it is cleared, so no server key is fetched and only locally stored keys decide
		// whether the file opens.
		String comment = resultData.getString("IsFileEncryptedOperation/file comment");
		List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
		String targetID = FolderPolicy.getTargetKeyID(comment, recoveryKeys);
		CloudFile containingFolder = cloudFile.getParent(this);
		if(containingFolder.getProperties().getSecurityLevel() != Properties.SecurityLevel.PRIVATE_SHARED){
			targetID = "";
		}
		IdentityService identityService = IdentityService.from(this);
		// The fresh revision is stored as the file's hash before any branch runs, so a later
		// onRevisionRefreshed compares against the server's current revision.
		String rev = resultData.getString("IsFileEncryptedOperation/file revision");
		cloudFile.setHash(rev);

		if(checkSecureView(cloudFile, recoveryKeys, comment)) return;

		if (CommonUtil.isNotEmpty(targetID) && targetID.startsWith("{") ) { // org policy
			Request getKeyRequest = CloudProviderRequestFactory.getKey(targetID, cloudFile.getPath(), false);
			getKeyRequest.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
			getKeyRequest.put(REQUEST_PARAM_POLICY, comment);
			getKeyRequest.put(REQUEST_PARAM_FILE, cloudFile);
			executeWithProgress(getKeyRequest);
		}else{
			dialogDismissContactingServer();
			boolean keyFound = findValidKeys(recoveryKeys, targetID);
			if(keyFound){
				if(CommonUtil.isNotEmpty(cloudFile.getLocalRevision())){
					onRevisionRefreshed(cloudFile, cloudFile.getHash());
				}else{
					downloadFile(cloudFile, FileDownloadMode.DECRYPT);
				}
			} else {
				String identityID = FolderPolicy.ownerIdentityIdFromComment(comment);
				Identity identity = identityService.getIdentityByID(identityID);
				if(identity != null && !identity.isEnable()){
					showMessage(this.getString(R.string.error), this.getString(R.string.cantopen_file, identity.getRecoveryKeyLabel()));
				}else{
					showMessage(getString(R.string.error),	getString(R.string.error_forbidden));
				}
			}
		}
	}

	private boolean findValidKeys(List<NccKey> recoveryKeys, String targetID) {
		// A stored target key is enough. Failing that, any recovery key stored with a type other
		// than 'public' counts. For example, a list holding only a public key, with no stored
		// target, returns false.
		boolean keyFound = false;
		if(CommonUtil.isNotEmpty(targetID)) {
			NccKey keyFromStorage = KeyStorage.getInstance().getKey(targetID);
			keyFound = keyFromStorage != null;
		}
		if(!keyFound){
			for (NccKey key : recoveryKeys) {
				NccKey keyFromStorage = KeyStorage.getInstance().getKey(key.ID);
				if (keyFromStorage != null && !"public".equals(keyFromStorage.type)) {//key is personal or company
					keyFound = true;
					break;
				}
			}
		}
		return keyFound;
	}

	private void onGetCommentFavorites(String comment, CloudFile cloudFile){
		// A file without a comment is stored directly. For an encrypted file, the first recovery
		// key whose identity is disabled, or whose company identity enforces the web-view policy,
		// blocks the favorite with a message naming that identity.
		if(CommonUtil.isEmpty(comment)){
			downloadInFavorite(cloudFile, false);
		}else{
			// get identity
			List<NccKey> recoveryKeys = new ArrayList<NccKey>(3);
			FolderPolicy.getTargetKeyID(comment, recoveryKeys);

			DaoPolicyService policyService = DaoPolicyService.getInstance(this);
			IdentityService identityService = IdentityService.from(this);

			Identity identity, companyIdentity;
			for(NccKey recoveryKey: recoveryKeys){
				identity = identityService.getIdentityByCorpKey(recoveryKey.ID);
				if(identity != null && !identity.isEnable()){
					showMessage(getString(R.string.error),
							getString(R.string.fav_policy_error, identity.getFriendlyName()));
					return;
				}
				companyIdentity = identityService.getIdentityByRecoveryKey(recoveryKey.ID);
				if(companyIdentity != null && companyIdentity.isCompany()
						&& policyService.isWebKitPolicyEnabled(companyIdentity.getIdentityId())){
					showMessage(getString(R.string.error),
							getString(R.string.fav_policy_error, companyIdentity.getFriendlyName()));
					return;
				}
			}
			downloadInFavorite(cloudFile, false);
		}
	}

	private boolean checkSecureView(CloudFile cloudFile, List<NccKey> recoveryKeys, String comment) {
		// Returns true when it took over the open: either a disabled corporate identity was found,
		// or an identity enforces the web-view policy. In the second case, TOP sensitivity first
		// asks for the login with ACTION_OPEN_IN_SECURE_VIEW, which onLoginVerified continues. A
		// false result means the caller should open the file normally.
		boolean secureViewOpened = true;
		IdentityService identityService = IdentityService.from(this);
		String webKitBlockIdentityName = null;
		for(NccKey key:recoveryKeys){
			Identity identity = identityService.getIdentityByRecoveryKey(key.ID);
			if(identity!=null && CommonUtil.isEmpty(identity.getAccountName())){
				Identity corporateIdentity = identityService.getIdentityByCorporateID(identity.getIdentityId());
				if(corporateIdentity != null){
					if(!corporateIdentity.isEnable()){
						onOpenDisableIdentity(cloudFile, comment, identity, corporateIdentity);
						return secureViewOpened;
					}
				}
				if(DaoPolicyService.getInstance(this).isWebKitPolicyEnabled(identity.getIdentityId())){
					webKitBlockIdentityName = identity.getFriendlyName();
				}
			}
		}

		if(webKitBlockIdentityName != null){
			if(cloudFile.getProperties().getSensetivity() == Properties.Sensitivity.TOP) {
				Bundle bundle = new Bundle();
				bundle.putString(REQUEST_PARAM_ACTION, ACTION_OPEN_IN_SECURE_VIEW);
				bundle.putString(REQUEST_PARAM_IDENTITY, webKitBlockIdentityName);
				bundle.putParcelable(REQUEST_PARAM_FILE, cloudFile);
				VerifyDialog dlg = VerifyDialog.newInstance(
						PROMPT_VERIFY_DIALOG,
						getString(R.string.login_to_ncloud),
						"",
						bundle);
				dlg.show(getSupportFragmentManager());
			}else{
				openFileInSecureView(cloudFile, webKitBlockIdentityName);
			}
		}else{
			secureViewOpened = false;
		}
		return secureViewOpened;
	}

	private void openFileInSecureView(CloudFile cloudFile, String webKitBlockIdentityName) {
		// The secure-view open starts with a server token request tagged ACTION_VIEW.
		// onRequestDBXServerToken then either prompts for the token or goes straight to requesting
		// the file URL.
		Request requestToken = CloudProviderRequestFactory.dropboxServerToken();
		requestToken.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
		requestToken.put(REQUEST_PARAM_FILE, cloudFile);
		requestToken.put(REQUEST_PARAM_IDENTITY, webKitBlockIdentityName);
		executeWithProgress(requestToken);
		dialogShowContactingServer(getString(R.string.connecting));
	}

	private void onOpenDisableIdentity(CloudFile cloudFile, String comment, Identity companyIdentity, Identity corporateIdentity) {
		// The timed-out disable reasons can be cleared by re-authenticating; any other reason only
		// reports that the file cannot be opened.
		switch (corporateIdentity.getDisableReason()) {
			// identity token is no longer valid, re-authentication possible
			case Identity.DISABLE_TIME_OUT_SSO_IDENTITY:
			case Identity.DISABLE_TIME_OUT_IDENTITY:
				showReAuthenticateMessage(cloudFile, comment, Intent.ACTION_VIEW,
						companyIdentity.getFriendlyName(), corporateIdentity);
				break;
			default:
				showMessage(this.getString(R.string.error),
						this.getString(R.string.cantopen_file, corporateIdentity.getRecoveryKeyLabel()));
				break;
		}
	}

	private void showReAuthenticateMessage(CloudFile cloudFile, String comment, String action, String companyName, Identity identity){
		L.d(TAG,"show reAuth:"+identity.getIdentityId()+" reason:"+identity.getDisableReason() );
		// The bundle holds everything needed to resume the open. The PROMPT_RE_AUTHENTICATE case
		// of onOkay chooses SSO or a password dialog from the identity's disable reason.
		Bundle bundle = new Bundle();
		bundle.putParcelable(REQUEST_PARAM_FILE,cloudFile);
		bundle.putString(REQUEST_PARAM_ACTION,action);
		bundle.putString(REQUEST_PARAM_COMMENT,comment);
		bundle.putString(REQUEST_PARAM_IDENTITY_ID,identity.getIdentityId());
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(
				PROMPT_RE_AUTHENTICATE,
				getString(R.string.error),
				getString(R.string.re_authenticate_prompt,companyName,identity.getFriendlyName()),
				bundle);
		dlg.show(getSupportFragmentManager());
	}

	private void onNestedReceived(Request request, Bundle resultData){
		// Result of counting a folder's contents. The progress dialog is found under the tag
		// 'PromptDialogFragment', which is also where setCountFilesProgress looks for the counting
		// dialog.
		DialogFragment progressDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
		if (progressDlg != null ){ progressDlg.dismiss(); }

		File folder = new File(request.getString("path"));
		resultData.putString(REQUEST_PARAM_PATH, folder.getPath());
		String count = String.valueOf(resultData.getLong("count files"));
		long filesSize = resultData.getLong("files size");
		String size = CloudFile.getFileSizeStr(filesSize);
		// The request's policy, action and identity are copied into the result so that this bundle
		// alone can drive the prompt, the shared-subfolder checks and the service.
		resultData.putParcelable(REQUEST_PARAM_POLICY, request.getParcelable(REQUEST_PARAM_POLICY));
		resultData.putInt(REQUEST_PARAM_ACTION, request.getInt(REQUEST_PARAM_ACTION));
		resultData.putString(REQUEST_PARAM_IDENTITY_ID, request.getString(REQUEST_PARAM_IDENTITY_ID));
		// A non-zero total size asks for confirmation, showing the file count and formatted size.
		// A folder with zero total size starts the service at once.
		if(filesSize > 0){
			PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_CHANGE_POLICY_DIALOG, folder.getName(), getString(R.string.change_folder_policy_ask, count, size), resultData);
			dlg.show(getSupportFragmentManager());
		}else{
			startChangePolicyService(resultData);
		}
	}

	private void onFolderPolicyLoaded(Request request, Bundle resultData) {
        FolderPolicy policy = resultData.getParcelable("LoadNcryptedBoxOperation/policy");
        boolean fromParent = resultData.getBoolean("LoadNcryptedBoxOperation/from parent");
		int[] items;
        // Chooses the folder menu. A policy inherited from a parent offers only re-apply. No
        // policy offers make private. A policy without a folderID adds remove privacy and share
        // securely. A policy with a folderID leaves out share securely.
        if(fromParent){
			items = new int[]{R.string.dlg_re_apply_policy};
		}else if(policy == null) {
			items = new int[] {R.string.dlg_make_private, R.string.dlg_re_apply_policy, R.string.dlg_share_securely, R.string.dlg_change_identity};
		} else if(TextUtils.isEmpty(policy.folderID)){
			items = new int[] {R.string.dlg_remove_privacy, R.string.dlg_re_apply_policy, R.string.dlg_share_securely, R.string.dlg_change_identity};
		} else {
			items = new int[] {R.string.dlg_remove_privacy, R.string.dlg_re_apply_policy, R.string.dlg_change_identity};

		}
		Bundle bundle = new Bundle();
        CloudFile folder = request.getParcelable("LoadNcryptedBoxOperation/folder");
		bundle.putParcelable(REQUEST_PARAM_FOLDER, folder);
		bundle.putParcelable(REQUEST_PARAM_POLICY, policy);
        ContextMenuDialog dlg = ContextMenuDialog.newInstance(items, folder.getName(), bundle);
        dlg.show(getSupportFragmentManager());
	}

	private void onGetPasswordFinished(Bundle resultData) {
    	dismissDialog(DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO);
        // The key 'request key id ' ends with a space; onDecryptFinished and the
        // PROMPT_REQUEST_KEY case of onOkay use the same spelling.
        if(resultData.containsKey("request key id ")){// key is missing, offer to request it
			showRequestKeyDialog(resultData);
        }else{
            String file = resultData.getString("RESULT_FILE");
            String password = resultData.getString("RESULT_PASSWORD");
            String operatorIdentity = resultData.getString("RESULT_IDENTITY");
            String comment = resultData.getString("RESULT_COMMENT");
            showTrustedSharingActivity(file, password, operatorIdentity, comment);
        }
    }

	private void onLoginVerified(Request request, Bundle resBundle){
		Bundle bundle = request.getBundle(REQUEST_PARAM_BUNDLE);
		// The secure-view action ignores the validation result and goes on to the secure view.
		// Otherwise a validated login decrypts the file saved under the VerifyDialog bundle keys,
		// keeping its for-mail flag.
		if(request.contains(REQUEST_PARAM_ACTION)){
			String action = request.getString(REQUEST_PARAM_ACTION);
			if(ACTION_OPEN_IN_SECURE_VIEW.equals(action)){
				CloudFile cloudFile = bundle.getParcelable(REQUEST_PARAM_FILE);
				String webKitBlockIdentityName = bundle.getString(REQUEST_PARAM_IDENTITY);
				openFileInSecureView(cloudFile, webKitBlockIdentityName);
				return;
			}
		}
		boolean validated = resBundle.getBoolean("AuthenticateOperation/result validated");
		if(validated) {
			boolean forMail = bundle.getBoolean("for mail");
			CloudFile file = bundle.getParcelable("cloud file");
			String path = bundle.getString("local path to file");
			Request decryptRequest = CloudProviderRequestFactory.decrypt(path, file, forMail);
			executeWithProgress(decryptRequest);
		}else{
			showMessage(getString(R.string.error), getString(R.string.login_pass_incorrect));
		}
	}
    
	private void onNewFolderCreated(Request request, Bundle resultData) {
		// The newly created folder is opened right away through moveToDir, which saves the current
		// scroll position first.
		CloudFile folder = resultData.getParcelable("result folder");
		moveToDir(folder);

		Toast toast = Toast.makeText(this, R.string.folder_created, Toast.LENGTH_SHORT );
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void onRequestDBXServerToken(Request request, Bundle resultData) {
        CloudFile cloudFile = request.getParcelable(REQUEST_PARAM_FILE);
        // A 'result html' entry means the server token must be obtained interactively. The prompt
        // keeps the file and action and, for the secure view, names the identity that requires it.
        // Without that entry the flow continues at once: an action means the secure-view URL, no
        // action means trusted sharing.
        if(resultData != null && resultData.containsKey("result html")) {
            resultData.putParcelable(REQUEST_PARAM_FILE, cloudFile);
            resultData.putString(REQUEST_PARAM_ACTION, request.getString(REQUEST_PARAM_ACTION));
			String msg;
            if (Intent.ACTION_VIEW.equals(request.getString(REQUEST_PARAM_ACTION))) {
				msg = getString(R.string.dbx_token_prompt_webkit, request.getString(REQUEST_PARAM_IDENTITY));
            }else{
				msg = getString(R.string.dbx_token_prompt);
			}
            PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_DBX_TOKEN, "", msg, resultData);
            dlg.show(getSupportFragmentManager());
        } else if(request.contains(REQUEST_PARAM_ACTION)){
        	sendRequestURL(cloudFile);
        } else {
			doTrustedSharing(cloudFile);
		}
    }

	private void sendRequestURL(CloudFile cloudFile) {
		executeWithProgress(CloudProviderRequestFactory.getFileURL(cloudFile));
		dialogShowContactingServer(getString(R.string.progress_open_secure_view));
	}

	private void onDownLoadFinished(Request request, Bundle resultData) {
        L.d(DownloadFileOperation.TAG, "onDownLoadFinished fired in activity");
        // The mode and local path come from the result, the file from the request. FAVORITE mode
        // closes the progress dialog and either opens the stored copy or confirms with a toast,
        // depending on REQUEST_PARAM_OPEN from downloadInFavorite.
        FileDownloadMode fileDownloadMode = resultData.getParcelable("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_MODE");
        String filePath = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.PARAM_MESSENGER");

        CloudFile file = request.getParcelable("cDownloadFileOperation.PARAM_CLOUD_FILE");

        if(fileDownloadMode == FileDownloadMode.FAVORITE){
            dissmisProgessDialog();
            boolean openAfter = request.getBoolean(REQUEST_PARAM_OPEN);
            if(openAfter){
                openFileFromLocal(file);
            }else {
                String msg = getString(R.string.make_fav_success,file.getFriendlyName());
                showCentreToast(msg);
            }
        }else {
            String comment = resultData.getString("com.vallavio.operation.cloudprovider.DownloadFileOperation.RESULT_COMMENT");
            // With no comment the download is a plain file and is mailed or opened directly.
            // Otherwise TOP sensitivity asks for the login first, and lower levels decrypt at once
            // with the for-mail flag taken from the mode.
            if (TextUtils.isEmpty(comment)) {
                dissmisProgessDialog();
                File localFile = new File(filePath);
                switch (fileDownloadMode) {
                    case MAIL:
                        emailFile(localFile);
                        break;
                    case DECRYPT:
                        openFile(localFile);
                        break;
                    default:
                        break;
                }
            } else {
                if (Properties.getSensitivityFromComment(comment) == Properties.Sensitivity.TOP) {
                    Bundle bundleForDecrypt = new Bundle();
                    bundleForDecrypt.putString("local path to file", filePath);
                    bundleForDecrypt.putParcelable("cloud file", file);
                    bundleForDecrypt.putBoolean("for mail", fileDownloadMode == FileDownloadMode.MAIL);
                    VerifyDialog dlg = VerifyDialog.newInstance(
                            PROMPT_VERIFY_DIALOG,
                            getString(R.string.login_to_ncloud),
                            "", bundleForDecrypt);
                    dlg.show(getSupportFragmentManager());
                } else {
                    decryptFile(filePath, file, fileDownloadMode == FileDownloadMode.MAIL);
                }
            }
        }
    }

    private void onRequestFileListFinished(Request request, Bundle resultData) {
    	String currentPath = getLocalStorage().getCurrentLocation();
        CloudFile requestFile = request.getParcelable("com.vallavio.operation.cloudprovider.FileListOperation.PARAM_CLOUD_FILE");
    	
        switchUIState(UIState.VIEW_FILES);
        // The DB listing is loaded only when the finished request is for the folder still shown. A
        // result for a folder the user has already left only switches the state.
        if (currentPath != null && requestFile != null && currentPath.equals(requestFile.getPath())) {
            loadFilesFromDB(resultData.getLong("com.vallavio.operation.cloudprovider.FileListOperation.RESULT_CLOUD_FILE_ID"), null, null);
            startUpdateNCryptedBoxFiles(100);
        } 
    }

    private void onDecryptFinished(Request request, Bundle resultData) {
        dissmisProgessDialog();
        // A missing key offers to request it. Otherwise the decrypted file is mailed or opened
        // according to the request's 'for mail' flag, which is false when absent.
        if(resultData.containsKey("request key id ")){// key is missing, offer to request it
			showRequestKeyDialog(resultData);
		}else {
            boolean forMail = false;
            if (request.contains("for mail")) {
                forMail = request.getBoolean("for mail");
            }
            String filePath = resultData.getString("local path to decrypt file");
            File file = new File(filePath);
            // Doing open with file after decryption
            if (forMail) {
                emailFile(file);
            } else {
                openFile(file);
            }
        }
    }
    
    private void doTrustedSharing(CloudFile cloudFile){
    	// An unencrypted file (security level NONE and a name without '.zip') goes straight to
    	// TrustedSharingActivity with an empty password. Any other file first asks the server for
    	// a password. A null file does nothing.
    	if(cloudFile != null){
	    	if(cloudFile.getProperties().getSecurityLevel() == Properties.SecurityLevel.NONE
	    			&& !cloudFile.getName().endsWith(".zip")){
	    		trustedShareRequestPublic(cloudFile);
	    	}else{
	    		trustedShareRequest(cloudFile);
	    	}
    	}
    }

    private void startUpdateNCryptedBoxFiles(long delay) {
        // Requests updated file info for the current location.
        L.d(TAG, "updateFilesInfoRequest!");
        Request updateFilesInfoRequest = CloudProviderRequestFactory.updateFilesInfo(getLocalStorage().getCurrentLocation());
        executeWithProgress(updateFilesInfoRequest);
    }

    private void showTrustedSharingActivity(String filePath, String password, String operatorIdentity, String comment) {
        Intent trustedShareIntent = new Intent(this, TrustedSharingActivity.class);
        trustedShareIntent.putExtra("EXTRA_FILE", filePath);
        trustedShareIntent.putExtra("EXTRA_PASSWORD", password);
        trustedShareIntent.putExtra("EXTRA_OPERATOR_IDENTITY", operatorIdentity);
        trustedShareIntent.putExtra("EXTRA_COMMENT", comment);
        startActivity(trustedShareIntent);
    }

    private void openFile(final File file) {
        // The MIME type comes from the file name. When no app handles it, the error is logged and
        // a toast names the file.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), FileUtil.getFileMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.e(TAG, e);
        	Toast.makeText(this, "App not found to open this file: " + file, Toast.LENGTH_LONG).show();
        }
	}

    
    private void emailFile(File file) {
        L.d(TAG, "for mail, rename: " + file);
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + file));
        emailIntent.setType("message/rfc822");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
        	L.e(TAG, e);
            Toast.makeText(this, "Can't find app to send mail...", Toast.LENGTH_LONG).show();
        }
    }
    
    private void decryptFile(String path, CloudFile file, boolean email) {
        Request decryptRequest = CloudProviderRequestFactory.decrypt(path, file, email);
        executeWithProgress(decryptRequest);
    }

	@Override
	public void onRequestConnectionError(final Request request, int statusCode) {
        L.e(TAG, "onRequestConnectionError " + request.toString()+" type :"+request.getRequestType());
        // Every connection error untracks the request, closes the contacting dialog and shows the
        // no-internet banner before the per-type handling.
        requestFinished(request);
		dialogDismissContactingServer();
		showNoInternetBanner();
        switch (request.getRequestType()) {
            case CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST:
				// A failed listing switches to the offline view only while the screen is still
				// waiting; a listing already on screen stays.
				if(mCurrentUIState == UIState.LOADING_FILES){
					switchUIState(UIState.VIEW_FILES_OFFLINE);
				}
                break;
			case CloudProviderRequestFactory.REQUEST_TYPE_VALIDATE_TOKEN:
			case CloudProviderRequestFactory.REQUEST_TYPE_UPDATE_FILES_INFO:
            case CloudProviderRequestFactory.REQUEST_NCRYPT_BOX_UPDATE:
				// enable UI
				break;
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD:
                dismissDialog(DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO);
                break;
            case CloudProviderRequestFactory.REQUEST_IS_FILE_ENCRYPTED:
				dialogDismissContactingServer();
				CloudFile cloudFile = request.getParcelable("IsFileEncryptedOperation/param file");
				String action = request.getString(REQUEST_PARAM_ACTION);
				// A favorite with a stored copy can still be opened without network: its comment
				// is read from the local file and continues in onGetCommentFromLocal. Any other
				// case shows the no-connection overlay.
				if(Intent.ACTION_VIEW.equals(action)
						&& CommonUtil.isNotEmpty(cloudFile.getLocalRevision())){
					try {
						File file = FileUtil.getFavoriteFile(this, cloudFile.getPath(), cloudFile.getCloudProvider());
						if(file.exists()){
							Request getCommentReq = CloudProviderRequestFactory.getCommentFromLocalFile(file.getPath());
							getCommentReq.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
							getCommentReq.put(REQUEST_PARAM_FILE, cloudFile);
							executeWithProgress(getCommentReq);
							return;
						}
					} catch (IOException e) {
						L.e(TAG, e);
					}
				}
				switchUIState(UIState.NO_INTERNET_CONNECTION);
				break;
			case CloudProviderRequestFactory.REQUEST_GET_REVISION:
				// A revision check that cannot reach the server opens the stored favorite copy and
				// returns early, skipping the identity check below.
				dialogDismissContactingServer();
				CloudFile revisionFile = request.getParcelable("GetRevisionOperation/param file");
				openFileFromLocal(revisionFile);
				return;
			default:

				dialogShowConnectionError();
                break;
        }
        // TRUSTED SHARE
        if (request.getRequestType() == CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD) {
            dismissDialog(DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO);
        }

        try {
			// After other connection errors, identities whose tokens have timed out are listed in
			// one warning. For example, names A and B give "A","B" once the trailing comma is
			// removed. An IllegalAccessException from the check unlinks the account.
			List<String> disIdentities = IdentityService.from(this).checkIdentityTimeOut();
			if(disIdentities.size()>0){
				String identStr = getString(disIdentities.size() == 1 ? R.string.identity : R.string.identities);
				StringBuilder builder = new StringBuilder();
				for(String name:disIdentities){
					builder.append("\"").append(name).append("\",");
				}
				builder.deleteCharAt(builder.length()-1);

				showMessage(
						getString(R.string.warning),
						getString(R.string.disable_identity_message, identStr, builder.toString()));

			}
		} catch (IllegalAccessException e) {
            L.e(TAG,e);
			unlink();
		}
	}

    @Override
    public void onRequestDataError(Request request) {
    	// Every data error that does not return early closes the file progress dialog, switches
    	// back to VIEW_FILES and reloads the current folder from the DB without a new request.
    	super.onRequestDataError(request);
        L.d(TAG, "onRequestDataError");
        switch (request.getRequestType()) {
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY:
                
                String text = "This file is secured. Would you like to request access?";
                try {
                    // The owner's name is read from the file's comment. If that fails, the generic
                    // text stays and the error is only logged.
                    String name = getFilesOwnerFriendlyName(request.getString("com.vallavio.operation.vallavio.GetKeyOperation.PARAM_FILE"));
                    text = String.format("This file is secured by %s. Would you like to request access?", name);
                } catch (Exception e) {
                    L.e(TAG, e);
                }

                dissmisProgessDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error");
                builder.setMessage(text);
                builder.setPositiveButton("Request", null);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();

                return;
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD:
                dismissDialog(DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO);
                showDialog(DIALOG_TRUSTED_SHARE_ERROR);
                break;
            case CloudProviderRequestFactory.REQUEST_GET_FILE_URL:
                showMessage(getString(R.string.error), getString(R.string.unknown_error));
                return;
            case CloudProviderRequestFactory.REQUEST_GET_REVISION:
                dialogDismissContactingServer();
                break;
            default:
                break;
        }
        dissmisProgessDialog();
        switchUIState(UIState.VIEW_FILES);
        getCurrentCloudFile(false, false);
    }

    private String getFilesOwnerFriendlyName(String path) throws Exception {
        // Reads the file's comment as XML. It returns the text of the single 'fn' element under
        // the first 'o' element whose parent is 'ar'; if there is none, the default '"Unknown"' is
        // returned. Parse failures throw to the caller.
        String name = "\"Unknown\""; 
        String comment = NccClientAndroid.getFileComment(path);
        L.d(TAG, "getFilesOwnerFriendlyName: " + path + ", comment: " + comment);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(comment));
        Element element;

        Document doc = dBuilder.parse(is);
        NodeList nodeList = doc.getElementsByTagName("o");
        for (int i = 0; i < nodeList.getLength(); i++) {
            element = (Element) nodeList.item(i);
            if (element.getParentNode().getNodeName().equals("ar")) {
                NodeList fnNodeList = element.getElementsByTagName("fn");
                if(fnNodeList.getLength() == 1){
                    element = (Element) fnNodeList.item(0);
                    name = element.getTextContent();
                    break;
                }
            } 
        }
        return name;
    }

    private void showForbiddenError(){
    	showDialog(DIALOG_FORBIDDEN);
    }
	
    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        super.onRequestCustomError(request, resultData);
        // Every custom error first closes the file progress dialog. The error code defaults to 0
        // when absent.
        dissmisProgessDialog();
        int errorCode = resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE", 0);
        L.e(TAG, "onRequestCustomError " + errorCode + " request " + request.toString());
        switch (request.getRequestType()) {
            case CloudProviderRequestFactory.REQUEST_TYPE_UPDATE_FILES_INFO:
                return;
            case CloudProviderRequestFactory.REQUEST_TYPE_DOWNLOAD_FILE:
            case CloudProviderRequestFactory.REQUEST_TYPE_ENCRYPT:
            case CloudProviderRequestFactory.REQUEST_TYPE_UPLOAD:
            case CloudProviderRequestFactory.REQUEST_TYPE_NEW_FOLDER:
                // cancellations stay silent, only an existing folder is reported
                if(errorCode == NccRequestException.CREATE_FOLDER_ALREADY_EXISTS_EXCEPTION){
                    showMessage(getString(R.string.error), getString(R.string.dlg_folder_already_exists));
                }
                return;
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_KEY:
                // A forbidden key on an open asks DecryptOperation for a request-key bundle and
                // offers it. Without one, the error falls to the common tail below and shows the
                // forbidden dialog.
                if(errorCode == NccRequestException.FORBIDDEN_ERROR_CODE){
                    String action = request.getString(REQUEST_PARAM_ACTION);
                    if (Intent.ACTION_VIEW.equals(action)) {
                    	String policy = request.getString(REQUEST_PARAM_POLICY);
                    	Bundle requestKeyBundle = DecryptOperation.onForbiddenKey(this,policy);
        				if(requestKeyBundle != null){
        					showRequestKeyDialog(requestKeyBundle);
        					return;
        				}
            		}
                }
				break;
            case CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD:
                Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO);
                if (prev != null) {
                    DialogFragment df = (DialogFragment) prev;
                    df.dismiss();
                }
                if(errorCode == NccRequestException.FORBIDDEN_ERROR_CODE){
                    int errorSubCode = resultData.getInt("error sub code",0);
                    // Sub-codes 101 and 104 show the server's description, or the
                    // device-not-compatible text when there is none. Other errors show the
                    // forbidden or generic trusted-share dialog.
                    if(errorSubCode == 101 || errorSubCode == 104) {
                        String msg = resultData.getString("error description",getString(R.string.device_not_compatible));
                        showMessage(getString(R.string.error),  msg);
                        return;
                    }
                }
                showDialog(
                        (errorCode == NccRequestException.FORBIDDEN_ERROR_CODE)
                                ? DIALOG_TRUSTED_SHARE_FORBIDDEN
                                : DIALOG_TRUSTED_SHARE_ERROR
                );
                return;
            case CloudProviderRequestFactory.REQUEST_ENCRYPT_CLOUD_FILE:
                onEncryptInCloudError(errorCode);
                return;
			case CloudProviderRequestFactory.REQUEST_IS_FILE_ENCRYPTED:
				// A comment that cannot be read shows an error and forces a listing refresh of the
				// current folder; other codes are silent.
				if(errorCode == NccRequestException.GET_COMMENT_EXCEPTION){
					showMessage(getString(R.string.error), getString(R.string.cant_load_file));
					getCurrentCloudFile(true, false);
				}
				return;
            case CloudProviderRequestFactory.REQUEST_DECRYPT:
				break;
			case CloudProviderRequestFactory.REQUEST_GET_NESTED_FILES:
				// A cancelled count is silent; any other count error shows the unknown-error
				// dialog.
				if(errorCode != NccRequestException.GET_NESTED_FILES_CANCEL){
					dialogShowUnknownError();
				}
				return;
			case CloudProviderRequestFactory.REQUEST_GET_FILE_URL:
				// A non-forbidden URL error falls into default and shows the unknown-error dialog.
				// The authentication cases come after default in the source but are still matched
				// by their own labels.
				if(errorCode == NccRequestException.FORBIDDEN_ERROR_CODE){
					showDialog(DIALOG_FORBIDDEN);
					return;
				}
			default:
				dialogShowUnknownError();
				return;
			case CloudProviderRequestFactory.REQUEST_AUTHENTICATE:
			case CloudProviderRequestFactory.REQUEST_RE_AUTHENTICATE:
				// Only ACCOUNT_NOTFOUND is reported, as a wrong login or password; other codes are
				// silent.
				switch (resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE")) {
					case ErrorCode.ACCOUNT_NOTFOUND:
						dissmisProgessDialog();
						showMessage(getString(R.string.error), getString(R.string.login_pass_incorrect));
						break;
					default:
						break;
				}
				return;
        }
        // Common tail for errors not handled above. Sub-code 101 reports the device as
        // incompatible, 104 retries through the secure view, and any other FORBIDDEN_ERROR_CODE shows the
        // forbidden dialog.
        if(errorCode == NccRequestException.FORBIDDEN_ERROR_CODE){
			int errorSubCode = resultData.getInt("error sub code",0);
			if(errorSubCode == 101) {
				showMessage(getString(R.string.error), getString(R.string.cantopen_file, getString(R.string.device_not_compatible)));
				return;
			}
			if(errorSubCode == 104){
				CloudFile cloudFile = request.getParcelable(REQUEST_PARAM_FILE);
				Request requestToken = CloudProviderRequestFactory.dropboxServerToken();
				requestToken.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
				requestToken.put(REQUEST_PARAM_FILE, cloudFile);
				requestToken.put(REQUEST_PARAM_IDENTITY, "organization");
				executeWithProgress(requestToken);
				return;
			}

			showDialog(DIALOG_FORBIDDEN);
			return;
		}
		if(errorCode == NccRequestException.DECRYPTION_FAILED){
			showDialog(DIALOG_DECRYPT_FAILED);
		}
    }

	private void showRequestKeyDialog(Bundle data) {
		// The message names the key owner from 'request friendly name'. The bundle returns in
		// onOkay as PROMPT_REQUEST_KEY, which sends the key request.
		String message = getString(R.string.key_request_key, new String[] { data.getString("request friendly name") });
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(
				PROMPT_REQUEST_KEY,
				getString(R.string.error),
				message, data);
		dlg.show(getSupportFragmentManager());
	}
    
    private void onEncryptInCloudError(int error) {
        // Maps the error codes of the encrypt-in-cloud flow to a forbidden dialog, a toast or a
        // message. Any unlisted code shows the unknown-error dialog.
        switch (error) {
            case NccRequestException.FORBIDDEN_ERROR_CODE:
                showDialog(DIALOG_FORBIDDEN);
                break;
            case NccRequestException.FILE_NOT_EXISTS:
            case NccRequestException.POLICY_NOT_EXISTS:
            case NccRequestException.KEYS_NOT_FOUND_IN_RESPONSE:
            case NccRequestException.ENCRYPT_ERROR:
                showCentreToast(R.string.encryptfailed);
                break;
            case NccRequestException.STORAGE_KEY_NOT_FOUND:
                showCentreToast(R.string.storage_key_not_found);
                break;
            case NccRequestException.ENCRYPTION_KEY_NOT_FOUND:
            	showMessage(getString(R.string.error), getString(R.string.error_forbidden_folder));
            	break;
            case NccRequestException.DOWNLOAD_CANCELED:
                showCentreToast(R.string.download_canceled);
                break;
            case NccRequestException.DOWNLOAD_FALED:
                showCentreToast(R.string.download_failed);
                break;
            case NccRequestException.UPLOAD_CANCELLED:
                showCentreToast(R.string.upload_canceled);
                break;
            case NccRequestException.ENCRYPTION_CANCELLED:
                showCentreToast(R.string.encrypt_canceled);
                break;
            case NccRequestException.DECRYPT_ANOTHER_POLICY:
            	showMessage(getString(R.string.error), getString(R.string.error_cant_change_policy));
            	break;
            case NccRequestException.NOT_OWNER_OF_FOLDER:
            	showMessage(getString(R.string.error), getString(R.string.error_forbidden_folder));
            	break;
            default:
                dialogShowUnknownError();
                break;
        }
    }

    //-- LOADERS /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        L.d(TAG, "onCreateLoader "+id +" data :"+args.toString());
        switch (id) {
            case LOADER_ID_GET_FILES:
            	
            	L.d("LOADER", "create " + args.toString());
            	// The favorites flag is stored both in mFavoriteLoader and in local storage;
            	// getTopFile reads the stored one. Arguments without the flag, such as those from
            	// loadFilesFromDB, end favorites mode.
            	mFavoriteLoader = args.getBoolean(LOADER_BUNDLE_ARGS_FAVORITE,false);
            	String filter = args.getString(LOADER_BUNDLE_ARG_FILTER);
				getLocalStorage().setFavoritesView(mFavoriteLoader);
				if(mFavoriteLoader){
					return CloudFileService.from(this).getFavoriteFiles(filter);
				}else {
					String parentId = String.valueOf(args.getLong(LOADER_BUNDLE_ARG_PARENT_ID));
					String where = NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? ";
					String parentPath = args.getString(LOADER_BUNDLE_ARG_PARENT_PATH);
					// A null parent path becomes '/'. Only the path is lowercased; the filter is
					// appended as typed.
					if (parentPath == null) {
						parentPath = "";
					}
					if (!parentPath.endsWith("/")) {
						parentPath += "/";
					}

					String[] sqlArgs;
					// For example, parent '/Docs' with filter 'rep' gives the arguments [id,
					// '/docs/rep'], and LIKE ?||'%' matches rows whose lowercased path starts with
					// '/docs/rep', such as '/docs/report.pdf'. Results are sorted by lowercased
					// path.
					if (!TextUtils.isEmpty(filter)) {
						where += " and " + NccContent.CloudStorage.Columns.LOWERPATH.getName() + " like ?||'%'";
						sqlArgs = new String[]{parentId, parentPath.toLowerCase() + filter};
					} else {
						sqlArgs = new String[]{parentId};
					}

					String sort = NccContent.CloudStorage.Columns.LOWERPATH.getName();

					return new CursorLoader(this, NccContent.CloudStorage.CONTENT_URI,
							NccContent.CloudStorage.PROJECTION, where, sqlArgs, sort);
				}

            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
    }

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        L.d(TAG, "onLoadFinished ");

        // A closed cursor is ignored. Each delivery builds a new adapter so that its favorites
        // flag matches the current loader.
        if (!data.isClosed()) {
            switch (loader.getId()) {
                case LOADER_ID_GET_FILES:
                    mFileListAdapter = new FileListAdapter(MainActivity.this, mFavoriteLoader);
                    mFileListAdapter.setOnFileActionsListener(this);
                    mFileListAdapter.changeCursor(data);
                    mListView.setAdapter(mFileListAdapter);

                    // Switching UI to VIEW_FILES state after we finishing loading and show folder content
                    if (mCurrentUIState != UIState.LOADING_FILES && mCurrentUIState != UIState.NO_INTERNET_CONNECTION) {
                        if (data.getCount() > 0) {
                            switchUIState(UIState.VIEW_FILES);
                            final CloudFile folder = CloudFileService.from(this).findFileByPath(getLocalStorage().getCurrentLocation());
                            if (folder != null) {
                                // For example, leaving a folder scrolled to row 12 stored 12 under
                                // its id. Returning selects row 12 after layout through post, then
                                // forgets the entry so later reloads start at the top.
                                final int firstPos = mFirstRows.get((int) folder.getId(), 0);
                                if (firstPos > 0) {
                                    mListView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListView.setSelection(firstPos);
                                        }
                                    });
                                    mFirstRows.remove((int) folder.getId());
                                }
                            }
                        } else {
                            switchUIState(UIState.VIEW_FILES_EMPTY_DIR);
                        }
                    }
                    
                    break;

                default:
                    throw new IllegalArgumentException("Invalid loader id");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        L.d("LOADER", "onLoaderReset");
        switch (loader.getId()) {
            case LOADER_ID_GET_FILES:
                mFileListAdapter.changeCursor(null);
                break;

            default:
                throw new IllegalArgumentException("Invalid loader id: " + loader.getId());
        }
    }
    
    /**
     * Number of currently open swipe rows, kept up to date by the swipe listener in setupContent.
     */
    private int mOpenedSwipes = 0;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    	// Clicks first close any open rows and the search. A closed cursor, or a row without a
    	// name, does nothing. A folder is entered; a file starts the open flow with a comment
    	// request tagged ACTION_VIEW, the action the result handlers treat as opening.
    	mSwipeListView.closeOpenedItems();
		closeSearchView();
    	
        Cursor cursor = mFileListAdapter.getCursor();
        
        if (!cursor.isClosed()) {
            final CloudFile cloudFile = mFileListAdapter.getItem(position);
            if(cloudFile != null && cloudFile.getName() != null){
                if (cloudFile.isDirectory()) {
                    moveToDir(cloudFile);
                } else {
                    Request getCommentRequest = CloudProviderRequestFactory.getFileComment(cloudFile, Intent.ACTION_VIEW);
                    executeWithProgress(getCommentRequest);
                }
            }
        }
    }

    private void openFileFromWeb(CloudFile cloudFile){
        // With the web-view policy enabled, the file's encryption state is checked first, tagged
        // ACTION_VIEW, so onGetComment can decide between the secure view and a download.
        // Otherwise the file is downloaded and decrypted at once.
        if (DaoPolicyService.getInstance(this).isWebKitPolicyEnabled()) {
            dialogShowContactingServer(getString(R.string.connecting), false);
            Request request = CloudProviderRequestFactory.isFileEncrypted(cloudFile);
            request.put(REQUEST_PARAM_ACTION, Intent.ACTION_VIEW);
            executeWithProgress(request);
        } else {
			downloadFile(cloudFile, FileDownloadMode.DECRYPT);
        }
    }

    private void openFileFromLocal(CloudFile file) {
        // Opens the stored favorite copy. No policy opens it as is, TOP sensitivity asks for the
        // login first, and any other policy decrypts it. A path that cannot be resolved shows a
        // toast.
        File localFile = null;
        try {
            localFile = FileUtil.getFavoriteFile(this, file.getPath(), file.getCloudProvider());
        } catch (IOException e) {
            L.e(TAG, e);
            showCentreToast(R.string.error_cant_load_file);
            return;
        }
        if(CommonUtil.isEmpty(file.getProperties().getPolicy())){
            openFile(localFile);
        }else if(file.getProperties().getSensetivity() == Properties.Sensitivity.TOP){
			Bundle bundleForDecrypt = new Bundle();
			bundleForDecrypt.putString("local path to file", localFile.getPath());
			bundleForDecrypt.putParcelable("cloud file", file);
			bundleForDecrypt.putBoolean("for mail", false);
			VerifyDialog dlg = VerifyDialog.newInstance(
					PROMPT_VERIFY_DIALOG,
					getString(R.string.login_to_ncloud),
					"",
					bundleForDecrypt);
			dlg.show(getSupportFragmentManager());
		}else{
			Request decryptRequest = CloudProviderRequestFactory.decrypt(
                    localFile.getPath(),
                    file);
            executeWithProgress(decryptRequest);
        }
    }
    
    public void moveToDir(CloudFile cloudFile) {
    	switchUIState(UIState.VIEW_FILES);
        // The back control is hidden only when the target is the root '/'.
        setBackVisible(!"/".equals(cloudFile.getPath()));
        CloudFile currentFolder = CloudFileService.from(this).findFileByPath(getLocalStorage().getCurrentLocation());
        if (currentFolder != null) {
        	// Only positions past the first row are stored, so mFirstRows never holds 0.
        	if(mListView.getFirstVisiblePosition() > 0){
        		mFirstRows.append((int) currentFolder.getId(), mListView.getFirstVisiblePosition());
        	}
        }
        // The new location is stored before the listing is requested, because getCurrentCloudFile
        // reads it from local storage.
        getLocalStorage().setCurrentLocation(cloudFile.getPath());
        getCurrentCloudFile(true, false);
    }

	public void showOfflineFiles(String filter){
		// Shows favorites without changing the current location, so getTopFile can return to the
		// folder the user came from.
		switchUIState(UIState.VIEW_FILES);
		setBackVisible(true);

		Bundle args = new Bundle();
		args.putString(LOADER_BUNDLE_ARG_FILTER, filter);
		args.putBoolean(LOADER_BUNDLE_ARGS_FAVORITE, true);
		startLoader(LOADER_ID_GET_FILES, args);
		setTitle(R.string.favorites);
	}
    
    // -- DOWNLOADING ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void downloadFile(CloudFile cloudFile, FileDownloadMode fileDownloadMode) {
    	downloadFile(cloudFile, fileDownloadMode, false);
    }

    private void downloadFile(final CloudFile cloudFile, FileDownloadMode fileDownloadMode, boolean auditing) {
        // Only one download may run at a time; a second one is refused with a toast. Progress
        // comes back through a Messenger whose handler forwards each message to
        // handleFileDownloadingMessage.
        if (isRequestRunning(CloudProviderRequestFactory.REQUEST_TYPE_DOWNLOAD_FILE)) {
            Toast.makeText(this, "Only one file at once can be downloaded.", Toast.LENGTH_LONG).show();
            return;
        }
        
        showProgressDialog(getString(R.string.downloading), cloudFile.getFriendlyName());

        class MyHandler extends Handler {
        	@Override
        	public void handleMessage(Message msg) {
        		handleFileDownloadingMessage(msg);
        	}
        }
        Messenger messenger = new Messenger(new MyHandler());   
        Request request = CloudProviderRequestFactory.downloadFile(cloudFile, messenger, fileDownloadMode);

        // The audit flag travels in the request; only the plain-file open from onGetComment sets
        // it to true.
        request.put("DownloadFileOperation.PARAM_AUDIT",auditing);

        executeWithProgress(request);
    }

	
	@Override
	protected Dialog onCreateDialog(int id) {
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    AlertDialog dialog;
	    switch (id) {
            case DIALOG_DOWNLOAD_FILE_FAILED:
                builder.setTitle(R.string.error);
                builder.setMessage("Unknow error during downloading file.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case DIALOG_TRUSTED_SHARE_ERROR:
                builder.setTitle(R.string.error);
                builder.setMessage("This file can't be shared.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case DIALOG_ERROR_CONNECTION:
                builder.setTitle(R.string.error);
                builder.setMessage("Connection error, please check you internet connection.");
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
            case DIALOG_TRUSTED_SHARE_FORBIDDEN:
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.main_trusted_share_forbidden);
                builder.setPositiveButton(R.string.ok, null);
                dialog = builder.create();
                break;
			case DIALOG_FORBIDDEN:
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.error_forbidden);
				builder.setPositiveButton(R.string.ok, null);
				dialog = builder.create();
				break;
			case DIALOG_DECRYPT_FAILED:
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.decrypt_failed);
				builder.setPositiveButton(R.string.ok, null);
				dialog = builder.create();
				break;
            default:
                throw new IllegalArgumentException("invalid dialog id: "+id);
	    }
  
		return dialog;
	}
	
	// Handler for the messages from the service to update the state of the
    // user interface during download and updating
    // This handler receives a message from a download Service and update the
    // message displayed and the progress bar accordingly	
    private void handleFileDownloadingMessage(Message message) {
    	// Handles messages from a download's Messenger. A failure closes the progress dialog and
    	// shows the download error; progress values go straight to setFileProgress.
    	L.d(TAG, "handleMessage: " + message);
        switch (message.what) {
            case DownloadFileOperation.COMMAND_DOWNLOAD_FAILED: // download error
            	dissmisProgessDialog();
                showDialog(DIALOG_DOWNLOAD_FILE_FAILED);
                break;
            case DownloadFileOperation.COMMAND_DOWNLOAD_ON_PROGRESS: // downloading progress
            	setFileProgress(message.arg1);
                break;
            default:
                break;
        }
    }

    
    private void showProgressDialog(String title, String message){
    	// Nothing is shown while the activity is paused. An existing dialog found by tag is reused
    	// and only its texts change, so back-to-back operations share one dialog.
    	if(!pause){
	    	FileProgressDialog dlg = (FileProgressDialog)getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
	    	if(dlg == null){
	    		L.d("FileProgressDialog", "showProgressDialog create"+dlg);
	    		dlg = FileProgressDialog.newInstance(PROGRESS_DOWNLOAD,title, message, null);
	    		dlg.show(getSupportFragmentManager());
	    	}else{
	    		L.d("FileProgressDialog", "showProgressDialog exists");
	    		dlg.setMessage(message);
	    		dlg.setTitle(title);
	    	}
    	}
    }
    
    public void setFileProgress(int progress){
    	// Updates the progress dialog found by tag; if no dialog is showing, the value is only
    	// logged.
    	FileProgressDialog dlg = (FileProgressDialog)getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
    	if(dlg != null){
    		dlg.setProgress(progress);
    	} else {
    		L.d("FileProgressDialog", "dlg=null");
    	}
    }
    
    private void dissmisProgessDialog(){
        L.d(DownloadFileOperation.TAG, "dissmisProgessDialog");
        // dismissAllowingStateLoss lets this run from onPause and from request callbacks even
        // after the state has been saved.
        FileProgressDialog dlg = (FileProgressDialog)getSupportFragmentManager().findFragmentByTag("FileProgressDialog");
        if(dlg!=null) {
            dlg.dismissAllowingStateLoss();
        }
    }

	private void dismissFolderProgressDialog(){
		FolderOperationProgressDialog dlg = (FolderOperationProgressDialog)getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
		if(dlg!=null) {
			dlg.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the no-connection overlay. Next it is refused with a toast while a
		// subfolder is still loading. Otherwise it goes up a level, and leaves the activity only
		// when getTopFile finds no parent.
		if(mCurrentUIState == UIState.NO_INTERNET_CONNECTION){
			switchUIState(UIState.VIEW_FILES);
			setBackVisible(!"/".equals(getLocalStorage().getCurrentLocation()));
		}else if (isRequestRunning(CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST) && mCurrentUIState == UIState.LOADING_FILES && !getLocalStorage().getCurrentLocation().equals("/")) {
			Toast.makeText(this, "File loading is in progress, please wait for complete.", Toast.LENGTH_LONG).show();
		}else if(!getTopFile()){
			super.onBackPressed();
		}
	}
	
	private void trustedShareRequest(CloudFile file){
		// The password result arrives in onGetPasswordFinished, which opens
		// TrustedSharingActivity. The progress fragment is added under its tag so handlers can
		// dismiss it; committing with state loss allowed lets this run even after the state is
		// saved.
		Request request = CloudProviderRequestFactory.getFilePassword(file);
		executeWithProgress(request);
		
		ProgressDialogFragment newFragment = new ProgressDialogFragment("Trusted Sharing", "Preparing...");
		// Cancelling only detaches this activity from the first trusted-share request
		// (REQUEST_TYPE_GET_FILE_PASSWORD) and drops it from the running list.
		newFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Request request = null;
				for (int i = 0; i < mRequestList.size(); i++) {
					if (mRequestList.get(i).getRequestType() == CloudProviderRequestFactory.REQUEST_TYPE_GET_FILE_PASSWORD) {
						request = mRequestList.get(i);
						break;
					}
				}
				if (request != null) {
					mRequestManager.removeRequestListener(MainActivity.this,
							request);
					mRequestList.remove(request);
				}

			}
		});
		
		// Get a reference to a fragment manager
        // and open a new transaction
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, DIALOG_FRAGMENT_TAG_TRUSTED_SHARE_GET_INFO);
        transaction.commitAllowingStateLoss();
	}
	
	private void trustedShareRequestPublic(CloudFile file){
		// Public sharing needs no password or identity, so the activity gets only the path.
		showTrustedSharingActivity(file.getPath(), "", null, null);
	}
	
	private void emailFileRequest(final CloudFile file) {
		// Confirming downloads the file in MAIL mode; onDownLoadFinished or onDecryptFinished then
		// passes the plain file to emailFile.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("This email attachment will not be protected. Do you want to continue?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		mSwipeListView.closeOpenedItems();
        		downloadFile(file, FileDownloadMode.MAIL);
        	}
        });
        builder.create().show();

	}
	
	private void deleteFileRequest(final String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("Are you sure you want to delete this file?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		mSwipeListView.closeOpenedItems();
        		Request request = CloudProviderRequestFactory.delete(path);
        		executeWithProgress(request);
	            // After the delete request is queued, the list rows are redrawn 500 ms later
	            // through mHandler.
	            mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
                		mFileListAdapter.notifyDataSetChanged();		
					}
				}, 500);
        	}
        });
        builder.create().show();
	}

	@Override
	public void onTrustedShareAction(final CloudFile cloudFile) {
		mSwipeListView.closeOpenedItems();
		// Files above 100 MiB are refused before any server request is made.
		if (cloudFile.getSize() > CloudFile.MAX_SIZE_FOR_TRUSTED_SHARE) {
			String title = getResources().getString(R.string.error);
			String message = getResources().getString(R.string.trusted_sharing_100mb_error);
			super.dialogShowMessage(title, message);
		} else {
			// Below the limit, the flow starts with a server token request that carries only the
			// file and no action; onRequestDBXServerToken and onActivityResult read that as
			// trusted sharing.
			Request checkDBxServerToken = CloudProviderRequestFactory.dropboxServerToken();
			checkDBxServerToken.put(REQUEST_PARAM_FILE, cloudFile);
			executeWithProgress(checkDBxServerToken);

		}
	}

	@Override
	public void onDeleteAction(final CloudFile cloudFile) {
		deleteFileRequest(cloudFile.getPath());
	}

	@Override
	public void onMailAction(final CloudFile cloudFile) {
        emailFileRequest(cloudFile);
	}

	@Override
	public void onUploadAction(final CloudFile file) {
		// Refreshes the file info of the current location and opens the folder picker; onSelect
		// continues the upload.
		mSwipeListView.closeOpenedItems();
        startUpdateNCryptedBoxFiles(0);
		showFolderSelectDialog(file);
	}

	@Override
	public void onChangePolicyAction(CloudFile cloudFile) {
		mSwipeListView.closeOpenedItems();
		closeSearchView();
		// A folder loads its policy, which onFolderPolicyLoaded turns into a menu. A file checks
		// its encryption without an action, so onGetComment offers apply or remove privacy.
		if(cloudFile.isDirectory()){
			executeWithProgress(CloudProviderRequestFactory.loadFolderPolicy(cloudFile));
		}else{
			Request checkCloudComment = CloudProviderRequestFactory.isFileEncrypted(cloudFile);
			executeWithProgress(checkCloudComment);
		}
	}

	@Override
	public void onRenameAction(CloudFile cloudFile) {
	}

	@Override
	public void onFavorite(CloudFile cloudFile) {
		L.d("___OFFLINE_FILES___", "MainAcvitity.onFavorite: " + cloudFile);
		if(cloudFile != null){
			mSwipeListView.closeOpenedItems();
			// The prompt depends on the local revision. Confirming a make-favorite starts a
			// comment request tagged ACTION_FAV_STORE; confirming a remove calls
			// removeFromFavorites.
			super.dialogDismissContactingServer();
			Bundle bundle = new Bundle();
			bundle.putParcelable(REQUEST_PARAM_FILE, cloudFile);

			String msg;
			int id;
			if(TextUtils.isEmpty(cloudFile.getLocalRevision())){
				id = PROMPT_MAKE_FAVORITE;
				msg = getString(R.string.make_fav_prompt, cloudFile.getFriendlyName());
			} else{
				id = PROMPT_REMOVE_FAVORITE;
				msg = getString(R.string.remove_fav_prompt, cloudFile.getFriendlyName());
			}
			PromptDialogFragment dlg = PromptDialogFragment.newInstance(
					id,
					getString(R.string.favorites),
					msg,
					bundle);
			dlg.show(getSupportFragmentManager());
		}
	}

	private void removeFromFavorites(CloudFile cloudFile){
		L.d("___OFFLINE_FILES___", "MainAcvitity.removeFromFavorites: " + cloudFile);
		// Clearing the local revision and saving the row marks the file as no longer a favorite.
		// The stored copy is deleted afterwards, and a path that cannot be resolved is only
		// logged.
		cloudFile.setLocalRevision(null);
		CloudFileService.from(this).save(cloudFile);
		try {
			FileUtil.getFavoriteFile(this, cloudFile.getPath(), cloudFile.getCloudProvider()).delete();
		} catch (IOException e) {
			L.e(TAG, e);
		}
		mFileListAdapter.notifyDataSetChanged();
		String msg = getString(R.string.remove_fav_success, cloudFile.getFriendlyName());
		showCentreToast(msg);
	}

	private void setFavorites(CloudFile cloudFile) {
		// Toggles favorite state directly: without a local revision it downloads into favorites
		// without opening; with one, it clears the revision, saves the row and deletes the stored
		// copy.
		if(TextUtils.isEmpty(cloudFile.getLocalRevision())){
			downloadInFavorite(cloudFile, false);
		}else{
			cloudFile.setLocalRevision(null);
			CloudFileService.from(this).save(cloudFile);
			File localFile = null;
			try {
				localFile = FileUtil.getFavoriteFile(this, cloudFile.getPath(), cloudFile.getCloudProvider());
			} catch (IOException e) {
				L.e(TAG, e);
			}
			localFile.delete();
			mFileListAdapter.notifyDataSetChanged();
		}
	}

	public void downloadInFavorite(CloudFile cloudFile, boolean openAfter) {
		// The progress dialog is shown first. The request's local folder is the parent directory
		// of the file's favorite path, and REQUEST_PARAM_OPEN tells onDownLoadFinished whether to
		// open the file after storing it.
		showProgressDialog(getString(R.string.downloading), cloudFile.getFriendlyName());

		class MyHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				handleFileDownloadingMessage(msg);
			}
		}
		Messenger messenger = new Messenger(new MyHandler());
		Request request = CloudProviderRequestFactory.downloadFile(cloudFile, messenger, FileDownloadMode.FAVORITE);
		File favoriteFile;
		try {
			favoriteFile = FileUtil.getFavoriteFile(this, cloudFile.getPath(), cloudFile.getCloudProvider());
		} catch (IOException e) {
			L.e(TAG, e);
			showCentreToast(R.string.error_cant_store_file);
			return;
		}
		request.put("DownloadFileOperation.PARAM_LOCAL_FOLDER", favoriteFile.getParent());
		request.put(REQUEST_PARAM_OPEN, openAfter);
		executeWithProgress(request);
	}

	private String addToPath(String folder, String fileName) {
		// Joins with exactly one separator when the folder lacks a trailing slash; for example,
		// '/a' and 'b' give '/a/b'.
		if(!folder.endsWith("/")){
			folder += "/";
		}
		return folder+fileName;
	}
	//-- UPLOADING ///////////////////////////////////////////////////////////////////////////////////////////////////////
	public void showFolderSelectDialog(CloudFile file) {
		// Uploading needs the network, so without it only an error is shown. The picker starts
		// from the current folder.
		if(!CommonUtil.isNetworkAvailable(this)){
			showMessage(getString(R.string.error), getString(R.string.no_internet));
			return;
		}
		CloudFile currentFolder = CloudFileService.from(this).findFileByPath(getLocalStorage().getCurrentLocation());
        SelectFolderDialog dlg = SelectFolderDialog.getInstance(file, currentFolder);
        dlg.show(getSupportFragmentManager());
	}

	@Override
	public void onSelect(final CloudFile file, final CloudFile moveToFolder, int locationID) {
        // Choosing the file's own parent folder is refused with a toast. Otherwise prepareUpload
        // checks the target, and onPrepareUploadFinished asks about overwriting when the file
        // already exists there.
        if (file.getParentPath().equals(moveToFolder.getPath())) {
			Toast.makeText(this, R.string.samefolder, Toast.LENGTH_SHORT).show();
			return;
        } 
        Request prepareUpload = CloudProviderRequestFactory.prepareUpload(file, moveToFolder);
        executeWithProgress(prepareUpload);
	}

	public void onPrepareUploadFinished(Request request, Bundle resBundle){
		// The prepare step returns whether the name exists in the target and the policy that
		// applies there; the overwrite prompt keeps the policy so copyFile receives it after
		// confirmation.
		boolean exists = resBundle.getBoolean("exists");
		CloudFile file = request.getParcelable("PrepareUploadOperation/param file");
		CloudFile folder = request.getParcelable("PrepareUploadOperation/param folder");
		String policy = resBundle.getString("policy");
		if(exists){
			showFileOverwritePrompt(file, folder, policy);
		}else {
			copyFile(file, folder, false, policy);
		}
	}

	private void copyFile(CloudFile file, CloudFile moveToFolder, boolean overwrite, String policy) {
		// The displayed name drops '.zip' when the file has a policy and ends in '.zip', or when
		// the name looks like 'name.ext.zip'. For example, 'report.pdf.zip' is shown as
		// 'report.pdf', while 'photo.zip' loses the suffix only when it has a policy.
		file.getPolicyFromParents(this);
		String fileNameDecr = file.getName();
		if ((!TextUtils.isEmpty(file.getProperties().getPolicy()) && fileNameDecr.endsWith(".zip"))
				|| fileNameDecr.matches(".+\\.[a-z_0-9_A-Z]+\\.zip")) {
			fileNameDecr = fileNameDecr.substring(0, fileNameDecr.length() - 4);
		}
		// An empty policy and a name without '.zip' mean a plain server-side copy. Anything else
		// goes through the encrypt-in-cloud request, whose progress reaches mProgressHandler.
		if (TextUtils.isEmpty(policy) && !file.getName().endsWith(".zip")) {
			Request request = CloudProviderRequestFactory.copyFile(file, moveToFolder, overwrite);
			super.executeWithProgress(request);
		} else {
			FolderPolicy folderPolicy = FolderPolicy.fromXML(policy);
			// If the policy's identity has a timed-out token, the upload stops and asks to
			// re-authenticate. The bundle holds ACTION_UPLOAD with the file, folder and policy, so
			// onReAuthenticate or onSsoReAuthFinished can call copyFile again with overwrite set.
			if(folderPolicy != null && folderPolicy.identity != null){
				Identity identity = IdentityService.from(this).getIdentityByID(folderPolicy.identity.getIdentityId());
				// identity token is no longer valid, re-authentication needed
				if(identity != null && (identity.getDisableReason() == Identity.DISABLE_TIME_OUT_IDENTITY
						|| identity.getDisableReason() == Identity.DISABLE_TIME_OUT_SSO_IDENTITY)){
					Bundle bundle = new Bundle();
					bundle.putString(REQUEST_PARAM_ACTION,ACTION_UPLOAD);
					bundle.putParcelable(REQUEST_PARAM_FILE,file);
					bundle.putParcelable(REQUEST_PARAM_FOLDER,moveToFolder);
					bundle.putString(REQUEST_PARAM_POLICY,policy);
					bundle.putString(REQUEST_PARAM_IDENTITY_ID,identity.getIdentityId());
					PromptDialogFragment dlg = PromptDialogFragment.newInstance(
							PROMPT_RE_AUTHENTICATE,
							getString(R.string.warning),
							getString(R.string.re_authenticate_prompt,folderPolicy.organizationFriendlyName, identity.getFriendlyName()),
							bundle);
					dlg.show(getSupportFragmentManager());
					return;
				}
			}


			Messenger progressCallBack = new Messenger(mProgressHandler);
			Request downEncrUpRequest = CloudProviderRequestFactory.encryptCloudFile(file, moveToFolder, progressCallBack, policy, overwrite);
			super.executeWithProgress(downEncrUpRequest);
			executeWithProgress(downEncrUpRequest);
			showProgressDialog(getString(R.string.uploading), fileNameDecr);
			setProgress(0);
		}
	}

	private void showFileOverwritePrompt(CloudFile file, CloudFile moveToFolder, String policy) {
		// The bundle returns in onOkay as PROMPT_OVERWRITE, which calls copyFile with overwrite
		// set.
		Bundle bundle = new Bundle();
		bundle.putParcelable(REQUEST_PARAM_FILE, file);
		bundle.putParcelable(REQUEST_PARAM_FOLDER, moveToFolder);
		bundle.putString(REQUEST_PARAM_POLICY,policy);
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(
				PROMPT_OVERWRITE,
				getString(R.string.warning),
				getString(R.string.file_overwrite_prompt),
				bundle);
		dlg.show(getSupportFragmentManager());
	}

	// -- SHARE OFF    ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public void onContextDialogSelected(Bundle bundle, int dialogIndex) {
    	// Runs the item picked from the folder or file menu; the bundle comes from
    	// onFolderPolicyLoaded, onGetComment or a re-authentication replay. Folder actions need
    	// owner access and enabled identities, then count the nested files before anything
    	// changes.
    	switch (dialogIndex) {
    	case R.string.dlg_re_apply_policy:
    	case R.string.dlg_make_private:
    	case R.string.dlg_remove_privacy:
    	case R.string.dlg_share_securely:
			CloudFile folder = bundle.getParcelable(REQUEST_PARAM_FOLDER);
			FolderPolicy policy = bundle.getParcelable(REQUEST_PARAM_POLICY);
			boolean access = checkAccesspolicy(policy);
			if(access){
				if(!checkDisabledIdentity(policy, bundle, dialogIndex)){
					Request getNestedFilesRequest = CloudProviderRequestFactory.getNestedFilesRequest(folder.getPath(), mProgressHandler);
					getNestedFilesRequest.put(REQUEST_PARAM_POLICY, policy);
					getNestedFilesRequest.put(REQUEST_PARAM_ACTION, dialogIndex);
					executeWithProgress(getNestedFilesRequest);
					FileCountProgressDialog dlg = FileCountProgressDialog.newInstance(PROGRESS_DOWNLOAD, "Counting...","Counting files...", null);
					dlg.show(getSupportFragmentManager());
				}
			}else{
				MessageDialogFragment dlg = new MessageDialogFragment(getString(R.string.error), getString(R.string.change_error_folder_policy));
				dlg.show(getSupportFragmentManager());
    		}
		break;
    	// Changing the identity needs owner access. The picker preselects the identity of the
    	// current policy, if there is one.
    	case R.string.dlg_change_identity:
			FolderPolicy policy_ = bundle.getParcelable(REQUEST_PARAM_POLICY);
			if(checkAccesspolicy(policy_)){
				String identityID = null;
				if(policy_ != null && policy_.identity != null){
					identityID = policy_.identity.getIdentityId();
				}
				SelectIdentityDialog dlg = new SelectIdentityDialog(PROMPT_CHANGE_IDENTITY,getString(R.string.dlg_change_identity),bundle,identityID);
				dlg.show(getSupportFragmentManager());
			}else{
				MessageDialogFragment dlg = new MessageDialogFragment(getString(R.string.error), getString(R.string.change_error_folder_policy));
				dlg.show(getSupportFragmentManager());
			}
    		break;
    	// Removing privacy is allowed only for the file's owner. If the plain name without '.zip'
    	// already exists, for example 'plan.txt' for 'plan.txt.zip', the user confirms the
    	// overwrite first.
    	case R.string.dlg_file_remove_privacy:
			L.d(TAG,bundle.toString());
    		String comment = bundle.getString("IsFileEncryptedOperation/file comment");
            if (!CloudFile.isUserFileOwner(this, comment)) {
				MessageDialogFragment dlg = new MessageDialogFragment(getString(R.string.error), getString(R.string.change_error_file_policy));
				dlg.show(getSupportFragmentManager());
                return;
            }
            CloudFile cloudFile = bundle.getParcelable(REQUEST_PARAM_FILE);
            String path = cloudFile.getPath();
            if(path.endsWith(".zip")){
                path = path.substring(0,path.length()-4);
            }
            CloudFile copyFile = CloudFileService.from(this).findFileByPath(path);
            bundle.putInt(REQUEST_PARAM_ACTION, R.string.dlg_file_remove_privacy);
            if(copyFile != null){
                PromptDialogFragment dlg = PromptDialogFragment.newInstance(
                        PROMPT_OVERWRITE_CHANGE_FILE_POLICY,
                        getString(R.string.warning),
                        getString(R.string.file_overwrite_prompt),
                        bundle);
                dlg.show(getSupportFragmentManager());
            }else{
                changeFilePolicy(bundle, dialogIndex);
            }
        	break;

        // Applying privacy looks for the name with '.zip' added, for example 'plan.txt.zip' for
        // 'plan.txt', and asks before overwriting it. The action is stored in the bundle for the
        // later service call.
        case R.string.dlg_file_apply_privacy:
                cloudFile = bundle.getParcelable(REQUEST_PARAM_FILE);
                path = cloudFile.getPath()+".zip";
                copyFile = CloudFileService.from(this).findFileByPath(path);
                bundle.putInt(REQUEST_PARAM_ACTION, R.string.dlg_file_apply_privacy);
                if(copyFile != null){
                    PromptDialogFragment dlg = PromptDialogFragment.newInstance(
                            PROMPT_OVERWRITE_CHANGE_FILE_POLICY,
                            getString(R.string.warning),
                            getString(R.string.file_overwrite_prompt),
                            bundle);
                    dlg.show(getSupportFragmentManager());
                }else{
                    changeFilePolicy(bundle, dialogIndex);
                }
                break;
        default:
                break;
    	}
	}

	public boolean checkAccesspolicy(FolderPolicy policy) {
		// A null policy always grants access. Otherwise access needs at least one local identity
		// whose account name is the policy's owner.
		boolean access = true;
		if(policy != null){
			List<Identity> identities = IdentityService.from(this).getIdentitiesByAccountName(policy.ownerID);
			access = identities != null && identities.size()>0;
		}
		return access;
	}

	public boolean checkDisabledIdentity(FolderPolicy policy, Bundle bundle, int actionID) {
		// Checks the policy's own recovery key and its identity's recovery key. When either
		// belongs to an identity with an empty account name whose corporate identity is disabled,
		// it stores ACTION_CHANGE_POLICY with the action id, asks to re-authenticate, and returns
		// true so the caller stops.
		if(policy == null || policy.identity == null) return false;
		List<String> keys = new ArrayList<String>(2);
		keys.add(policy.recoveryKeyID);
		keys.add(policy.identity.getRecoveryKeyId());
		IdentityService identityService = IdentityService.from(this);

		for(String key:keys){
			Identity identity = identityService.getIdentityByRecoveryKey(key);
			if(identity!=null && CommonUtil.isEmpty(identity.getAccountName())) {
				Identity corporateIdentity = identityService.getIdentityByCorporateID(identity.getIdentityId());
				if(corporateIdentity != null){
					if(!corporateIdentity.isEnable()){
						bundle.putInt(REQUEST_PARAM_ACTION_ID, actionID);
						bundle.putString(REQUEST_PARAM_ACTION, ACTION_CHANGE_POLICY);
						bundle.putString(REQUEST_PARAM_IDENTITY_ID, corporateIdentity.getOrganizationIdentityId());
						PromptDialogFragment dlg = PromptDialogFragment.newInstance(
								PROMPT_RE_AUTHENTICATE,
								getString(R.string.error),
								getString(R.string.re_authenticate_prompt,identity.getFriendlyName(),corporateIdentity.getFriendlyName()),
								bundle);
						dlg.show(getSupportFragmentManager());
						return true;
					}
				}
			}
		}
		return false;
	}

	private void changeFilePolicy(Bundle bundle, int action){
		// Sends one file to FolderPolicyService as a single-entry list, with the action id and a
		// callback messenger to mProgressHandler; progress and the result arrive through
		// ProgressHandle.
		CloudFile file = bundle.getParcelable(REQUEST_PARAM_FILE);
		ArrayList<FileModel> content = new ArrayList<FileModel>();
		content.add(new FileModel(file.getPath(), file.getSize(),FileModel.TYPE_FILE));
		Bundle serviceBundle = new Bundle();
		serviceBundle.putString(REQUEST_PARAM_PATH, file.getPath());
		serviceBundle.putInt(REQUEST_PARAM_ACTION, action);
		serviceBundle.putParcelableArrayList("files",content);

		Intent intent = new Intent(this, FolderPolicyService.class);
		intent.putExtra("op data", serviceBundle);
		intent.putExtra("callback", new Messenger(mProgressHandler));
		startService(intent);

	}

    
    // -- FILES ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Shows the current folder from the local DB.
     *
     * @param startRequest whether to request the folder's file list from the cloud
     * @param clearHash whether to clear the folder's hash before the request
     * @return the current CloudFile, the root folder if it isn't in the DB
     */
    private CloudFile getCurrentCloudFile(boolean startRequest, boolean clearHash) {
        String currentPath = getLocalStorage().getCurrentLocation();
        CloudFile cloudFile = CloudFileService.from(this).findFileByPath(currentPath);
        if (cloudFile != null) {
            setTitle(cloudFile.getName()); 
            loadFilesFromDB(cloudFile.getId(), null, null);
            
            // An empty hash puts the screen in the loading state while the list request runs.
            if (cloudFile.isDirectory() && TextUtils.isEmpty(cloudFile.getHash())) {
                switchUIState(UIState.LOADING_FILES);
            } 
        } else {
            // A location that is not in the DB falls back to a synthetic root folder at '/'.
            cloudFile = new DropboxCloudFile(new File("/"));
            cloudFile.setDirectory(true);
            switchUIState(UIState.LOADING_FILES);
        }   
        // This title replaces the one set above and uses the app's title at the root.
        setTitle((cloudFile.getPath().equals("/") ? "Vaultbox" : cloudFile.getName()));
        
        if(startRequest) {
            // We start a request to get the current CloudFile updated
            if (clearHash) {
                cloudFile.setHash(null);
            }
            Request request = CloudProviderRequestFactory.getFileListRequest(cloudFile);
            executeWithProgress(request);
        } 
        return cloudFile;
    }
    
    private void loadFilesFromDB(long parentID, String parentPath, String filter) {
        // Only the loader arguments are set here. A null parentPath makes onCreateLoader use '/'
        // as the filter prefix, and the missing favorites flag ends favorites mode.
        L.d(TAG, "loadFilesFromDB " + parentPath+"  filter :"+filter);
        Bundle bundle = new Bundle();
        bundle.putLong(LOADER_BUNDLE_ARG_PARENT_ID, parentID);
        bundle.putString(LOADER_BUNDLE_ARG_FILTER, filter);
        bundle.putString(LOADER_BUNDLE_ARG_PARENT_PATH, parentPath);
        startLoader(LOADER_ID_GET_FILES, bundle);
    }

    private boolean getTopFile() {

		// In favorites view the current location is still the folder the user came from, so going
		// up returns to that folder instead of its parent. Returns false only when the location
		// has no parent, as at '/', which lets onBackPressed leave the activity.
		mSwipeListView.closeOpenedItems();
    	File parentFile;
		if(getLocalStorage().isFavoritesView()){
			parentFile = new File(getLocalStorage().getCurrentLocation());
		}else{
			parentFile = new File(getLocalStorage().getCurrentLocation()).getParentFile();
		}

        L.d(TAG, "getTopFile: "+parentFile);
        if (parentFile != null) {
            if(parentFile.getAbsolutePath().equals("/")){
            	setBackVisible(false);
            }
            setTitle(parentFile.getAbsolutePath().equals("/") ? "Vaultbox" : parentFile.getName());

            getLocalStorage().setCurrentLocation(parentFile.getPath());
            CloudFile parentFolder = CloudFileService.from(this).findFileByPath(parentFile.getPath());
            if (parentFolder != null) {
                loadFilesFromDB(parentFolder.getId(), null, null);
            }
            startUpdateNCryptedBoxFiles(0);
        } else {
            setTitle("Vaultbox");
            setBackVisible(false);
        }

        return parentFile != null;
    }

    private void showSharedSubfoldersPrompt(Bundle bundle){
		// Walks the list to the first shared subfolder and asks how to treat it.
		// onSharedSubFolderPrompt edits the list and calls back here, so the service starts only
		// after no shared folder is left to ask about.
		int action = bundle.getInt(REQUEST_PARAM_ACTION);
		ArrayList<FileModel> files = bundle.getParcelableArrayList("files");
		for(int i=0;i<files.size();i++){
			if(files.get(i).isDir() && files.get(i).isShared()){
				File folder = new File(files.get(i).path);
				bundle.putString(REQUEST_PARAM_FOLDER,files.get(i).path);
				WarningAbortPromptDialog dlg = new WarningAbortPromptDialog(PROMPT_SHARED_SUB_FOLDER,
						getString(R.string.warning),
						getString(R.string.change_policy_sub_shared_warning, getString(action), folder.getName()),
						bundle);
				dlg.show(getSupportFragmentManager());
				return;
			}
		}
		startChangePolicyService(bundle);

	}

	private void startChangePolicyService(Bundle bundle){
		// Starts FolderPolicyService with the bundle and a callback messenger to mProgressHandler,
		// then shows the folder progress dialog titled with the action's string and the folder
		// name.
		int actionID = bundle.getInt(REQUEST_PARAM_ACTION);
		String path = bundle.getString(REQUEST_PARAM_PATH);
		Intent intent = new Intent(this, FolderPolicyService.class);
		intent.putExtra("op data", bundle);
		intent.putExtra("callback", new Messenger(mProgressHandler));
		startService(intent);

		FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(PROGRESS_FOLDER_OPERATION,getString(actionID), new File(path).getName(), bundle);
		dlg.show(getSupportFragmentManager());
	}

	public void onOperationBackground(int id, Bundle bundle) {
		// Asks the service to carry on in the background. It needs folderServiceMessenger, which
		// is set from onNewIntent or from the service's started message.
		if (folderServiceMessenger != null) {
			Message msg = Message.obtain();
			// asks the folder service to continue in background
			msg.what = FolderPolicyOperation.COMMAND_RUN_BACKGROUND;
			try {
				folderServiceMessenger.send(msg);
			} catch (RemoteException e) {
				L.e(TAG, e);
			}
		}
	}

	// -- OnStopProcessListener ///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStopProcess(int id, Bundle bundle) {
		switch (id) {
			case PROGRESS_FOLDER_OPERATION:
			case PROGRESS_COUNT_FILES:
			case PROGRESS_DOWNLOAD:
				sendCancelBroadCast();
				break;
			default:
				break;
		}
	}

	private void sendCancelBroadCast() {
		// The broadcast carries only the cancel action, with no extras naming which process to
		// stop.
		Intent intent = new Intent();
		intent.setAction("COM.VALLAVIO.OPERATION.FILEPROCESS.CANCEL");
		sendBroadcast(intent);
		L.d(DownloadFileOperation.TAG, "send cancel broadcast");
	}

	@Override
	public void onOkay(int id, Bundle bundle) {
		switch (id) {
			// The bundle from onRequestDBXServerToken goes to the token activity as extras and
			// returns in onActivityResult. NO_HISTORY keeps that activity off the back stack.
			case PROMPT_DBX_TOKEN:
				Intent intent = new Intent(this, DropBoxRequestTokenActivity.class);
                intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(intent, REQUEST_DBX_SERVER_TOKEN);
				break;
			case PROMPT_OVERWRITE:
				CloudFile file = bundle.getParcelable(REQUEST_PARAM_FILE);
				CloudFile folder = bundle.getParcelable(REQUEST_PARAM_FOLDER);
				String policy = bundle.getString(REQUEST_PARAM_POLICY);
				copyFile(file, folder, true, policy);
				break;
			case PROMPT_REQUEST_KEY:
				// The key request runs without a progress dialog; onRequestFinished reports the
				// result with a toast.
				String key = bundle.getString("request key id ");
				Request requestKey = CloudProviderRequestFactory.requestKey(key);
				execute(requestKey);
				break;
			case PROMPT_VERIFY_DIALOG:
				// The entered login and password go to authenticate. The whole dialog bundle and
				// its action travel in the request, so onLoginVerified can resume the decrypt or
				// the secure view.
				if(!CommonUtil.isNetworkAvailable(this)){
					showMessage("Error", getString(R.string.no_internet));
					return;
				}
				String action = bundle.getString(REQUEST_PARAM_ACTION);
				String login = bundle.getString("result_login");
				String password = bundle.getString("result_password");
				Request verifyRequest = CloudProviderRequestFactory.authenticate(login, password);
				verifyRequest.put(REQUEST_PARAM_BUNDLE, bundle);
				verifyRequest.put(REQUEST_PARAM_ACTION, action);
				execute(verifyRequest);
				break;
			case PROMPT_CHANGE_POLICY_DIALOG:
				showSharedSubfoldersPrompt(bundle);
				break;
			case PROMPT_ASSIGN_OWNERSHIP:
				changeIdentity(bundle, true);
				break;
			case PROMPT_MAKE_FAVORITE:
				CloudFile cloudFile = bundle.getParcelable(REQUEST_PARAM_FILE);
				Request request = CloudProviderRequestFactory.getFileComment(cloudFile, ACTION_FAV_STORE);
				executeWithProgress(request);
				break;
			case PROMPT_REMOVE_FAVORITE:
				cloudFile = bundle.getParcelable(REQUEST_PARAM_FILE);
				removeFromFavorites(cloudFile);
				break;
			case PROMPT_RE_AUTHENTICATE:
				// Any open identity picker is closed first. A timed-out SSO identity goes to
				// SSOLoginActivity; other reasons ask for a password with PROMPT_RE_VERIFY.
				SelectIdentityDialog dlgSelect = (SelectIdentityDialog)getSupportFragmentManager().findFragmentByTag("SelectIdentityDialog");
				if(dlgSelect!=null) dlgSelect.dismissAllowingStateLoss();

				String identityID = bundle.getString(REQUEST_PARAM_IDENTITY_ID);
				Identity identity = IdentityService.from(this).getIdentityByID(identityID);
				L.d(TAG,"start re auth:"+identity.getIdentityId()+" reason:"+identity.getDisableReason() );
				// a timed-out SSO identity needs the SSO login
				if(identity.getDisableReason() == Identity.DISABLE_TIME_OUT_SSO_IDENTITY){
					startSSOReAuth(bundle);
				}else{
					VerifyDialog dlg = VerifyDialog.newInstance(
							PROMPT_RE_VERIFY,
							getString(R.string.login_to_ncloud),
							"",
							bundle);
					dlg.show(getSupportFragmentManager());
				}
				break;
			case PROMPT_RE_VERIFY:
				dialogShowContactingServer(getString(R.string.connecting));
				login = bundle.getString("result_login");
				password = bundle.getString("result_password");
				// Copies each action's data into the reAuthenticate request, where
				// onReAuthenticate reads it back after the server accepts the login.
				request = CloudProviderRequestFactory.reAuthenticate(login, password);
				action = bundle.getString(REQUEST_PARAM_ACTION);
				request.put(REQUEST_PARAM_ACTION, action);
				if(Intent.ACTION_VIEW.equals(action)){
					request.put(REQUEST_PARAM_FILE, (Parcelable) bundle.getParcelable(REQUEST_PARAM_FILE));
					request.put(REQUEST_PARAM_COMMENT, bundle.getString(REQUEST_PARAM_COMMENT));
				}else if(ACTION_UPLOAD.equals(action)){
					request.put(REQUEST_PARAM_FILE, (Parcelable) bundle.getParcelable(REQUEST_PARAM_FILE));
					request.put(REQUEST_PARAM_FOLDER, (Parcelable) bundle.getParcelable(REQUEST_PARAM_FOLDER));
					request.put(REQUEST_PARAM_POLICY, bundle.getString(REQUEST_PARAM_POLICY));
				}else if(ACTION_CHANGE_IDENTITY.equals(action)){
					request.put(REQUEST_PARAM_IDENTITY_ID, bundle.getString(REQUEST_PARAM_IDENTITY_ID));
					request.put(REQUEST_PARAM_FOLDER, (Parcelable) bundle.getParcelable((REQUEST_PARAM_FOLDER)));
					request.put(REQUEST_PARAM_POLICY, (Parcelable) bundle.getParcelable(REQUEST_PARAM_POLICY));
				}else if(ACTION_CHANGE_POLICY.equals(action)){
					request.put(REQUEST_PARAM_BUNDLE, bundle);
				}else if(ACTION_OPEN_IN_SECURE_VIEW.equals(action)){
					CloudFile secureFile = bundle.getParcelable(REQUEST_PARAM_FILE);
					String webKitBlockIdentityName = bundle.getString(REQUEST_PARAM_IDENTITY);
					openFileInSecureView(secureFile, webKitBlockIdentityName);
				}
				executeWithProgress(request);
				break;
			case PROMPT_OVERWRITE_CHANGE_FILE_POLICY:
				// The action id stored by onContextDialogSelected decides whether privacy is
				// applied or removed.
				int actionID = bundle.getInt(REQUEST_PARAM_ACTION);
				changeFilePolicy(bundle, actionID);
				break;
			default:
				break;
		}
	}


	private void startSSOReAuth(Bundle bundle){
		// The identity's name prefills the SSO login. The bundle returns in onActivityResult as
		// REQUEST_SSO_RE_AUTH and is replayed by onSsoReAuthFinished.
		Identity identity = IdentityService.from(this).getIdentityByID(bundle.getString(REQUEST_PARAM_IDENTITY_ID));
		Intent intentSSO = new Intent(this, SSOLoginActivity.class);
		intentSSO.putExtra(REQUEST_PARAM_BUNDLE,bundle);
		intentSSO.putExtra("EXTRA_EMAIL",identity.getName());
		startActivityForResult(intentSSO, REQUEST_SSO_RE_AUTH);
	}

	@Override
	public void onSelect(int id, String value, Bundle bundle) {

		switch (id) {
			case PROMPT_CHANGE_IDENTITY:
				if(CommonUtil.isEmpty(value)){ // canceled
					// After a cancel, a timed-out identity triggers a re-authentication prompt
					// tagged ACTION_CHANGE_IDENTITY; the company name falls back to a generic
					// label when the organization identity is not found.
					String identityID = bundle.getString(REQUEST_PARAM_IDENTITY_ID);
					Identity disableIdentity = IdentityService.from(this).getIdentityByID(identityID);
					// identity token is no longer valid, re-authentication possible
					if(disableIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_IDENTITY
							|| disableIdentity.getDisableReason() == Identity.DISABLE_TIME_OUT_SSO_IDENTITY){
						Identity companyIdentity = IdentityService.from(this).getIdentityByID(disableIdentity.getOrganizationIdentityId());

						String companyName;
						if(companyIdentity == null){
							companyName = getString(R.string.company);
						}else{
							companyName = companyIdentity.getFriendlyName();
						}
						bundle.putString(REQUEST_PARAM_ACTION,ACTION_CHANGE_IDENTITY);
						PromptDialogFragment dlg = PromptDialogFragment.newInstance(
								PROMPT_RE_AUTHENTICATE,
								getString(R.string.warning),
								getString(R.string.re_authenticate_prompt, companyName,disableIdentity.getFriendlyName()),
								bundle);
						dlg.show(getSupportFragmentManager());
					}
					return;
				}
                CloudFile folder = bundle.getParcelable(REQUEST_PARAM_FOLDER);
				Identity identity = IdentityService.from(this).getIdentityByID(value);
				// The chosen identity id and the change-identity action are stored for the
				// service. The next prompt decides whether to process the folder's content ('YES'
				// counts and passes the nested files) or only the folder.
				bundle.putInt(REQUEST_PARAM_ACTION, R.string.dlg_change_identity);
				bundle.putString(REQUEST_PARAM_IDENTITY_ID,identity.getIdentityId());
				String promptMessage = getString(R.string.change_identity_assign_prompt,"\""+folder.getName()+"\"", identity.getFriendlyName());
				PromptDialogFragment dlg = PromptDialogFragment.newInstance(
                        PROMPT_ASSIGN_OWNERSHIP,
						getString(R.string.dlg_change_identity),
                        promptMessage,
						bundle);
				dlg.show(getSupportFragmentManager());
				break;
			case PROMPT_ASSIGN_OWNERSHIP:
				changeIdentity(bundle, "YES".equals(value));
				break;
			case PROMPT_SHARED_SUB_FOLDER:
				onSharedSubFolderPrompt(value, bundle);
				break;
			default:
				break;
		}

	}

	private void onSharedSubFolderPrompt(String value, Bundle bundle) {
		if (value.equals("YEP_TO_ALL")) {
			//do nothing
			startChangePolicyService(bundle);
		} else if (value.equals("YES")) {
			// ignore only this folder
			String sharedFolderPath = bundle.getString(REQUEST_PARAM_FOLDER);
			ArrayList<FileModel> files = bundle.getParcelableArrayList("files");

			// The folder stays in the list with a new type when it has its own first-level policy;
			// otherwise it is removed. Then the remaining shared folders are asked about.
			for (int i = 0; i < files.size(); i++) {
				FileModel file = files.get(i);
				if (file.path.equals(sharedFolderPath)){
					if(file.isEncrypted()){ // if this shared folder has policy of first level
						file.type = 5;
					}else{
						files.remove(i);
					}
					break;
				}
			}
			bundle.putParcelableArrayList("files",files);
			showSharedSubfoldersPrompt(bundle);
		} else if (value.equals("NO")) {
			// 'NO' removes the shared folder and everything below it, then asks about the next
			// one.
			String sharedFolderPath = bundle.getString(REQUEST_PARAM_FOLDER);
			ArrayList<FileModel> files = bundle.getParcelableArrayList("files");
			removeFilesFromList(files, sharedFolderPath);
			bundle.putParcelableArrayList("files",files);
			showSharedSubfoldersPrompt(bundle);
		} else if(value.equals("NOPE_TO_ALL")){
			// 'NOPE_TO_ALL' removes every shared folder with its contents and starts the service
			// with what is left.
			ArrayList<String> shared = new ArrayList<String>();
			ArrayList<FileModel> files = bundle.getParcelableArrayList("files");
			for(FileModel file:files){
				if(file.isShared()){
					shared.add(file.path);
				}
			}
			Iterator<String> iterator = shared.iterator();
			String sharedPath;
			while(iterator.hasNext()){
				sharedPath = iterator.next();
				removeFilesFromList(files, sharedPath);
			}
			bundle.putParcelableArrayList("files",files);
			startChangePolicyService(bundle);
		}
	}

	void removeFilesFromList(ArrayList<FileModel> files, String path) {
		// Compares lowercased paths with a trailing slash, so the folder and its contents match
		// but siblings with the same prefix do not. For example, '/Docs' removes '/docs' and
		// '/docs/a.txt' but keeps '/docsx'. The loop runs backwards so removals do not shift
		// unvisited entries.
		path = path.toLowerCase() + "/";
		String filePath;
		for (int i = files.size() - 1; i >= 0; i--) {
			filePath = files.get(i).path.toLowerCase() + "/";
			if (filePath.startsWith(path))
				files.remove(i);
		}
	}

	private void changeIdentity(Bundle bundle, boolean encryptContent) {
        CloudFile folder = bundle.getParcelable(REQUEST_PARAM_FOLDER);
		Bundle opData = new Bundle();
		opData.putString(REQUEST_PARAM_PATH, folder.getPath());
		opData.putParcelable(REQUEST_PARAM_POLICY, bundle.getParcelable(REQUEST_PARAM_POLICY));
		Intent intent;
		// True counts the nested files first, and onNestedReceived prompts or starts the service.
		// False starts the service at once with an empty file list.
		if (encryptContent) {
			Request getNestedFiles = CloudProviderRequestFactory.getNestedFilesRequest(folder.getPath(), mProgressHandler);
			getNestedFiles.put(REQUEST_PARAM_ACTION, R.string.dlg_change_identity);
			getNestedFiles.put(REQUEST_PARAM_IDENTITY_ID,bundle.getString(REQUEST_PARAM_IDENTITY_ID));
			getNestedFiles.put(REQUEST_PARAM_POLICY, (Parcelable) bundle.getParcelable(REQUEST_PARAM_POLICY));
			executeWithProgress(getNestedFiles);
			FileCountProgressDialog dlg = FileCountProgressDialog.newInstance(PROGRESS_DOWNLOAD, "Counting...", "Counting files...", null);
			dlg.show(getSupportFragmentManager());
		}else{
			ArrayList<FileModel> content = new ArrayList<FileModel>();
			opData.putParcelableArrayList("files", content);
			opData.putString(REQUEST_PARAM_IDENTITY_ID,bundle.getString(REQUEST_PARAM_IDENTITY_ID));
			opData.putInt(REQUEST_PARAM_ACTION, R.string.dlg_change_identity);
			opData.putParcelable(REQUEST_PARAM_POLICY, bundle.getParcelable(REQUEST_PARAM_POLICY));

			intent = new Intent(this, FolderPolicyService.class);
            intent.putExtra("op data", opData);
            intent.putExtra("callback", new Messenger(mProgressHandler));
			startService(intent);

			FolderOperationProgressDialog dlg = FolderOperationProgressDialog.newInstance(PROGRESS_FOLDER_OPERATION,getString(R.string.dlg_file_apply_privacy), folder.getName(), opData);
			dlg.show(getSupportFragmentManager());
		}
	}

	/**
	 * Static handler that holds the activity only through a SoftReference, so pending messages do
	 * not keep it alive. Messages arriving after the activity is collected are dropped.
	 */
	public static class ProgressHandle extends Handler {

		SoftReference<MainActivity> mainActivityRef;

        public ProgressHandle(MainActivity activity) {
        	mainActivityRef = new SoftReference<MainActivity>(activity);
        }

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mainActivityRef.get();
			if (activity != null) {
				switch (msg.what) {
                    case DownloadFileOperation.COMMAND_DOWNLOAD_ON_PROGRESS: // downloading progress
						// Download progress fills the range 2 to 42; for example, 50 percent gives
						// 2 + 40 × 0.5 = 22.
						float downloadProgressInPerc = (float) msg.arg1 / 100f;
						int overalProgress = (int) (2 + 40f * downloadProgressInPerc);
						activity.setFileProgress(overalProgress);
						break;
					case UploadOperation.COMMAND_PROGRESS_UPDATE: // uploading progress
						// Upload progress fills the range 60 to 100; for example, 50 percent gives
						// 60 + 20 = 80.
						float uploadProgressInPerc = (float) msg.arg1 / 100f;
						int overalProgress1 = (int) (60 + 40f * uploadProgressInPerc);
						activity.setFileProgress(overalProgress1);
						break;
					case GetNestedFilesOperation.NESTED_FILES_OPERATION: // files counting progress, size in KB
                        // For example, an arg1 of 2048 gives 2,097,152 bytes. The long multiplier
                        // keeps large totals from overflowing int.
                        long bytes = msg.arg1 * 1024L;
						int files = msg.arg2;
						activity.setCountFilesProgress(bytes, files);
						break;
					case DownEncryptUploadOperation.COMMAND_PROGRESS:
						activity.setFileProgress(msg.arg1);
						break;
					case FolderPolicyOperation.COMMAND_CHANGE_POLICY_ON_PROGRESS: // folder operation progress
						FolderOperationProgressDialog dlg = (FolderOperationProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
						L.d("FolderPolicyService","progress "+msg.arg1+" dlg "+dlg);
						if(dlg != null){
							dlg.setProgress(msg.arg1);
						}
						break;
					case FolderPolicyOperation.COMMAND_CHANGE_POLICY_FINISHED: // folder operation finished
						Bundle bundle = msg.getData();
						activity.onFolderOperationFinished(msg.arg2, msg.arg1, bundle);
						break;
					case FolderPolicyOperation.COMMAND_CHANGE_POLICY_STARTED: // folder service reconnected
						// The service's reply messenger is kept for onOperationBackground. If no
						// progress dialog is showing, one is rebuilt from the message's bundle,
						// with the action string id taken from arg1.
						activity.folderServiceMessenger = msg.replyTo;
						FolderOperationProgressDialog dlg_ = (FolderOperationProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
						if (dlg_ == null) {
							Bundle opBundle = msg.getData();
							String path = opBundle.getString(MainActivity.REQUEST_PARAM_PATH);
							CloudFile file = CloudFileService.from(activity).findFileByPath(path);
							dlg_ = FolderOperationProgressDialog.newInstance(PROGRESS_FOLDER_OPERATION, activity.getString(msg.arg1), file.getFriendlyName(), opBundle);
							dlg_.show(activity.getSupportFragmentManager());
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCancel(int id, Bundle bundle) {
		switch (id){
			// Cancelling the login dialog also closes any file progress dialog that was waiting
			// for the decrypt.
			case PROMPT_VERIFY_DIALOG:
				dissmisProgessDialog();
				break;
			default:
				break;
		}
	}

	public void setCountFilesProgress(long bytes, int files) {
		// The message shows the file count and the formatted size. The counting dialog is looked
		// up under the tag 'PromptDialogFragment', the same tag onNestedReceived dismisses.
		String message = "Files:" + files + "\t\n Size:" + CloudFile.getFileSizeStr(bytes);
		L.d(TAG, message);
		FileCountProgressDialog dlg = (FileCountProgressDialog) getSupportFragmentManager().findFragmentByTag("PromptDialogFragment");
		if (dlg != null) {
			dlg.setMessage(message);
		}
	}

	public void onFolderOperationFinished(int result, int action, Bundle bundle) {
		// The progress dialog is closed first. Cancel and error results show a short toast, a
		// finish hands over to onFolderFinishedWithResult, and an unknown result shows nothing.
		FolderOperationProgressDialog dlg = (FolderOperationProgressDialog)getSupportFragmentManager().findFragmentByTag("FolderOperationProgressDialog");
		if(dlg!=null){
			dlg.dismissAllowingStateLoss();
		}
		String operationName = getString(action)+" operation ";
		String toastString;
		switch(result){
			case FolderPolicyService.RESULT_CANCEL: // canceled
				toastString = operationName+" canceled";
				break;
			case FolderPolicyService.RESULT_FINISH: // finished
				onFolderFinishedWithResult(action, bundle);
				return;
			case FolderPolicyService.RESULT_CONNECTION_ERROR: // connection failure
				toastString = operationName+" failed, connection problem";
				break;
			case FolderPolicyService.RESULT_DATA_ERROR:
			case FolderPolicyService.RESULT_CUSTOM_ERROR:
				toastString = operationName+" failed";
				break;
			default:
				return;
		}
		Toast tmsg = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
		tmsg.setGravity(Gravity.CENTER, 0, 0);
		tmsg.show();
	}

	public void onFolderFinishedWithResult(int action, Bundle bundle){
		String operationName = getString(action)+" operation ";
		String toastString;
		// With no result bundle, success is reported. Otherwise, all failed, all succeeded and
		// mixed results are told apart; for example, 3 successes and 2 failures show '3 processed
		// , 2 failed'.
		if(bundle == null){
			toastString = " finished successfully";
		}else {
			int successes = bundle.getInt("ApplyPolicyOperation/result successes");
			int failed = bundle.getInt("ApplyPolicyOperation/result failed");
			if (successes == 0 && failed > 0) {
				toastString = " failed";
			} else if (failed == 0 && successes > 0) {
				toastString = " finished successfully ";
			} else {
				toastString = String.valueOf(successes) + " processed , " + String.valueOf(failed) + " failed";
			}
		}

		Toast tmsg = Toast.makeText(this, operationName+toastString, Toast.LENGTH_LONG);
		tmsg.setGravity(Gravity.CENTER, 0, 0);
		tmsg.show();
	}

	public void showNoInternetBanner() {
		setNoInetBannerVisibility(View.VISIBLE);
	}

	public void hideNoInternetBanner() {
		setNoInetBannerVisibility(View.GONE);
	}

	public void setNoInetBannerVisibility(final int visibility){

		// While paused, the visibility is set at once. Otherwise the banner fades in or out over
		// 500 ms and its visibility is set when the fade ends.
		if(pause){
			mNoInternetBanner.setVisibility(visibility);
		}else {

			ViewPropertyAnimator.animate(mNoInternetBanner).
					setDuration(500).
					alpha(visibility == View.VISIBLE ? 1 : 0).
					setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mNoInternetBanner.setVisibility(visibility);
						}
					});
		}
	}

	public void handleLearnMoreAbourOfflineFilesClick(View view) {
		// Opens the help page in a browser; without one, a toast reports the failure.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://support.example/hc/en-us/sections/200438987-Access-Files-Offline-"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Can't find browser on your device.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Activity state
	 */
	private enum UIState {
		// No link state
		NOT_LINK,
		// Getting a list of files for current folder
		LOADING_FILES,
		// Viewing files in current folder
		VIEW_FILES,
		// Current folder is empty
		VIEW_FILES_EMPTY_DIR,
		// NO internet connection
		NO_INTERNET_CONNECTION,
		// work offline mode
		VIEW_FILES_OFFLINE
	}
}
