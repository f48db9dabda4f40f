/*
 * Lets the user pick where a shared item goes: a folder in the cloud provider tree, for saving a
 * new file under a typed name, or an existing offline file to overwrite. onCreate reads the
 * location from the intent, builds the list and search view, then setupStartFolder either opens
 * the root folder through applyPath or lists the offline files. applyPath lists the folder from
 * the local database through the single cursor loader and also sends a remote file-list request,
 * whose completion sends a files-info update for the same path. Navigation, search filtering and
 * the loader query all share mCurrentFolder. Dialog answers come back through onOkay and onSelect,
 * which set the result intent and finish.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.provider.NccContent;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.adapter.FileListAdapterLight;
import com.vallavio.ui.dialog.EditBoxDialog;
import com.vallavio.ui.dialog.PromptDialogFragment;
import com.vallavio.ui.dialog.base.BaseRetainDialog;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import mobi.ixmerio.ui.WaitView;

public class ChooseDestActivity extends BaseCheckPinDDActivity implements LoaderManager.LoaderCallbacks<Cursor>, BaseRetainDialog.OnDialogListener {

    /**
     * Key used twice: for the current folder in the save dialog bundle, and for the chosen offline
     * file in the result intent.
     */
    public static final String PARAM_FILE = "param file";

    public static final String PARAM_FOLDER = "param folder";
    public static final String PARAM_FILE_NAME = "param file name";
    public static final String PARAM_URI = "param uri";
    public static final String PARAM_LOCATION = "param location";
    /**
     * Same string as PARAM_LOCATION, so either constant reads and writes the same extra.
     */
    public static final String EXTRA_PARAM_LOCATION = "param location";

    /**
     * The only loader id; all three loader callbacks throw for any other id.
     */
    public static final int LOADER_ID_GET_FILES = 0;

    private static final String LOADER_BUNDLE_ARGS_FAVORITE = "LOADER_BUNDLE_ARGS_FAVORITE";
    private static final String LOADER_BUNDLE_ARG_PARENT_ID = "LOADER_BUNDLE_ARG_PARENT_ID";
    private static final String LOADER_BUNDLE_ARG_FILTER = "LOADER_BUNDLE_ARG_FILTER";
    private static final String LOADER_BUNDLE_ARG_PARENT_PATH = "LOADER_BUNDLE_ARG_PARENT_PATH";


    public static final String TAG = "ChooseDestActivity";
    /**
     * The provider folder being listed; null in the offline location, where no folder is browsed.
     */
    CloudFile mCurrentFolder;
    TextView mTitle;
    TextView mEmptyTextView;

    ListView mListView;
    /**
     * A string resource id that serves both as the location key in switches and as the title text
     * at the top level.
     */
    int mLocationID;

    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;

    private FileListAdapterLight mAdapter;
    WaitView mWaitView;
    private View noInternetBar;

    /**
     * Dialog ids that route answers: PROMPT_ENTER_FILE_NAME arrives in onSelect, the two overwrite
     * prompts in onOkay.
     */
    private static final int PROMPT_FAV_OVERWRITE = 0;
    private static final int PROMPT_OVERWRITE = 2;
    private static final int PROMPT_ENTER_FILE_NAME = 1;

    /**
     * Each keystroke reloads the list with the new text as a filter; returning false from submit
     * leaves the default handling.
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
     * Closing the search view drops the filter and reloads the unfiltered list.
     */
    SearchView.OnCloseListener onCloseSearch = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            updateFilter(null);
            return false;
        }
    };

    /**
     * The search is closed before handling the click so the next listing is not filtered; the
     * action depends on the location.
     */
    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            closeSearchView();
            final CloudFile cloudFile = mAdapter.getItem(position);
            switch (mLocationID) {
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
     * Collapsing the search item clears the filter; returning true lets it expand and collapse.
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
     * The Save button's listener (the provider location). Requires non-null intent data. The
     * suggested name is the URI's last path segment, and the current folder rides in the dialog
     * bundle under PARAM_FILE.
     */
    View.OnClickListener onSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(PARAM_FILE, mCurrentFolder);
            Uri uri = getIntent().getData();
            String fileName = uri.getLastPathSegment();
            // The typed name comes back in onSelect under PROMPT_ENTER_FILE_NAME, together with
            // this bundle.
            EditBoxDialog dlg = new EditBoxDialog(PROMPT_ENTER_FILE_NAME, getString(R.string.enter_file_name), null, fileName, bundle);
            dlg.show(getSupportFragmentManager());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_save_dest_layout);

        // Without the extra, the activity behaves as the provider location.
        mLocationID = getIntent().getIntExtra(PARAM_LOCATION, R.string.dropbox_location);

        mTitle = (TextView) findViewById(R.id.abs_title_custom);
        mTitle.setText(R.string.choose_destination);

        mEmptyTextView = (TextView) findViewById(R.id.choose_dest_empty);
        mListView = (ListView) findViewById(R.id.choose_dest_listview);
        mListView.setOnItemClickListener(onItemClick);
        findViewById(R.id.choose_dest_save).setOnClickListener(onSave);
        mWaitView = (WaitView) findViewById(R.id.choose_dest_wait);

        // Built now but only attached to the action bar in onCreateOptionsMenu.
        mSearchView = getSearchView();


        // The adapter must exist before setupStartFolder, because setCurrentFolder writes to it
        // and the loader fills it.
        setupListView();
        setupStartFolder();

        noInternetBar = findViewById(R.id.no_internet_layout_banner);
    }


    private SearchView getSearchView() {
        // Uses the action bar's themed context so the view matches the action bar style.
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Search for files…");
        searchView.setOnQueryTextListener(onQueryTextListener);
        searchView.setOnCloseListener(onCloseSearch);
        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
                .findViewById(R.id.abs__search_src_text);
        // White hint at alpha 170 of 255, dimmer than the solid white query text.
        searchText.setHintTextColor(Color.argb(170, 255, 255, 255));
        searchText.setTextColor(getResources().getColor(android.R.color.white));
        return searchView;
    }


    /**
     * The query listener is detached while the query is cleared, so setQuery does not fire
     * updateFilter and start an extra reload.
     */
    private void closeSearchView() {
        if (mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
        mSearchView.setOnQueryTextListener(null);
        mSearchView.setQuery(null, false);
        mSearchView.setOnQueryTextListener(onQueryTextListener);
    }


    /**
     * Ignored while the wait view is visible, that is while a remote listing is in progress.
     */
    private void updateFilter(String filter) {
        L.d(TAG, "updateFilter :" + filter);
        if (mWaitView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (mLocationID == R.string.offline_files_location) {
            showOfflineFiles(filter);
        } else {
            if(mCurrentFolder == null){
                loadFilesFromDB(2, "/", filter);
            }else {
                loadFilesFromDB(mCurrentFolder.getId(), mCurrentFolder.getPath(), filter);
            }
        }
    }

    /**
     * Packs the query inputs into a bundle for the shared loader; onCreateLoader turns them into
     * the selection.
     */
    private void loadFilesFromDB(long parentID, String parentPath, String filter) {
        L.d(TAG, "loadFilesFromDB " + parentPath + "  filter :" + filter);
        Bundle bundle = new Bundle();
        bundle.putLong(LOADER_BUNDLE_ARG_PARENT_ID, parentID);
        bundle.putString(LOADER_BUNDLE_ARG_FILTER, filter);
        bundle.putString(LOADER_BUNDLE_ARG_PARENT_PATH, parentPath);
        startLoader(LOADER_ID_GET_FILES, bundle);
    }

    private void showOfflineFiles(String filter) {
    }


    private void setupListView() {
        mAdapter = new FileListAdapterLight(this);
        mListView.setAdapter(mAdapter);
        mListView.setCacheColorHint(0xFFFFFFFF);
        mListView.setDivider(new ColorDrawable(0xFFFFFFFF));
    }


    /**
     * Provider: starts at the root record and lists it. Offline: no folder is used; the parent id
     * and path passed to the loader are not read for favorites, only the filter is.
     */
    private void setupStartFolder() {
        switch (mLocationID) {
            case R.string.dropbox_location:
                mCurrentFolder = CloudFileService.from(this).findFileByPath("/");
                applyPath();
                break;
            case R.string.offline_files_location:
                mCurrentFolder = null;
                // No folder to save a new file into: the pick is an offline file.
                findViewById(R.id.choose_dest_save).setVisibility(View.GONE);
                // No remote request is made here, so the wait view is hidden; otherwise
                // updateFilter would ignore input and the empty text could not appear.
                dismissProgressSpin();
                loadFilesFromDB(0, "", "");
                break;
        }
    }

    /**
     * Only files lead to the overwrite prompt; tapping a directory does nothing.
     */
    private void onOfflineFilesClick(final CloudFile cloudFile) {
        if (!cloudFile.isDirectory()) {
            showFavorOverwritePrompt(cloudFile);
        }
    }

    /**
     * A directory whose parent id is -1 is the "up" row the loader adds below the root; any other
     * directory is opened. Files are ignored here.
     */
    private void onProviderClick(final CloudFile cloudFile) {
        if (cloudFile.isDirectory()) {
            if (cloudFile.getParentId() == -1) {
                folderUP();
            } else {
                setCurrentFolder(cloudFile);
                applyPath();
            }
        }
    }


    /**
     * If the current folder has no parent record, the view stays where it is.
     */
    private void folderUP() {
        CloudFile parent = getCurrentFolder().getParent(this);
        if (parent != null) {
            setCurrentFolder(parent);
            applyPath();
        }
    }

    private CloudFile getCurrentFolder() {
        return mCurrentFolder;
    }

    /**
     * Sets the adapter's parent label: "DropBox" when the parent path is "/", otherwise the text
     * after the last slash, e.g. "/docs/work" gives "work". A parent path with no slash leaves the
     * label unchanged.
     */
    private void setCurrentFolder(CloudFile folder) {
        mCurrentFolder = folder;
        String parent = folder.getParentPath();
        if ("/".equals(parent)) {
            mAdapter.setParentFolder("DropBox");
        } else {
            int indSlash = parent.lastIndexOf("/");
            if (indSlash >= 0) {
                mAdapter.setParentFolder(parent.substring(indSlash + 1));
            }
        }
    }

    /**
     * If no folder is set, the root record is loaded first. The local rows show at once, and the
     * remote request refreshes them; onRequestFinished hides the spinner.
     */
    private void applyPath() {
        CloudFile file = getCurrentFolder();
        if (file == null) {
            CloudFileService service = CloudFileService.from(this);
            file = service.findFileByPath("/");
            setCurrentFolder(file);
        }
        // A parent id of 0 marks the top level, which is titled with the location name instead of
        // the folder name.
        if (mCurrentFolder.getParentId() == 0) {
            mTitle.setText(mLocationID);
        } else {
            mTitle.setText(file.getName());
        }
        // A folder with no stored hash gets the spinner, which also blocks filtering until the
        // request ends.
        if (CommonUtil.isEmpty(file.getHash())) {
            showProgressSpin();
        }
        loadFilesFromDB(mCurrentFolder.getId(), mCurrentFolder.getPath(), "");
        final Request listFiles = CloudProviderRequestFactory.getFileListRequest(file);
        mRequestManager.execute(listFiles, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The check keeps a recreated menu from getting a second search item.
        if (menu.findItem(R.id.activity_main_menu_search) == null) {
            mSearchMenuItem = menu.add(
                    Menu.NONE, // groupId
                    R.id.activity_main_menu_search, // itemId
                    Menu.NONE, // order
                    getString(R.string.activity_main_menu_search)).setIcon(R.drawable.abs__ic_search)
                    .setActionView(mSearchView)
                    .setOnActionExpandListener(onSearchCancel);
            mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }



    /**
     * The empty text is hidden on each new load; onLoadFinished decides whether to show it again.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mEmptyTextView.setVisibility(View.INVISIBLE);
        switch (id) {
            case LOADER_ID_GET_FILES:
                L.d("LOADER", "create " + args.toString());
                boolean isFavorite = mLocationID == R.string.offline_files_location;
                final String filter = args.getString(LOADER_BUNDLE_ARG_FILTER);
                if (isFavorite) {
                    // In the offline location the rows come from the service's favorites query,
                    // filtered by the search text.
                    return CloudFileService.from(this).getFavoriteFiles(filter);
                } else {
                    final String parentId = String.valueOf(args.getLong(LOADER_BUNDLE_ARG_PARENT_ID));

                    // Provider rows are the children of the given parent id, optionally narrowed
                    // to a path prefix.
                    String where = "(" + NccContent.CloudStorage.Columns.PARENT_ID.getName() + " = ? ";
                    String parentPath = args.getString(LOADER_BUNDLE_ARG_PARENT_PATH);

                    if (parentPath == null) {
                        parentPath = "";
                    }

                    // The trailing slash makes the prefix match only children, e.g. "/Docs"
                    // becomes "/Docs/"; "/" is left as is.
                    if (!parentPath.endsWith("/")) {
                        parentPath += "/";
                    }

                    String[] selectionArgs;
                    if (!TextUtils.isEmpty(filter)) {
                        where += " and " + NccContent.CloudStorage.Columns.LOWERPATH.getName() + " like ?||'%' )";
                        // Prefix match on the lower-case path: parent "/Docs/" and filter "re"
                        // select rows whose lower path starts with "/docs/re". The filter is
                        // appended exactly as typed.
                        selectionArgs = new String[]{parentId, parentPath.toLowerCase() + filter};
                    } else {
                        where += ") ";
                        selectionArgs = new String[]{parentId};
                    }

                    // Below the root, rows with parent id -1 are added too; these are the "up"
                    // rows handled in onProviderClick.
                    if (!"/".equals(getCurrentFolder().getPath())) {
                        where += " or (" + NccContent.CloudStorage.Columns.PARENT_ID.getName() + "= -1 ) ";
                    }

                    // Ascending parent id puts the -1 "up" row first, then directories before
                    // files, then paths in case-insensitive order.
                    String sort = NccContent.CloudStorage.Columns.PARENT_ID.getName() + "  , "
                            + NccContent.CloudStorage.Columns.IS_DIRECTORY.getName() + " DESC , " +
                            "LOWER(" + NccContent.CloudStorage.Columns.PATH.getName() + ")";
                    return new CursorLoader(this, NccContent.CloudStorage.CONTENT_URI,
                            NccContent.CloudStorage.PROJECTION,
                            where,
                            selectionArgs,
                            sort);

                }
            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
    }

    /**
     * Below the top level one row is expected even when the folder is empty (the "up" row), so
     * minCount becomes 1. The empty text only shows when no remote listing is pending, e.g. an
     * empty subfolder returns 1 row and shows it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case LOADER_ID_GET_FILES:
                mAdapter.changeCursor(cursor);
                int minCount = 0;

                if (mCurrentFolder != null && mCurrentFolder.getParentId() > 0) {
                    minCount = 1;
                }
                if (cursor.getCount() == minCount && mWaitView.getVisibility() == View.INVISIBLE) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid loader id");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        L.d(TAG, "onLoaderReset");
        switch (cursorLoader.getId()) {
            case LOADER_ID_GET_FILES:
                // Drops the old cursor so the adapter no longer holds a cursor the loader is
                // releasing.
                mAdapter.changeCursor(null);
                break;
            default:
                throw new IllegalArgumentException("Invalid loader id: " + cursorLoader.getId());
        }

    }

    /**
     * The wait view's visibility also gates updateFilter and the empty text in onLoadFinished.
     */
    private void showProgressSpin() {
        mWaitView.setVisibility(View.VISIBLE);
        mWaitView.startWaiting();
    }

    private void dismissProgressSpin() {
        mWaitView.stopWaiting();
        mWaitView.setVisibility(View.INVISIBLE);
    }


    /**
     * Any finished request hides the no-internet banner. After a file list, the spinner stops and
     * a files-info update is sent for the current folder's path.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        if (noInternetBar.getVisibility() == View.VISIBLE) {
            noInternetBar.setVisibility(View.INVISIBLE);
        }

        super.onRequestFinished(request, resultData);
        switch (request.getRequestType()) {
            // file list request
            case CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST: {
                dismissProgressSpin();
                final Request updateFilesInfoRequest = CloudProviderRequestFactory.updateFilesInfo(getCurrentFolder().getPath());
                mRequestManager.execute(updateFilesInfoRequest, this);
                break;
            }
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // The base class is told the request is finished; the banner shows and the spinner stops
        // for a failed file list so the screen is not left blocked.
        super.requestFinished(request);
        noInternetBar.setVisibility(View.VISIBLE);
        switch (request.getRequestType()) {
            // file list request
            case CloudProviderRequestFactory.REQUEST_TYPE_FILE_LIST:
                dismissProgressSpin();
                break;
            default:
                break;
        }
    }


    /**
     * The chosen file travels in the dialog bundle and is read back in onOkay.
     */
    private void showFavorOverwritePrompt(CloudFile file) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_FILE, file);
        PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_FAV_OVERWRITE, getString(R.string.warning),
                getString(R.string.fav_overwrite, file.getFriendlyName()), bundle);
        dlg.show(getSupportFragmentManager());
    }



    /**
     * Offline overwrite reuses the launching intent, keeping its data, and adds location, URI and
     * file. Provider overwrite builds a new intent with the typed name and current folder. Both
     * end the activity with RESULT_OK.
     */
    @Override
    public void onOkay(int id, Bundle args) {
        switch (id) {
            case PROMPT_FAV_OVERWRITE:
                CloudFile file = args.getParcelable(PARAM_FILE);
                Intent intent = getIntent();
                intent.putExtra(PARAM_LOCATION, mLocationID);
                intent.putExtra(PARAM_URI, getIntent().getData());
                intent.putExtra(PARAM_FILE, file);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case PROMPT_OVERWRITE:
                String name = args.getString(PARAM_FILE_NAME);
                intent = new Intent();
                intent.putExtra(PARAM_FILE_NAME, name);
                intent.putExtra(PARAM_FOLDER, mCurrentFolder);
                intent.putExtra(PARAM_LOCATION, mLocationID);
                intent.putExtra(PARAM_URI, getIntent().getData());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onCancel(int id, Bundle args) {
    }

    /**
     * The name is checked against local records in the current folder, with ".zip" added when the
     * folder is an NCryptedBox. No match returns the result at once; a match asks first, and the
     * confirmation goes through onOkay with PROMPT_OVERWRITE. The result carries the name as
     * typed, without ".zip".
     */
    @Override
    public void onSelect(int id, String text, Bundle args) {
        switch (id) {
            case PROMPT_ENTER_FILE_NAME:
                String filePath = FileUtil.appendToPath(mCurrentFolder.getPath(), text);
                if (mCurrentFolder.isNCryptedBox()) {
                    filePath += ".zip";
                }
                if (CloudFileService.from(this).findFileByPath(filePath) == null) {
                    Intent intent = new Intent();
                    intent.putExtra(PARAM_FILE_NAME, text);
                    intent.putExtra(PARAM_FOLDER, mCurrentFolder);
                    intent.putExtra(PARAM_LOCATION, mLocationID);
                    intent.putExtra(PARAM_URI, getIntent().getData());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    showFileOverwritePrompt(text);
                }
                break;
        }
    }


    /**
     * The typed name is kept in the bundle so onOkay can put it in the result.
     */
    private void showFileOverwritePrompt(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_FILE_NAME, name);
        PromptDialogFragment dlg = PromptDialogFragment.newInstance(PROMPT_OVERWRITE, getString(R.string.warning),
                getString(R.string.file_overwrite_prompt_name, name), bundle);
        dlg.show(getSupportFragmentManager());
    }
}
