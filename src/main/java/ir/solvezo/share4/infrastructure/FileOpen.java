package ir.solvezo.share4.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;

public class FileOpen {

	/**
	 * Opens the file in an app that views its type. A folder or an unknown type gets a generic
	 * type.
	 */
	public static void openFile(Context context, File file) {
		String type = file.isDirectory() ? null : URLConnection.guessContentTypeFromName(file.getName());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
