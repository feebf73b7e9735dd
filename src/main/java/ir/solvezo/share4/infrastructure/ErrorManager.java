package ir.solvezo.share4.infrastructure;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

/**
 * Appends reports, each with its time, to the log file in the app's folder.
 */
public class ErrorManager {
	private String FolderName;

	public ErrorManager(String folderName) {
		FolderName = folderName;
	}

	public void setLog(String text) {
		String folderPath = Environment.getExternalStorageDirectory() + "/" + FolderName + "/Log/";
		Lib.MakeDirectoryIfNotExist(folderPath);
		try {
			FileWriter out = new FileWriter(new File(folderPath, "log.txt"), true);
			out.write(new DateTime().ToString() + "\n" + text + "\n\n");
			out.close();
		} catch (Throwable e) {
			Lib.setErrorLog("ErrorManager", e);
		}
	}
}
