/*
 * A dialog fragment for choosing a destination: a Dropbox folder, or a same-extension offline
 * favorite to overwrite. The choice goes to the hosting activity through OnSelectListener. Opening
 * a folder does two things in parallel. It restarts a cursor loader over the local CloudStorage
 * table for that folder's children, and it sends a remote file-list request. When that request
 * finishes, the loader restarts again to pick up the refreshed rows. mCurrentFolder and
 * mLocationID are copied into the arguments bundle, so the retained instance rebuilds its view at
 * the same folder. The visible flag stops request callbacks from touching views while paused or
 * dismissed.
 */
package com.vallavio.ui.dialog;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.exception.NccRequestException;
import com.vallavio.provider.NccContent.CloudStorage;
import com.vallavio.provider.NccContent.CloudStorage.Columns;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.requestmanager.CloudProviderRequestManager;
import com.vallavio.ui.adapter.FileListAdapterLight;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import mobi.ixmerio.ui.WaitView;

import org.apache.commons.io.FilenameUtils;

/**
 * Acts as three listeners at once: the loader callbacks for the file cursor, the listener for
 * remote requests, and the listener for child dialogs (the name box and prompts). Each kind of
 * event is routed by its integer id.
 */
public class SelectFolderDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, RequestManager.RequestListener, BaseRetainDialog.OnDialogListener {
	/**
	 * The host activity must implement this. Some paths check with instanceof first, while onOkay
	 * and onSelect(int, String, Bundle) cast the activity directly.
	 */
	public static interface OnSelectListener{
		public void onSelect(CloudFile file, CloudFile folder, int destination);
	}
	/**
	 * Cleared by onPause and dismiss, and set by onCreateView and onResume. While false, every
	 * request callback returns before touching the progress bar or showing toasts.
	 */
	private boolean visible = false;
	public static final String TAG = "Ncc SelectFolderDialog";
	/**
	 * Argument keys. The factory methods write the same literal strings, so reads through these
	 * constants find the values.
	 */
	public static final String CURRENT_FOLDER = "current folder";
	public static final String FILE = "file";
	public static final String LOCATION_ID = "location id";
	public static final String URI = "uri";
	public static final String PARAM_FOLDER = "param folder";
	public static final String PARAM_LOCATION = "param location";
	public static final String PARAM_URI = "param uri";
	
	private CloudProviderRequestManager mRequestManager;
	/**
	 * A string resource id that does two jobs: the switches compare it against dropbox_location
	 * and offline_files_location, and the root header shows it as text.
	 */
	private int mLocationID;
	private TextView mCurrentFolderTextView;
	private ImageView mBackButton;
	private Button mCancelButton;
	private Button mSelectButton;
	private ImageView mNewFolderButton;
	private WaitView mProgressBar;
	private FileListAdapterLight mAdapter;
	private ListView mListView;
	private TextView mEmptyTextView;

	/**
	 * Null in offline mode. Otherwise it is the folder whose children the loader lists and under
	 * which new files and folders are made.
	 */
	private CloudFile mCurrentFolder;

	/**
	 * Also used as the id of the file-name EditBoxDialog, which is why onSelect(int, String,
	 * Bundle) matches on this constant.
	 */
	public static final int LOADER_ID_GET_FILES = 1;
	/**
	 * For an existing file: the location is fixed to Dropbox and no uri is stored, so onSelect
	 * reports the file directly without asking for a name.
	 */
	public static SelectFolderDialog getInstance(CloudFile file, CloudFile folder){
		SelectFolderDialog dlg = new SelectFolderDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("current folder", folder);
		bundle.putParcelable("file", file);
		bundle.putInt("location id", R.string.dropbox_location);
		
		dlg.setArguments(bundle);
		return dlg;
	}
	/**
	 * For content at a uri: the file is null, which makes the select button ask for a file name.
	 * The uri's last segment also gives the name and extension.
	 */
	public static SelectFolderDialog getInstance(Uri uri, int favorites_location, CloudFile folder){
		SelectFolderDialog dlg = new SelectFolderDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("current folder", folder);
		bundle.putParcelable("file", null);
		bundle.putParcelable("uri", uri);

		bundle.putInt("location id", favorites_location);
		dlg.setArguments(bundle);
		return dlg;
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyShadowDialogTheme);
        // The retained instance keeps its fields across activity recreation, but onCreateView
        // rebuilds the views, and with them the adapter, each time.
        setRetainInstance(true);

        mCurrentFolder = getArgs().getParcelable(CURRENT_FOLDER);
        mLocationID = getArgs().getInt(LOCATION_ID);
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRequestManager = CloudProviderRequestManager.from(getActivity());
		View v = inflater.inflate(R.layout.dialog_select_folder, container, false);
		// Order matters. The views must exist before listeners attach, and the adapter must exist
		// before setupStartFolder, because setCurrentFolder writes the parent label into it.
		loadViews(v);
		setListeners();
		setupListView();
		setWindowParams();
		// Set before setupStartFolder sends the first request, so that request's result is not
		// dropped.
		visible = true;
		setupStartFolder();
		// Runs after setupStartFolder, so the header shows the location name unless the dialog
		// starts in a subfolder, whose name applyPath wrote.
		if (mCurrentFolder == null || mCurrentFolder.getParentId() == 0) mCurrentFolderTextView.setText(mLocationID);
		
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the id that onPause stored, keeping the field in step with the arguments
		// bundle.
		mLocationID = getArgs().getInt(LOCATION_ID);
		visible = true;
	}
	private void setWindowParams() {
		Window window = getDialog().getWindow();
    	window.setGravity(Gravity.TOP);
    	window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FILL_PARENT);
	}
	private void setupListView() {
		// The adapter is told whether it is listing offline favorites rather than a folder.
		mAdapter = new FileListAdapterLight(getActivity(), mLocationID == R.string.offline_files_location);
		mListView.setAdapter(mAdapter);
		mListView.setCacheColorHint(Color.WHITE);
        mListView.setDivider(new ColorDrawable(Color.WHITE));
	}
	private void loadViews(View v) {
		mCurrentFolderTextView = (TextView)v.findViewById(R.id.dlg_select_current_folder);
		mBackButton = (ImageView)v.findViewById(R.id.dlg_select_back);
		mCancelButton = (Button)v.findViewById(R.id.dlg_select_cancel);
		mNewFolderButton = (ImageView)v.findViewById(R.id.dlg_select_new_folder);
		mSelectButton = (Button) v.findViewById(R.id.dlg_select_select);
		// In offline mode the user picks by tapping a favorite, so the select and new-folder
		// buttons are hidden.
		if (mLocationID == R.string.offline_files_location) {
			mSelectButton.setVisibility(View.GONE);
			mNewFolderButton.setVisibility(View.GONE);
		}
        mProgressBar = (WaitView) v.findViewById(R.id.dlg_select_progressBar);
        mListView = (ListView) v.findViewById(R.id.dlg_select_list_view);
        mEmptyTextView = (TextView) v.findViewById(R.id.dlg_select_empty);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setListeners() {
		// The back button closes the dialog like cancel. Moving to the parent folder is done
		// through the list's up row instead.
		mBackButton.setOnClickListener(onCancel);
		mCancelButton.setOnClickListener(onCancel);
		mNewFolderButton.setOnClickListener(onNewFolder);
		mSelectButton.setOnClickListener(onSelect);
		mListView.setOnItemClickListener(onItemClickListener);
	}

	public void show(FragmentManager fm) {
		super.show(fm, TAG);
	}
	
	
	OnClickListener onCancel = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	OnClickListener onSelect = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// With no source file, a name is asked for first. The answer comes back in
			// onSelect(int, String, Bundle) under LOADER_ID_GET_FILES.
			if(getArgs().getParcelable(FILE) == null){
				Uri uri = getArgs().getParcelable(URI);
	        	String fileName = uri.getLastPathSegment();

	        	// Strips one trailing .zip only when an inner extension precedes it.
	        	// "report.pdf.zip" becomes "report.pdf", while "notes.zip" does not match and is
	        	// kept.
	        	if (fileName.length() > 4 && fileName.matches(".+\\.[a-z_0-9_A-Z]+\\.zip")) fileName = fileName.substring(0, fileName.length() - 4);

	        	final EditBoxDialog dlg = new EditBoxDialog(LOADER_ID_GET_FILES, getString(R.string.enter_file_name), null, fileName, null);
	        	dlg.setListener(SelectFolderDialog.this);
	        	dlg.show(getActivity().getSupportFragmentManager());
	        	return;
			}
			// The dialog is dismissed before the activity is told. The file is the source passed
			// to getInstance, and the folder is the one being browsed.
			if (getActivity() instanceof OnSelectListener) {
				dismiss();
				((OnSelectListener)getActivity()).onSelect(getArgs().getParcelable(FILE), getCurrentFolder(), mLocationID);
			}
		}
	};
	
	private void setupStartFolder() {
		// Dropbox starts at the retained or given folder, else at the root row "/" from the local
		// store. Offline files have no folder: the loader lists favorites by extension, so there is
		// no remote request and no spinner.
		switch(mLocationID){
		case R.string.dropbox_location:
			if (mCurrentFolder == null) mCurrentFolder = CloudFileService.from(getActivity()).findFileByPath("/");
			applyPath();
			break;
		case R.string.offline_files_location:
			mCurrentFolder = null;
			dismissProgress();
			// The favorites branch of onCreateLoader reads only the uri, so a null folder is fine
			// here.
			startLoader(LOADER_ID_GET_FILES, null);
			break;
		}
	}
	
	private CloudFile getCurrentFolder() {
		return mCurrentFolder;
	}


	OnClickListener onNewFolder = new OnClickListener() {
		@Override
		public void onClick(View v) {
			newFolderShowDialog();
		}
	};
	
	/**
	 * When no arguments were set, an empty bundle is attached so later writes persist. Reads from
	 * it then return defaults, such as 0 for the location.
	 */
	private Bundle getArgs() {
		Bundle bundle = getArguments();
		if(bundle == null) {
			bundle = new Bundle();
			setArguments(bundle);
		}
		return bundle;
	}

	private void newFolderShowDialog() {
    	// If a fragment is already registered under the tag CreateFolderDialog, no second name
    	// dialog is created.
    	final EnterFolderNameDialog dlg = (EnterFolderNameDialog) getFragmentManager().findFragmentByTag("CreateFolderDialog");
    	if(dlg == null) {
	        final String title = getString(R.string.dlg_fld_name_title);
	        final String msg = getString(R.string.dlg_fld_name_msg_public);
	        EnterFolderNameDialog newDialog = EnterFolderNameDialog.newInstance(title, msg);
	        newDialog.listener = onNameSelected;
	        newDialog.show(getFragmentManager());
    	}
    }

    EnterFolderNameDialog.OnNameSelectedListener onNameSelected = new EnterFolderNameDialog.OnNameSelectedListener() {
		@Override
		public void onNameSelected(String name, boolean isPrivate) {
			sendNewCreate(name, isPrivate);
		}
	};


	/**
	 * Updates the field, the arguments copy, the header and the adapter's parent label together,
	 * so they cannot drift apart.
	 */
	private void setCurrentFolder(CloudFile folder){
		getArgs().putParcelable(CURRENT_FOLDER, folder);
		mCurrentFolder = folder;
		String current;
		if ("/".equals(folder.getPath())){
			current = "DropBox";
		}else{
			current = folder.getName();
		}
		mCurrentFolderTextView.setText(current);
		String parent = folder.getParentPath();
		if ("/".equals(parent))	{
			mAdapter.setParentFolder( "DropBox");
		}else{
			// Example: a parent path of "/Photos/2020" gives the label "2020". A parent with no
			// slash leaves the label unchanged.
			int indSlash = parent.lastIndexOf("/");
			if (indSlash >= 0) mAdapter.setParentFolder( parent.substring(indSlash+1));
		}
	}
	
	/**
	 * Shows the cached children at once through the loader, then asks the server for a fresh list.
	 * onRequestFinished reloads when that list arrives.
	 */
	private void applyPath() {
		CloudFile file = getCurrentFolder();
		if(file == null) {
			file = CloudFileService.from(getActivity()).findFileByPath("/");
			setCurrentFolder(file);
		}
		// A root folder (parent id 0) shows the location name, replacing the "DropBox" text that
		// setCurrentFolder wrote.
		if(mCurrentFolder.getParentId() == 0)
			mCurrentFolderTextView.setText(mLocationID);
		else
			mCurrentFolderTextView.setText(file.getName());
		// The spinner appears only when the folder has no stored hash. While it is visible,
		// onLoadFinished holds back the empty text.
		if(CommonUtil.isEmpty(file.getHash())) {
			showProgress();
		}
		startLoader(LOADER_ID_GET_FILES, null);
		Request listFiles = CloudProviderRequestFactory.getFileListRequest(file);
		mRequestManager.execute(listFiles, this);
	}

	/**
	 * Example: from "/Docs", the name "New" gives "/Docs/New". From "/", the slash is not doubled,
	 * giving "/New". A match in the local store is rejected at once. A duplicate the server finds
	 * comes back through onRequestCustomError.
	 */
	private void sendNewCreate(String name, boolean isPrivate) {
		String current = getCurrentFolder().getPath();
		if(!current.endsWith("/")) current += "/";
		String newFolderPath = current + name;
		CloudFile folder = CloudFileService.from(getActivity()).findFileByPath(newFolderPath);
		if(folder!=null){
			showToastAtCenter(getString(R.string.dlg_folder_already_exists));
		}else{
			Request request = CloudProviderRequestFactory.newFolder(current + name, getCurrentFolder(), isPrivate);
			mRequestManager.execute(request, this);
			showProgress();
		}
    }

	private void showToastAtCenter(CharSequence msg) {
		Toast tmsg = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
		tmsg.setGravity(Gravity.CENTER, 0, 0);
		tmsg.show();
	}
    
	private void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.startWaiting();
	}
	private void dismissProgress() {
		mProgressBar.stopWaiting();
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		if (!visible) return;
		
		dismissProgress();
		int type = request.getRequestType();
		switch(type){
		case CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST:
			// Restarting the loader re-reads the store the list request updated. The info update
			// then uses the folder that is current now, which may differ if the user navigated
			// while the request ran.
			startLoader(LOADER_ID_GET_FILES, getArgs());
			Request updateFilesInfoRequest = CloudProviderRequestFactory.
												updateFilesInfo(getCurrentFolder().getPath());
			mRequestManager.execute(updateFilesInfoRequest, this);

			break;
		case CloudProviderRequestFactory.REQUEST_TYPE_NEW_FOLDER:{
			// On success the dialog moves into the new folder and lists it. A missing result
			// leaves the current folder in place.
			CloudFile folder = resultData.getParcelable("result folder");
			if(folder != null) {
				setCurrentFolder(folder);
				startLoader(LOADER_ID_GET_FILES, null);
			}
			break;
		}
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		if (!visible) return;
		dismissProgress();
		showToastAtCenter(getString(R.string.no_internet));
	}

	@Override
	public void onRequestDataError(Request request) {
		if (!visible) return;
		dismissProgress();
		showToastAtCenter(getString(R.string.error_connecting_server));
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		if (!visible) return;
		dismissProgress();
		// Only the already-exists error code gets its own message. Every other custom error shows
		// the generic server error.
		showToastAtCenter(getString(resultData.getInt("com.foxykeep.datadroid.requestmanager.RequestManager.KEY_ERROR_CODE") == NccRequestException.CREATE_FOLDER_ALREADY_EXISTS_EXCEPTION
				? R.string.dlg_folder_already_exists : R.string.error_connecting_server));
	}


	@Override
	public void onPause() {
		super.onPause();
		// Saved into the arguments so that the next onCreateView and onResume start from this
		// folder and location.
		visible = false;
		// Paired with the visible flag; request callbacks after this point are not handled until
		// onResume sets it again.
		mRequestManager.removeRequestListener(this);
		getArgs().putInt(LOCATION_ID, mLocationID);
		getArgs().putParcelable(CURRENT_FOLDER, mCurrentFolder);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Hidden while the loader runs. onLoadFinished decides whether to show it again.
		mEmptyTextView.setVisibility(View.INVISIBLE);
        switch (id) {
            case LOADER_ID_GET_FILES:
            	L.d("LOADER", "create " + mCurrentFolder);
            	CursorLoader loader;
            	boolean isFavorite = mLocationID == R.string.offline_files_location;
            	String filter = null;
            	// Favorites are matched by the uri's extension. For example, "a.pdf" lists
            	// favorites with "pdf".
            	if (isFavorite) {
            		Uri uri = getArgs().getParcelable(URI);
                	String fileName = uri.getLastPathSegment();
            		String extension = FilenameUtils.getExtension(fileName);
            		loader = CloudFileService.from(getActivity()).
            				getFavoriteFilesByExtension(extension);
            	}else{
					// The selection matches rows whose PARENT_ID is the current folder's id.
					String parentId = String.valueOf(mCurrentFolder.getId());
					String where = "(" + Columns.PARENT_ID.getName() + " = ? ";
					String parentPath = mCurrentFolder.getPath();
					if(parentPath == null) parentPath = "";
					if( !parentPath.endsWith("/")){
						parentPath += "/";
					}
					String[] sqlArgs;
					if (!TextUtils.isEmpty(filter)) {
						where += " and " + Columns.LOWERPATH.getName() + " like ?||'%' )";
						sqlArgs = new String[] { parentId, parentPath.toLowerCase()+filter };
					}else{
						where += ") ";
						sqlArgs = new String[] { parentId };
					}
					// Outside the root, the rows with PARENT_ID -1 are also included. These are
					// the up entry that onProviderClick turns into folderUP.
					if(!"/".equals(getCurrentFolder().getPath())) where += " or ("
							+ Columns.PARENT_ID.getName() +  "= -1 ) ";
					// Sorted by parent id, so the -1 up row comes before the children. Then rows
					// are ordered by the directory flag descending, and then by lower-cased path.
					String sort = Columns.PARENT_ID.getName() + "  , " 
							+ Columns.IS_DIRECTORY.getName() + " DESC , LOWER(" 
							+ Columns.PATH.getName() + ")";
					loader = new CursorLoader(getActivity(), 
							CloudStorage.CONTENT_URI, CloudStorage.PROJECTION,
							where, sqlArgs, sort);
            	}
            	return loader;
            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
        case LOADER_ID_GET_FILES:
            mAdapter.changeCursor(cursor);

            // In a subfolder the up row is counted as expected. For example, a cursor of 1 row
            // there means no real children, and the empty text shows unless the spinner is still
            // up.
            int minCount = 0;
            if(mCurrentFolder != null &&  mCurrentFolder.getParentId() > 0) minCount++;
            if( cursor.getCount() ==  minCount && mProgressBar.getVisibility() != View.VISIBLE) {
            	mEmptyTextView.setVisibility(View.VISIBLE);
            }
            break;
        default:
            throw new IllegalArgumentException("Invalid loader id");
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		switch (cursorLoader.getId()) {
        case LOADER_ID_GET_FILES:
        	mAdapter.changeCursor(null);
            break;
        default:
            throw new IllegalArgumentException("Invalid loader id: " + cursorLoader.getId());
    }

	}
    /**
     * The first call creates the loader. Later calls restart it, so onCreateLoader rebuilds its
     * query from the current folder and location.
     */
    protected void startLoader(int id, Bundle args) {
        LoaderManager lm = getLoaderManager();
        Loader<Object> loader = lm.getLoader(id);
        if (loader == null) {
            lm.initLoader(id, args, this);
        } else {
            lm.restartLoader(id, args, this);
        }
    }
	/**
	 * When getParent returns null, the dialog stays where it is.
	 */
	private void folderUP() {
		CloudFile parent = getCurrentFolder().getParent(getActivity());
		if(parent != null){
			setCurrentFolder(parent);
			applyPath();
		}
	}
	/**
	 * Clearing the flag first means any request result that arrives during or after dismissal is
	 * ignored.
	 */
	public void dismiss() {
		visible = false;
		super.dismiss();
	}
	
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
			CloudFile cloudFile = mAdapter.getItem(position);
			switch(mLocationID){
			case R.string.dropbox_location:
				onProviderClick(cloudFile);
				break;
			case R.string.offline_files_location:
				onOfflineFilesClick(cloudFile);
				break;
			}
		}
	};
	/**
	 * Directories are ignored here. Tapping a file asks before it is overwritten.
	 */
	private void onOfflineFilesClick(CloudFile cloudFile) {
		if( ! cloudFile.isDirectory())
			showFavorOverwritePrompt(cloudFile);
		
	}
	
	private void showFavorOverwritePrompt(CloudFile file) {
		Bundle bundle = new Bundle();
		// The chosen favorite travels in the prompt's bundle and comes back in onOkay.
		bundle.putParcelable(PARAM_FILE, file);
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_FAV_OVERWRITE, 
				getString(R.string.warning), 
				getString(R.string.fav_overwrite, 
						file.getFriendlyName()),bundle);
		dlg.setListener(this);
		dlg.show(getActivity().getSupportFragmentManager());
	}
	private void onProviderClick(CloudFile cloudFile) {
		if(cloudFile.isDirectory()) {
			// parent id -1 marks the "go up" entry
			if( cloudFile.getParentId() == -1){
				folderUP();
			}else{
				setCurrentFolder(cloudFile);
				applyPath();
			}
		}
	}
	/**
	 * Ids for PromptDialogFragment prompts, matched in onOkay. These are separate from the
	 * EditBoxDialog id, which arrives through onSelect instead.
	 */
	private final static int PROMPT_FAV_OVERWRITE = 0;
	private static final int PROMPT_ENTER_FILE_NAME = 1;
	private static final int PROMPT_OVERWRITE = 2;
	@Override
	public void onOkay(int id, Bundle bundle) {
		String fileName;
		CloudFile file;
		switch(id){
		// Overwriting a favorite reports no folder, only the chosen file and the location.
		case PROMPT_FAV_OVERWRITE:
			file = bundle.getParcelable(PARAM_FILE);
			((OnSelectListener)getActivity()).onSelect(file, null, mLocationID);
			dismiss();
			break;
		case PROMPT_OVERWRITE:
			// The bundle holds the name as typed; it is placed in the folder as in onSelect.
			fileName = filePathInCurrentFolder(bundle.getString(PARAM_FILE_NAME));
        	file = new CloudFile(fileName);
        	((OnSelectListener)getActivity()).onSelect(file, mCurrentFolder, mLocationID);			
			dismiss();
			break;
		}
	}

	public static final String PARAM_FILE_NAME = "param file name";
	public static final String PARAM_FILE = "param file";
	/**
	 * The name is stored as typed. onOkay adds the folder path and any .zip suffix.
	 */
	private void showFileOverwritePrompt(String fileName) {
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_FILE_NAME, fileName);
		PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_OVERWRITE,
				getString(R.string.warning), 
				getString(R.string.file_overwrite_prompt_name, fileName),bundle);
		dlg.setListener(this);
		dlg.show(getActivity().getSupportFragmentManager());
	}


	/**
	 * The path of a file of that name in the current folder. Inside an NCrypted box the stored
	 * file carries ".zip", so the existence check and the created file use that name.
	 */
	private String filePathInCurrentFolder(String name) {
		String filePath = FileUtil.appendToPath(mCurrentFolder.getPath(), name);
		if (mCurrentFolder.isNCryptedBox()) filePath += ".zip";
		return filePath;
	}

	@Override
	public void onSelect(int id, String value, Bundle bundle) {
		switch(id){
		case LOADER_ID_GET_FILES:{
        	String filePath = filePathInCurrentFolder(value);
        	
        	if (CloudFileService.from(getActivity()).findFileByPath(filePath) != null){//already exists
        		showFileOverwritePrompt(value);
        	}else{
	        	CloudFile file = new CloudFile(filePath);
	        	((OnSelectListener)getActivity()).onSelect(file, mCurrentFolder, mLocationID);
	        	dismiss();
        	}
			break;
		}
		}
	}
	
	/**
	 * Cancelling any child dialog leaves this dialog open and its state unchanged.
	 */
	@Override
	public void onCancel(int id, Bundle bundle) {
	}

}
