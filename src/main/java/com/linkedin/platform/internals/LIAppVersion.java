/*
 * Reports whether the package named by LI_APP_PACKAGE_NAME is installed with a version code of at
 * least 123, and treats a missing package as not current.
 */
package com.linkedin.platform.internals;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class LIAppVersion {

	public static final String LI_APP_PACKAGE_NAME = "com.linkedin.android";

	public static boolean isLIAppCurrent(@NonNull Context context) {
		return isLIAppCurrent(context, LI_APP_PACKAGE_NAME);
	}

	private static boolean isLIAppCurrent(@NonNull Context context, @NonNull String packageName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo appInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			if (appInfo.versionCode >= 123) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {}
		// Reached both when the package is not installed, because NameNotFoundException is
		// swallowed, and when its version code is below 123; for example, 122 gives false.
		return false;
	}

}
