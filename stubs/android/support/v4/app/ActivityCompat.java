// Stand-in for the support library's ActivityCompat, which no registry here serves: only the
// calls the reader makes, each handed on to the platform's own Activity method.
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the support library's class, there is no API-level check; these Activity methods exist
 * only from API 23.
 */
public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
