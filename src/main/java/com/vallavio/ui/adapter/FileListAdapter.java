/*
 * Shows a cursor of cloud file rows as list items, building one DropboxCloudFile per row and
 * displaying its name, type icon, security and sensitivity badges and a set of action buttons.
 * newView inflates a row and attaches a ViewHolder as its tag. bindView then has that holder fill
 * the row from the cursor's current position and sets an alternating background. The holder tags
 * each action button with the row's CloudFile, and its click handlers pass that file to the
 * OnFileActionsListener given through setOnFileActionsListener. Folders and files are filled by
 * separate methods, and the offline flag given at construction adds a path line under file names.
 */
package com.vallavio.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.cloudprovider.dropbox.DropboxCloudFile;
import com.vallavio.listener.OnFileActionsListener;
import com.vallavio.util.FileUtil;

import java.io.File;

public class FileListAdapter extends CursorAdapter
{
	private LayoutInflater mLayoutInflater;
	/**
	 * Read at click time, so it may be set or replaced after rows exist; while it is null, every
	 * action click does nothing.
	 */
	private OnFileActionsListener mOnFileActionsListener;
	/**
	 * Fixed in the constructor; when true, file rows also fill the path line.
	 */
	private boolean mIsOfflineFiles = false;

	public FileListAdapter(Context context, boolean isOfflineFiles)
	{
		// No cursor is given here, so one must be supplied to the adapter before rows bind or
		// getItem is called; false turns off automatic requery.
		super(context, null, false);
		mLayoutInflater = LayoutInflater.from(context);
		mIsOfflineFiles = isOfflineFiles;
	}

	@Override
	public void bindView(View view, Context context, Cursor c)
	{
		// The tag is the ViewHolder set in newView, so every bound row must have been created by
		// this adapter's newView.
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.populateView(c);
		// The background is set again on every bind because rows are reused; position 0 gets the
		// even selector, 1 the odd one, 2 the even one again.
		if (c.getPosition() % 2 == 0) {
			holder.mFrontView.setBackgroundResource(R.drawable.adapter_row_even_selector);
		} else {
			holder.mFrontView.setBackgroundResource(R.drawable.adapter_row_odd_selector);
		}

	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup viewGroup)
	{
		// Child views are looked up once here by the holder, so bindView needs no further lookups.
		View view = mLayoutInflater.inflate(R.layout.adapter_item_file_list, null);
		view.setTag(new ViewHolder(view));
		return view;
	}
	
	@Override
	public CloudFile getItem(int position)
	{
		// Moves the adapter's own cursor to the position and builds a fresh DropboxCloudFile from
		// that row; a position the cursor cannot reach, such as -1 or one past the end, yields
		// null.
		Cursor cursor = getCursor();
		CloudFile result = null;
		if (cursor.moveToPosition(position)) {
			result = new DropboxCloudFile(cursor);
		}
		return result;
	}
	
	public void setOnFileActionsListener(OnFileActionsListener onFileActionsListener)
	{
		mOnFileActionsListener = onFileActionsListener;
	}
	
	
	
	/**
	 * Inner class so its click handlers and populate methods can read the adapter's listener and
	 * offline flag.
	 */
	private class ViewHolder
	{
		private static final String TAG = "Ncc ViewHolder";
		private TextView mFileNameTextView;
		private TextView mFilePathTextView;
		private ImageView mIsOrganizationImageView;
		private ImageView mSecurityLevelImageView;
		private ImageView mSensitivityLevelImageView;
		private View mFavoriteIcon;
		private View mFrontView;
		private ImageView mTrustedShareImageView;
		private ImageView mDeleteImageView;
		private ImageView mMailImageView;
		private ImageView mUploadView;
		private ImageView mFavoriteView;
		private ImageView mNotFavoriteView;
		private ImageView mRenameView;
		private ImageView mPolicyView;
		private ImageView mIconImageView;

		/**
		 * Each handler casts the clicked view's tag to CloudFile; the populate methods refresh
		 * these tags on every bind, so a click acts on the file last bound to that row.
		 */
		View.OnClickListener onRename = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onRenameAction((CloudFile)v.getTag());
			}
		};

		View.OnClickListener onChangePolicy = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onChangePolicyAction((CloudFile)v.getTag());
			}
		};

		View.OnClickListener onTrustedShare = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onTrustedShareAction((CloudFile)v.getTag());
			}
		};

		View.OnClickListener onDelete = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onDeleteAction((CloudFile)v.getTag());
			}
		};

		View.OnClickListener onMail = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onMailAction((CloudFile)v.getTag());
			}
		};

		View.OnClickListener onUpload = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onUploadAction((CloudFile)v.getTag());
			}
		};

		/**
		 * Shared by both favorite views; only the one made visible in populateViewOnFile is given
		 * the current file as its tag.
		 */
		View.OnClickListener onFavorite = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnFileActionsListener == null) {
					return;
				}
				mOnFileActionsListener.onFavorite((CloudFile)v.getTag());
			}
		};

		
		/**
		 * Click handlers are attached once per row here and stay fixed, while the tags they read
		 * change on each bind.
		 */
		public ViewHolder(View view)
		{
			mFileNameTextView = (TextView)view.findViewById(R.id.adapter_item_file_list_file_name_text_view);
			mFilePathTextView = (TextView)view.findViewById(R.id.file_path_text_view);
			mIconImageView = (ImageView) view.findViewById(R.id.adapter_item_file_list_file_icon_image_view);
			mIsOrganizationImageView = (ImageView)view.findViewById(R.id.adapter_item_file_list_identity_work);
			mSecurityLevelImageView = (ImageView)view.findViewById(R.id.adapter_item_file_list_security_level);
			mSensitivityLevelImageView = (ImageView)view.findViewById(R.id.adapter_item_file_list_sensetivity_level);
			mFavoriteIcon = view.findViewById(R.id.adapter_item_file_list_favorite_icon);

			mTrustedShareImageView = (ImageView)view.findViewById(R.id.trusted_share_image_view);
			mTrustedShareImageView.setOnClickListener(onTrustedShare);

			mDeleteImageView = (ImageView)view.findViewById(R.id.delete_image_view);
			mDeleteImageView.setOnClickListener(onDelete);
			mMailImageView = (ImageView)view.findViewById(R.id.mail_image_view);
			mMailImageView.setOnClickListener(onMail);
			mUploadView = (ImageView)view.findViewById(R.id.upload_image_view);
			mUploadView.setOnClickListener(onUpload);

			mRenameView = (ImageView)view.findViewById(R.id.rename_image_view);
			mRenameView.setOnClickListener(onRename);

			mPolicyView = (ImageView)view.findViewById(R.id.folder_policy_image_view);
			mPolicyView.setOnClickListener(onChangePolicy);

			mFrontView = view.findViewById(R.id.front);
			mFavoriteView = (ImageView) view.findViewById(R.id.swipe_favorite);
			mNotFavoriteView = (ImageView) view.findViewById(R.id.swipe_not_favorite);

			mNotFavoriteView.setOnClickListener(onFavorite);
			mFavoriteView.setOnClickListener(onFavorite);
		}

		/**
		 * With no security level, a file still shows the private badge when it is an encrypted box
		 * ending in .zip, or when its whole name matches REGEXP_ENCRYPTED; && binds tighter than
		 * ||, so a regex match alone is enough. In each listed case the organization badge is
		 * shown only together with a security badge.
		 */
		private void populateProperties(CloudFile cloudFile, Properties properties) {
			switch(properties.getSecurityLevel()) {
				case NONE:
					// Encrypted archives without a security level are still shown as private
					if (cloudFile.isNCryptedBox() && cloudFile.getName().endsWith(".zip")
					|| cloudFile.getName().matches(REGEXP_ENCRYPTED)) {
						mSecurityLevelImageView.setVisibility(View.VISIBLE);
						mSecurityLevelImageView.setImageResource(R.drawable.ic_fp_private);
						mIsOrganizationImageView.setVisibility(cloudFile.getProperties().isOrganization()?View.VISIBLE:View.GONE);
					} else {
						mIsOrganizationImageView.setVisibility(View.GONE);
						mSecurityLevelImageView.setVisibility(View.GONE);
					}
					break;
				case PRIVATE:
					mSecurityLevelImageView.setVisibility(View.VISIBLE);
					mSecurityLevelImageView.setImageResource(R.drawable.ic_fp_private);
					mIsOrganizationImageView.setVisibility(cloudFile.getProperties().isOrganization()?View.VISIBLE:View.GONE);
					break;
				case PRIVATE_SHARED:
					mSecurityLevelImageView.setVisibility(View.VISIBLE);
					mSecurityLevelImageView.setImageResource(R.drawable.ic_fp_shared);
					mIsOrganizationImageView.setVisibility(cloudFile.getProperties().isOrganization()?View.VISIBLE:View.GONE);
					break;

			}
			// Values not listed fall to default and hide the badge, as NONE does.
			switch(properties.getSensetivity()) {
				case NONE:
					mSensitivityLevelImageView.setVisibility(View.GONE);
					break;
				case LOW:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_low);
					break;
				case MEDIUM:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_medium);
					break;
				case HIGH:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_high);
					break;
				case TOP:
					mSensitivityLevelImageView.setVisibility(View.VISIBLE);
					mSensitivityLevelImageView.setImageResource(R.drawable.ic_fp_sensitivity_top);
					break;
				default:
					mSensitivityLevelImageView.setVisibility(View.GONE);
					break;
			}
		}

		// Strips the ".zip" suffix from encrypted archives so the original name is shown
		private String modifyFileName(String fileName, CloudFile cloudFile) {
		    String result = "";
			// The suffix is handled for an encrypted box whose name is longer than .zip and ends
			// in it, or for any string matching REGEXP_ENCRYPTED. The last four characters are
			// dropped only when what remains still holds a dot: report.pdf.zip becomes report.pdf,
			// while archive.zip on an encrypted box falls back to cloudFile.getName(). Every other
			// case also returns cloudFile.getName(), not the string passed in.
			if (fileName.length() > 4 && fileName.endsWith(".zip") && cloudFile.isNCryptedBox()
			|| fileName.matches(REGEXP_ENCRYPTED)) {
				if (fileName.substring(0, fileName.length() - 4).contains(".")) {
					result = fileName.substring(0, fileName.length() - 4);
				} else {
					result = cloudFile.getName();
				}
			} else {
				result = cloudFile.getName();
			}
			return result;
        }

		private void populateViewOnFile(CloudFile cloudFile) {
			String fileName = cloudFile.getName();
			// The display name feeds both the name text and the icon lookup below, so an encrypted
			// report.pdf.zip gets the icon chosen for report.pdf.
			fileName = modifyFileName(fileName, cloudFile);
			// Outside offline mode the path line is left as it is; inside it, the line is hidden
			// only when the checked value is empty.
			if (mIsOfflineFiles) {
                String filePath = modifyFileName(cloudFile.getFile().getAbsolutePath(), cloudFile);
				if (TextUtils.isEmpty(filePath)) {
					mFilePathTextView.setVisibility(View.GONE);
				} else {
					mFilePathTextView.setVisibility(View.VISIBLE);
					// The shown path joins the parent path with the display name, so parent /docs
					// and report.pdf.zip give /docs/report.pdf.
					mFilePathTextView.setText(new File(cloudFile.getParentPath(), fileName).getAbsolutePath());
				}
			}

			mFileNameTextView.setText(fileName);
			Properties properties = cloudFile.getProperties();
			mIconImageView.setImageResource(FileUtil.getDrawableResourceIcon(fileName));

			populateProperties(cloudFile, properties);

			// Made visible on every file bind because a folder bound earlier to this reused row
			// hid them.
			mTrustedShareImageView.setVisibility(View.VISIBLE);
			mDeleteImageView.setVisibility(View.VISIBLE);
			mMailImageView.setVisibility(View.VISIBLE);
			mUploadView.setVisibility(View.VISIBLE);
			// These tags are what the click handlers read to know which file to act on.
			mTrustedShareImageView.setTag(cloudFile);
			mDeleteImageView.setTag(cloudFile);
			mMailImageView.setTag(cloudFile);
            mUploadView.setTag(cloudFile);
			mRenameView.setTag(cloudFile);
			mPolicyView.setTag(cloudFile);

			// An empty or null local revision counts as not favorite, so mNotFavoriteView shows
			// and carries the file; otherwise mFavoriteView carries it and the star icon shows.
			// INVISIBLE keeps each hidden view's space in the layout.
			if (TextUtils.isEmpty(cloudFile.getLocalRevision())) {
				mNotFavoriteView.setVisibility(View.VISIBLE);
				mNotFavoriteView.setTag(cloudFile);
				mFavoriteView.setVisibility(View.INVISIBLE);
				mFavoriteIcon.setVisibility(View.INVISIBLE);
			} else {
				mNotFavoriteView.setVisibility(View.INVISIBLE);
				mFavoriteView.setVisibility(View.VISIBLE);
				mFavoriteView.setTag(cloudFile);
				mFavoriteIcon.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Folders keep only the rename and policy actions, whose tags are updated; the other
		 * actions and favorite views become INVISIBLE so the row keeps its layout. The name is
		 * shown unstripped, and the icon depends on the folder's shared flag.
		 */
		private void populateViewOnFolder(CloudFile cloudFolder) {
			mFileNameTextView.setText(cloudFolder.getName());
			Properties properties = cloudFolder.getProperties();
			mIconImageView.setImageResource(cloudFolder.shared ? R.drawable.ic_folder_shared : R.drawable.ic_folder);
			populateProperties(cloudFolder, properties);
			mUploadView.setVisibility(View.INVISIBLE);
			mMailImageView.setVisibility(View.INVISIBLE);
			mDeleteImageView.setVisibility(View.INVISIBLE);
			mTrustedShareImageView.setVisibility(View.INVISIBLE);
			mNotFavoriteView.setVisibility(View.INVISIBLE);
			mFavoriteView.setVisibility(View.INVISIBLE);
			mFavoriteIcon.setVisibility(View.INVISIBLE);
			mRenameView.setTag(cloudFolder);
			mPolicyView.setTag(cloudFolder);
		}
		
		/**
		 * A new CloudFile is built from the cursor's current row on each bind and tagged on the
		 * front view before branching on directory or file.
		 */
		public void populateView(Cursor c) {
			CloudFile cloudFile = new DropboxCloudFile(c);
			mFrontView.setTag(cloudFile);
			if (cloudFile.isDirectory()) {
				populateViewOnFolder(cloudFile);
			} else {
				populateViewOnFile(cloudFile);
			}
		}
	}
	/**
	 * String.matches needs the whole name to fit: at least one character, a dot, a run of letters,
	 * digits or underscores, then .zip, as in report.pdf.zip; archive.zip has no inner extension
	 * and does not match.
	 */
	public static final String REGEXP_ENCRYPTED = ".+\\.[a-z_0-9_A-Z]+\\.zip";

}
