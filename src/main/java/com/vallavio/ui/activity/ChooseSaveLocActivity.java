/*
 * Shows a two-row list of save locations, the cloud provider and offline files, and after a pick
 * opens a SelectFolderDialog seeded with the incoming intent data, the location id and the root
 * folder record. The provider row first requires a network connection. The dialog's onSelect packs
 * file, folder, name, location and URI under ChooseDestActivity's keys and finishes with
 * RESULT_OK, and onActivityResult forwards an OK result of ACTIVITY_CHOOSE_DESTINATION the same
 * way.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.ui.activity.base.BaseCheckPinDDActivity;
import com.vallavio.ui.dialog.SelectFolderDialog;
import com.vallavio.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseSaveLocActivity extends BaseCheckPinDDActivity implements SelectFolderDialog.OnSelectListener {

    ListView mListView;
    SaveLocationAdapter mAdapter;
    List<RowModel> mData;

    public static final String TAG = "ChooseSaveLocActivity";
    public static final int ACTIVITY_CHOOSE_DESTINATION = 0;

    /**
     * One list row: a string resource id that is both label and location key, and a drawable id
     * for the icon.
     */
    public static class RowModel {
        int textId;
        int resID;

        public RowModel(int msgID, int imgId) {
            this.textId = msgID;
            this.resID = imgId;
        }

    }

    /**
     * Caches a row's icon and name views so recycled rows skip the lookups.
     */
    public static class ViewHolder {
        ImageView imageView;
        TextView textView;

        ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.adapter_item_file_list_file_icon_image_view);
            textView = (TextView) view.findViewById(R.id.adapter_item_file_list_file_name_text_view);
        }
    }

    /**
     * Rows are reused: a new view gets a holder stored in its tag, and a recycled view reads it
     * back before text and icon are set.
     */
    public static class SaveLocationAdapter extends ArrayAdapter<RowModel> {
        List<RowModel> data;

        public SaveLocationAdapter(Context context, List<RowModel> objects) {
            super(context, R.layout.adapter_select_folder, objects);
            this.data = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.adapter_select_folder, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.imageView.setImageResource(data.get(position).resID);
            holder.textView.setText(data.get(position).textId);
            return convertView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_save_loc_layout);
        // Insertion order sets each location's list position.
        mData = new ArrayList<RowModel>(2);
        mData.add(new RowModel(R.string.dropbox_location, R.drawable.ic_dropbox_folder));
        mData.add(new RowModel(R.string.offline_files_location, R.drawable.ic_favorites));
        TextView title = (TextView) findViewById(R.id.abs_title_custom);
        title.setText(R.string.choose_save_loc);
        mListView = (ListView) findViewById(R.id.save_file_location_list);
        mAdapter = new SaveLocationAdapter(this, mData);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the offline row works without a network; the other row shows an error and stops
            // here.
            if (mData.get(position).textId != R.string.offline_files_location) {
                if(!CommonUtil.isNetworkAvailable(ChooseSaveLocActivity.this)){
                    showMessage(getString(R.string.error), getString(R.string.no_internet));
                    return;
                }
            }

            Intent intent = new Intent(ChooseSaveLocActivity.this, ChooseDestActivity.class);
            intent.putExtra(ChooseDestActivity.PARAM_LOCATION, mData.get(position).textId);
            intent.setData(getIntent().getData());
            // The root folder record is passed to the dialog as its starting folder.
            CloudFile file = CloudFileService.from(ChooseSaveLocActivity.this).findFileByPath("/");
            final SelectFolderDialog dialog = SelectFolderDialog.getInstance(getIntent().getData(), mData.get(position).textId, file);
            dialog.show(getSupportFragmentManager());
        }
    };

    /**
     * An OK result is passed through to the caller and the activity closes; any other result
     * leaves the list open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_CHOOSE_DESTINATION:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Uses ChooseDestActivity's keys so the caller reads both pickers' results the same way; the
     * file's own name fills PARAM_FILE_NAME.
     */
    @Override
    public void onSelect(CloudFile file, CloudFile folder, int resId) {
        Intent intent = new Intent();
        intent.putExtra(ChooseDestActivity.PARAM_LOCATION, resId);
        intent.putExtra(ChooseDestActivity.PARAM_FILE_NAME, file.getName());
        intent.putExtra(ChooseDestActivity.PARAM_URI, getIntent().getData());
        intent.putExtra(ChooseDestActivity.PARAM_FOLDER, folder);
        intent.putExtra(ChooseDestActivity.PARAM_FILE, file);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
