package ir.solvezo.share4;

import android.content.Intent;
import android.os.Environment;

import billing.StoreBilling;
import host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServers;

/** Starts the stand-in servers and gives each test the state of a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void newProcess() throws IOException {
		StandInServers.start();
		UploadActivity.uploadMode = UploadActivity.UploadMode.SelectFile;
		UploadActivity.preUploadMode = UploadActivity.UploadMode.SelectFile;
		DownloadActivity.currentDownloadfileList.clear();
		StoreBilling.setPaidForTest(false);
	}

	static AppHost launch() {
		return new AppHost(new Intent(Intent.ACTION_MAIN));
	}

	/** Presses Upload in the Upload tab, ready with its files, and returns the id it shows. */
	static long upload(AppHost app) {
		UploadActivity upload = app.tab("UploadTab");
		upload.findViewById(R.id.UploadBt).performClick();
		AppHost.waitUntil(() -> text(upload.findViewById(R.id.txtFileid)).startsWith("Your file ID is "));
		return Long.parseLong(text(upload.findViewById(R.id.txtFileid)).substring(16));
	}

	/** A file of random bytes, so that zipping hardly shrinks it. */
	static File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	static android.view.View row(FileListActivity list, int position) {
		list.FillList();
		return ((android.widget.ListView) list.findViewById(R.id.fileList)).getAdapter().getView(position, null, null);
	}

	static String text(android.view.View view) {
		return ((android.widget.TextView) view).getText().toString();
	}
}
