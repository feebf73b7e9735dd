/*
 * Writes debug-level log lines only in debug builds; release builds drop them.
 */
package ir.solvezo.share4.infrastructure;

import android.util.Log;

import ir.solvezo.share4.BuildConfig;

public class DebugLog {

	public static void Set(String tag, String message) {
		if (BuildConfig.DEBUG)
			Log.d(tag, message);
	}
}
