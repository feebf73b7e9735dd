/*
 * Drives the upload tab end to end against the in-memory FileServer. Files reach the tab either
 * from the picker result or from a share intent. An upload either finishes with an id whose pack
 * is whole on the server, or breaks and is resumed from the file list. The tests also cover the
 * size label, the over-limit upgrade offer, the unreadable-share alert and the text handed on for
 * sharing.
 */
package ir.solvezo.share4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import host.AppHost;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.service.FileInfoService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.FileServer;

public class UploadTest extends AppTest {

	@Test
	public void pickedFileIsZippedSentAndRecorded() throws Exception {
		File picked = file("report.pdf", 700000);
		AppHost app = launch();
		UploadActivity upload = app.tab("UploadTab");
		upload.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// 700000 bytes / 1024 = 683.59375, shown with two decimals as 683.59 KB.
		assertEquals("1 files, 683.59 KB", text(upload.findViewById(R.id.txtFileid)));

		upload.findViewById(R.id.UploadBt).performClick();
		AppHost.waitUntil(() -> text(upload.findViewById(R.id.txtFileid)).startsWith("Your file ID is "));
		// "Your file ID is " is 16 characters long, so the id starts at index 16.
		long id = Long.parseLong(text(upload.findViewById(R.id.txtFileid)).substring(16));
		// FileServer.packs holds what the server received; isWhole needs every part from 0 up to
		// allnumber - 1.
		assertTrue(FileServer.packs.get(id).isWhole());
		PackInfo record = FileInfoService.GetFileInfo(id, false);
		assertEquals(100, record.getPercentcomplete());
		assertEquals("report.pdf", record.getFilenames());
		assertEquals(View.VISIBLE, upload.findViewById(R.id.btsendResult).getVisibility());
		// No handle of this process still points at the zip once the upload is done.
		assertEquals(0, openHandles(record.getZipFilePath()));
	}

	/** How many of this process's open file handles point at the file. */
	static long openHandles(String path) throws Exception {
		String canonical = new File(path).getCanonicalPath();
		// On Linux each entry of /proc/self/fd is a symbolic link to what that descriptor has
		// open.
		try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
			return handles.filter(handle -> {
				try {
					// A prefix match also counts links that Linux marks with " (deleted)" after
					// the file has been removed.
					return Files.readSymbolicLink(handle).toString().startsWith(canonical);
				} catch (IOException e) {
					// A descriptor closed between listing and reading, or one that cannot be read,
					// is not counted.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void sharedFilesOpenTheUploadTabReady() throws Exception {
		File one = file("a.txt", 1000), two = file("b.txt", 1048);
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
		send.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new java.util.ArrayList<>(java.util.Arrays.asList(Uri.fromFile(one), Uri.fromFile(two))));
		UploadActivity upload = new AppHost(send).tab("UploadTab");
		// 1000 + 1048 = 2048 bytes, which is exactly 2 KB.
		assertEquals("2 files, 2 KB", text(upload.findViewById(R.id.txtFileid)));
		assertEquals(View.VISIBLE, upload.findViewById(R.id.seekBarLifeTime).getVisibility());

		newProcess();
		Intent single = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(one));
		upload = new AppHost(single).tab("UploadTab");
		// 1000 bytes is below 1024, so the size stays in bytes.
		assertEquals("1 files, 1000 B", text(upload.findViewById(R.id.txtFileid)));
	}

	@Test
	public void sharedUriWithoutPathShowsTheAlert() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/none/1"));
		// Building the host alone runs MainActivity's handling of the shared intent, which raises
		// the alert.
		new AppHost(send);
		assertEquals("Some shared files could not be read.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void overTheLimitOffersTheUpgrade() throws Exception {
		File big = new File(android.os.Environment.getExternalStorageDirectory(), "big.bin");
		// setLength makes an 11 MB file without writing its bytes.
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(big, "rw")) {
			raf.setLength(11 * 1024 * 1024);
		}
		AppHost app = launch();
		UploadActivity upload = app.tab("UploadTab");
		upload.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		assertEquals("1 files, 11 MB: over the limit of 10 MB. Upgrade to send more.", text(upload.findViewById(R.id.txtFileid)));
		assertEquals(View.VISIBLE, upload.findViewById(R.id.btUpgrade).getVisibility());
		upload.findViewById(R.id.btUpgrade).performClick();
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lostUploadResumesFromTheFileListAndSendsTheId() throws Exception {
		File picked = file("video.mp4", 1500000);
		// FileServer closes the connection, without an answer, on the upload of part 1, the second
		// part, so the upload breaks partway.
		FileServer.dropPart = 1;
		AppHost app = launch();
		UploadActivity upload = app.tab("UploadTab");
		upload.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		upload.findViewById(R.id.UploadBt).performClick();
		// After the broken upload the app itself moves to the file list tab.
		AppHost.waitUntil(() -> "FileListTab".equals(app.main.get().getMyTabHost().getCurrentTabTag()));
		// Reset so that the resumed upload's parts are all accepted.
		FileServer.dropPart = -1;

		FileListActivity list = app.tab("FileListTab");
		list.FillList();
		// The first row is built straight from the adapter; its action button's tag carries that
		// row's PackInfo.
		View row = ((android.widget.ListView) list.findViewById(R.id.fileList)).getAdapter().getView(0, null, null);
		PackInfo record = (PackInfo) row.findViewById(R.id.btAction).getTag();
		assertEquals(69, record.getPercentcomplete());
		assertEquals("Resume upload", text(row.findViewById(R.id.btAction)));
		row.findViewById(R.id.btAction).performClick();
		// Runs the tasks the click posted, including the switch to the upload tab.
		AppHost.idle(0);
		assertEquals("UploadTab", app.main.get().getMyTabHost().getCurrentTabTag());
		assertEquals("Resume the upload of file ID " + record.getFileid() + "?", text(upload.findViewById(R.id.txtFileid)));

		upload.findViewById(R.id.UploadBt).performClick();
		AppHost.waitUntil(() -> text(upload.findViewById(R.id.txtFileid)).startsWith("Your file ID is "));
		assertTrue(FileServer.packs.get(record.getFileid()).isWhole());
		assertEquals(100, FileInfoService.GetFileInfo(record.getFileid(), false).getPercentcomplete());

		upload.findViewById(R.id.btsendResult).performClick();
		Intent chooser = shadowOf(upload).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text links to the download page by the pack's id.
		assertEquals("Download my file: http://fileshare.example/?did=" + record.getFileid(), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
