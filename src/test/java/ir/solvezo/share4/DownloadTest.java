/*
 * Tests the Download tab end to end: a pack is uploaded, its id is typed in, the info dialog is
 * confirmed, and the saved bytes are compared with the originals. askFor waits for the first
 * dialog after the click that is not a progress dialog, so each call gets the dialog that its own
 * click produced. FileServer.downloadBytesPerSecond throttles the server so that a download can be
 * stopped midway.
 */
package ir.solvezo.share4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import host.AppHost;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.service.FileInfoService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.FileServer;

public class DownloadTest extends AppTest {

	@After
	public void fullSpeed() {
		// Zero means no throttle; the field is static, so a slowed test would otherwise slow the
		// tests after it.
		FileServer.downloadBytesPerSecond = 0;
	}

	/** Types the id into the Download tab, presses its button and returns the dialog it opens. */
	static AlertDialog askFor(AppHost app, String id) {
		DownloadActivity download = app.showTab("DownloadTab");
		EditText field = download.findViewById(R.id.txtFileId);
		field.requestFocus();
		shadowOf(download).setCurrentFocus(field);
		field.setText(id);
		// The dialog open before the click is kept, so the wait below can tell a new dialog from
		// it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		download.findViewById(R.id.getfileinfo).performClick();
		// A progress dialog may appear while the info is fetched; only the result dialog counts.
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static File downloaded(String name) {
		// A pack of several files gets a subfolder named after its id, and a single file lands
		// directly in Download.
		return new File(Environment.getExternalStorageDirectory() + "/Share4/Download/" + name);
	}

	@Test
	public void packOfSeveralFilesIsDownloadedIntoItsFolder() throws Exception {
		File one = file("a.txt", 3000), two = file("b.doc", 5000);
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
		send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two))));
		AppHost app = new AppHost(send);
		long id = upload(app);

		AlertDialog dialog = askFor(app, String.valueOf(id));
		// The info dialog lists each file name on its own line before the size.
		assertTrue(message(dialog), message(dialog).startsWith("Files: \na.txt\nb.doc\n Size: \n"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download is done when the saved record reaches 100% and no download is running.
		AppHost.waitUntil(() -> FileInfoService.GetFileInfo(id, true).getPercentcomplete() == 100
				&& DownloadActivity.currentDownloadfileList.isEmpty());
		assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(downloaded(id + "/a.txt").toPath()));
		assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(downloaded(id + "/b.doc").toPath()));
		assertEquals("FileListTab", app.main.get().getMyTabHost().getCurrentTabTag());
	}

	@Test
	public void emptyAndUnknownIdsAreTold() {
		AppHost app = launch();
		assertEquals("Please enter a file ID", message(askFor(app, "")));
		assertEquals("No file has this id", message(askFor(app, "999999")));
	}

	@Test
	public void stoppedDownloadResumesWithARangeAndOpens() throws Exception {
		File picked = file("clip.mp4", 1500000);
		AppHost app = launch();
		UploadActivity upload = app.tab("UploadTab");
		// Feeds in the picker's result for request code 1, as if the user had chosen the file.
		upload.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		long id = upload(app);

		// At 200000 bytes a second the 1500000-byte file takes 7.5 seconds, which leaves time to
		// stop it midway.
		FileServer.downloadBytesPerSecond = 200000;
		askFor(app, String.valueOf(id)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> !DownloadActivity.currentDownloadfileList.isEmpty()
				&& DownloadActivity.currentDownloadfileList.get(0).getDownloadsize() > 0);
		FileListActivity list = app.tab("FileListTab");
		android.view.View running = row(list, 0);
		// A running download's row offers Stop; once the download has finished, the row offers
		// Open.
		assertEquals("Stop", text(running.findViewById(R.id.btAction)));
		running.findViewById(R.id.btAction).performClick();
		AppHost.waitUntil(() -> DownloadActivity.currentDownloadfileList.isEmpty());
		PackInfo partial = FileInfoService.GetFileInfo(id, true);
		assertTrue(partial.getPercentcomplete() > 0 && partial.getPercentcomplete() < 100);

		FileServer.downloadBytesPerSecond = 0;
		AlertDialog resume = askFor(app, String.valueOf(id));
		// Asking again for a partly downloaded id shows the saved percentage at the end of the
		// message, and confirming resumes the download.
		assertTrue(message(resume), message(resume).endsWith(" (" + partial.getPercentcomplete() + "%)\n"));
		resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> FileInfoService.GetFileInfo(id, true).getPercentcomplete() == 100
				&& DownloadActivity.currentDownloadfileList.isEmpty());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(downloaded("clip.mp4").toPath()));

		android.view.View done = row(list, 0);
		assertEquals("Open", text(done.findViewById(R.id.btAction)));
		done.findViewById(R.id.btAction).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());
		assertEquals(downloaded("clip.mp4").getPath(), view.getData().getPath());
	}
}
