/*
 * Resolves a file or media content Uri to a filesystem path, and returns "" when that fails.
 */
package ir.solvezo.share4.infrastructure;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Converter {

	public static String getPathfromUri(Activity activity, Uri uri) {
		String res = "";
		try {
			// A file: Uri gives its path directly. Other Uris are queried for the DATA column of
			// the first row, and any Throwable is swallowed, leaving "".
			if (uri.toString().startsWith("file://")
					|| uri.toString().startsWith("file:/")) {
				res = uri.getPath();
			} else {
				// MEDIA GALLERY
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = activity.managedQuery(uri, projection, null,
						null, null);
				activity.startManagingCursor(cursor);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				res = cursor.getString(column_index);
			}
		} catch (Throwable e) {
		}
		return res;
	}

}
