// Stand-in for the support library's ContextCompat, which no registry here serves: only the call
// the reader makes, handed on to the platform's own Context method.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// A null permission is passed straight on here, whereas the support library's
		// ContextCompat throws IllegalArgumentException first.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
