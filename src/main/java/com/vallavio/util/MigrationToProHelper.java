/*
 * Decides whether migration to the pro app is possible and, when it is, shows the migration dialog
 * through the given FragmentManager.
 */
package com.vallavio.util;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.vallavio.ui.fragment.NccProMigrationDialogFragment;

public class MigrationToProHelper {
	private static final String TAG_FRAGMENT_MIGRATE_PRO = "migrate_pro";

	/**
	 * Returns false below API 14 without touching fm; otherwise it returns true, whether or not a
	 * new dialog was shown.
	 */
	public static boolean checkNccProCompatibility(FragmentManager fm) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		} else {
			// Looking up the tag first keeps repeated calls from stacking a second dialog on top
			// of one that is already added.
			Fragment migrateToPro = fm.findFragmentByTag(TAG_FRAGMENT_MIGRATE_PRO);
			if(migrateToPro == null) {
				NccProMigrationDialogFragment.newInstance().show(fm, TAG_FRAGMENT_MIGRATE_PRO);
			}
		}
		return true;
	}
}
