package com.vallavio.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallavio.R;

/**
 * This fragment offers to open or install NCC PRO, or to keep using this app.
 */
public class NccProMigrationDialogFragment extends DialogFragment {

	private static final String PACKAGE_NCC_PRO = "com.vallavio.pro";
	private static final String CLASS_NAME_PRO_SPLASH = "com.vallavio.ui.activity.ProSplashActivity";
	private static final Uri URI_MARKET_NCC_PRO = Uri.parse("market://details?id=" + PACKAGE_NCC_PRO);
	private static final Uri URI_HTTPS_NCC_PRO = Uri.parse("https://play.google.com/store/apps/details?id="
			+ PACKAGE_NCC_PRO);
	
	private MigrationDecisionListener listener;

	/**
	 * Interface can be implemented by an activity that adopted this fragment to gain control over user's decision.
	 *
	 */
	public interface MigrationDecisionListener {

		/**
		 * This method will be called only if user opted to continue to use old NCC
		 */
		void onContinueUseOldNcc();
		
	}
	
	/**
	 * Creates a new instance of the fragment
	 */	
	public static NccProMigrationDialogFragment newInstance() {
		return new NccProMigrationDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MigrationDecisionListener, or this cast throws
		// ClassCastException on attach.
		this.listener = (MigrationDecisionListener) activity;

	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog migrationDialog = preparePositiveButton(new AlertDialog.Builder(getActivity()))
			.setMessage(R.string.install_ncc_pro_msg)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// listener is set from onAttach until onDetach.
					listener.onContinueUseOldNcc();
				}
			}).create();
		// An outside touch does not dismiss, and with setCancelable(false) neither does the back
		// key. The user has to press a button.
		migrationDialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return migrationDialog;
	}

	/**
	 * Positive button prepare. If NCC PRO is already installed, we will simply offer
	 * to open it, otherwise we will offer to install NCC PRO.
	 * @return AlertDialog.Builder builder
	 */
	private AlertDialog.Builder preparePositiveButton(final AlertDialog.Builder builder) {
		try {
			// Throws NameNotFoundException when the package is not installed, and that exception
			// selects the install button.
			getActivity().getPackageManager().getPackageInfo(PACKAGE_NCC_PRO, 0);
			builder.setPositiveButton(R.string.open_ncc_pro, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Intent openNccProIntent = new Intent();
					// The explicit component opens the splash activity of the installed package
					// directly.
					openNccProIntent.setClassName(PACKAGE_NCC_PRO, CLASS_NAME_PRO_SPLASH);					
					startActivity(openNccProIntent);
				}
			});

		} catch (PackageManager.NameNotFoundException e) {
			
			builder.setPositiveButton(R.string.install_ncc_pro, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					openPlayStoreInstallation();										
				}
			});
		}
		
		return builder;
	}

	private void openPlayStoreInstallation() {
		try {
			// The market scheme needs an app that handles it. If none is found, the https store
			// page is opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, URI_MARKET_NCC_PRO));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, URI_HTTPS_NCC_PRO));
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the detached activity.
		this.listener = null;
	}

}
