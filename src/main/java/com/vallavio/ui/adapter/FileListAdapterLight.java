/*
 * Shows cursor rows of cloud files in a simpler list with no action buttons, displaying the name,
 * icon, optional full path and security and sensitivity badges. newView attaches a ViewHolder, and
 * bindView has it rebuild a DropboxCloudFile from the current row, fill the views and set an
 * alternating background. A row whose parent id is -1 is drawn as an entry back to the folder
 * named through setParentFolder, so that name should be set before such rows bind.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.util.FileUtil;

public class FileListAdapterLight extends CursorAdapter
{
	private LayoutInflater mLayoutInflater;
	/**
	 * Fixed at construction; when true, each row shows the file's getPath under its name.
	 */
	private boolean mDisplayPath;

	/**
	 * Used only in the label of the up entry; while unset the label reads "up to " with nothing
	 * after it.
	 */
	private String mParentFolder = "";

	public FileListAdapterLight(Context context) 
	{
		// Defaults to hiding paths.
		this(context, false);
	}
	
	public FileListAdapterLight(Context context, boolean displayPath)
	{
		// Starts with no cursor, so one must be supplied before rows bind or getItem is called.
		super(context, null, false);
		mLayoutInflater = LayoutInflater.from(context);
		mDisplayPath = displayPath;
	}

	@Override
	public void bindView(View view, Context context, Cursor c)
	{
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.populateView(c);
		// Set on every bind because rows are reused; even positions get the even selector, odd
		// positions the odd one.
		if (c.getPosition() % 2 == 0) {
			holder.mFrontView.setBackgroundResource(R.drawable.adapter_row_even_selector);
		} else {
			holder.mFrontView.setBackgroundResource(R.drawable.adapter_row_odd_selector);
		}
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup viewGroup)
	{
		View view = mLayoutInflater.inflate(R.layout.adapter_select_folder, null);
		view.setTag(new ViewHolder(view));
		return view;
	}
	
	@Override
	public CloudFile getItem(int position)
	{
		// Moves the adapter's cursor and returns a new file for that row, or null when the
		// position cannot be reached.
		Cursor cursor = getCursor();
		CloudFile result = null;
		if (cursor.moveToPosition(position)) {
			result = new DropboxCloudFile(cursor);
		}
		return result;
	}

	public void setParentFolder(String parentFolder) {
		this.mParentFolder = parentFolder;
	}
	
	
	private class ViewHolder
	{
		private static final String TAG = "Ncc ViewHolder";
		public TextView mFileNameTextView;
		public TextView mFilePathTextView;
		public ImageView mIconImageView;
		public ImageView mIsOrganizationImageView;
		public ImageView mSecurityLevelImageView;
		public ImageView mSensetivityLevelImageView;
		public View mFrontView;
		/**
		 * Holds the file of the most recent bind and is replaced each time populateView runs.
		 */
		public CloudFile mFile;
		
		public ViewHolder(View view)
		{
			mFileNameTextView = (TextView)view.findViewById(R.id.adapter_item_file_list_file_name_text_view);
			mIconImageView = (ImageView) view.findViewById(R.id.adapter_item_file_list_file_icon_image_view);
			mIsOrganizationImageView = (ImageView)view.findViewById(R.id.adapter_item_file_list_identity_work);
			mSecurityLevelImageView = (ImageView)view.findViewById(R.id.adapter_item_file_list_security_level);
			mSensetivityLevelImageView = (ImageView)view.findViewById(R.id.adapter_item_file_list_sensetivity_level);
			mFrontView = view.findViewById(R.id.front);
			mFilePathTextView = (TextView)view.findViewById(R.id.file_path_text_view);
		}
		
		public void populateView(Cursor c) {
			mFile = new DropboxCloudFile(c);
			// The path line is either filled or removed with GONE, so it takes no space when paths
			// are off.
			if (mDisplayPath) {
				mFilePathTextView.setVisibility(View.VISIBLE);
				mFilePathTextView.setText(mFile.getPath());
			} else {
				mFilePathTextView.setVisibility(View.GONE);
			}
			String fileName = mFile.getName();
			// Any name longer than .zip that ends in it loses those four characters when the rest
			// still holds a dot, whatever its encryption state: photo.jpg.zip shows as photo.jpg,
			// while data.zip stays data.zip.
			if (fileName.length() > 4 && fileName.endsWith(".zip")) {
				if (fileName.substring(0, fileName.length() - 4).contains(".")) {
					fileName = fileName.substring(0, fileName.length() - 4);
				} else {
					fileName = mFile.getName();
				}
			} else {
				fileName = mFile.getName();
			}

			Properties properties = mFile.getProperties();
			// A parent id of -1 marks the "up" entry leading to the parent folder
			if (mFile.getParentId() == -1) {
				mIconImageView.setImageResource(R.drawable.up);
				mFileNameTextView.setText("up to " + mParentFolder);
			} else {
				if (mFile.isDirectory()) { 
					mIconImageView.setImageResource(R.drawable.ic_folder);
				} else {
					// Files get their icon from the stripped name, folders a fixed folder icon.
					mIconImageView.setImageResource(FileUtil.getDrawableResourceIcon(fileName));
				}
				mFileNameTextView.setText(fileName);
			}
			// The organization badge is set for every row here, independent of the security level.
			mIsOrganizationImageView.setVisibility(properties.isOrganization()?View.VISIBLE:View.GONE);
			switch(properties.getSecurityLevel()) {
				case NONE:
					// With no security level, only an encrypted box gets the private badge; its
					// name is not checked.
					if (mFile.isNCryptedBox()) {
						mSecurityLevelImageView.setVisibility(View.VISIBLE);
						mSecurityLevelImageView.setImageResource(R.drawable.ic_fp_private);
					} else {
						mSecurityLevelImageView.setVisibility(View.GONE);
					}
					break;
				case PRIVATE:
					mSecurityLevelImageView.setVisibility(View.VISIBLE);
					mSecurityLevelImageView.setImageResource(R.drawable.ic_fp_private);
					break;
				case PRIVATE_SHARED:
					mSecurityLevelImageView.setVisibility(View.VISIBLE);
					mSecurityLevelImageView.setImageResource(R.drawable.ic_fp_shared);
					break;

			}
			// Each of the four levels above NONE has its own icon, and NONE hides the badge.
			switch(properties.getSensetivity()) {
				case NONE:
					mSensetivityLevelImageView.setVisibility(View.GONE);
					break;
				case LOW:
					mSensetivityLevelImageView.setVisibility(View.VISIBLE);
					mSensetivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_low);
					break;
				case MEDIUM:
					mSensetivityLevelImageView.setVisibility(View.VISIBLE);
					mSensetivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_medium);
					break;
				case HIGH:
					mSensetivityLevelImageView.setVisibility(View.VISIBLE);
					mSensetivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_high);
					break;
				case TOP:
					mSensetivityLevelImageView.setVisibility(View.VISIBLE);
					mSensetivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_top);
					break;
			}
		}
	}
}
