/*
 * Checks the File List tab. Upload and download records saved through FileInfoService appear
 * newest first, each with its title, id, progress, date and action, and the row actions copy,
 * send, delete and refresh. record writes a pack straight to storage, so the list is built without
 * any server transfer. row refills the list before each lookup, so every check sees the current
 * records.
 */
package ir.solvezo.share4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import host.AppHost;
import ir.solvezo.share4.domain.FileInfo;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.service.FileInfoService;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FileListTest extends AppTest {

	/**
	 * names is split on commas into one FileInfo per name; every pack is 2048 bytes, so done sets
	 * the progress, for example 1024 gives 50%.
	 */
	static void record(long id, String names, long done, String date, boolean download) {
		PackInfo pack = new PackInfo();
		for (String name : names.split(",")) {
			FileInfo file = new FileInfo();
			file.setFilename(name);
			pack.add(file);
		}
		pack.setFileid(id);
		pack.setPacksize(2048);
		pack.setDownloadsize(done);
		pack.setDownloaddate(date);
		FileInfoService.SaveFileInfo(pack, download);
	}

	/**
	 * Returns the resource id of one layer of the action icon: layer 0 shows the file type and
	 * layer 1 the direction.
	 */
	static int icon(View row, int layer) {
		LayerDrawable icon = (LayerDrawable) ((ImageView) row.findViewById(R.id.imgAction)).getDrawable();
		return shadowOf(icon.getDrawable(layer)).getCreatedFromResId();
	}

	@Test
	public void recordsAreListedNewestFirstWithTheirActions() throws Exception {
		// The first eleven characters of the DateTime text are its day part, so this record is
		// dated today and shows only its time.
		String today = new ir.solvezo.share4.infrastructure.DateTime().ToString().substring(0, 11);
		record(101, "photo.jpg", 2048, today + "10-05-00", true);
		record(102, "song.mp3", 1024, "15-12-2026:09-00-00", true);
		record(201, "paper.pdf", 2048, "14-12-2026:09-00-00", false);
		record(202, "movie.avi", 512, "13-12-2026:09-00-00", false);
		record(103, "a.txt,b.txt", 2048, "12-12-2026:09-00-00", true);
		AppHost app = launch();
		app.showTab("DownloadTab");
		// A partial download keeps a file under Temp named after its id; deleting the record must
		// remove it.
		File temp = new File(Environment.getExternalStorageDirectory() + "/Share4/Temp/102");
		assertTrue(temp.createNewFile());
		FileListActivity list = app.showTab("FileListTab");

		// Finished downloads offer Open and unfinished ones Resume download; finished uploads
		// offer Send SMS and unfinished ones Resume upload. Today's record shows a time and older
		// ones a Persian date; a multi-file pack shows its joined names.
		String[][] expected = {
				{ "photo.jpg", "File id 101", "2 KB/2 KB 100%", "10:05", "Open" },
				{ "song.mp3", "File id 102", "1 KB/2 KB 50%", "1405/9/24", "Resume download" },
				{ "paper.pdf", "File id 201", "2 KB/2 KB 100%", "1405/9/23", "Send SMS" },
				{ "movie.avi", "File id 202", "512 B/2 KB 25%", "1405/9/22", "Resume upload" },
				{ "a.txt,b.txt", "File id 103", "2 KB/2 KB 100%", "1405/9/21", "Open" } };
		int[] ids = { R.id.txtTitle, R.id.txtFileId, R.id.txtSize, R.id.txtDate, R.id.btAction };
		for (int i = 0; i < expected.length; i++)
			for (int j = 0; j < ids.length; j++)
				assertEquals(expected[i][j], text(row(list, i).findViewById(ids[j])));
		assertEquals(R.drawable.formatimage, icon(row(list, 0), 0));
		assertEquals(R.drawable.downsmall, icon(row(list, 0), 1));
		assertEquals(R.drawable.formataudio, icon(row(list, 1), 0));
		assertEquals(R.drawable.formatpdf, icon(row(list, 2), 0));
		assertEquals(R.drawable.upsmall, icon(row(list, 2), 1));
		assertEquals(R.drawable.formatfolder, icon(row(list, 4), 0));

		// The rating prompt, as more than 4 items were listed; the next one is 100 days off.
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Do you like the app? Please rate it.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The rating prompt moved the next check about 100 days ahead; the test allows a two-day
		// margin.
		Date next = new Setting("Share4").getNextCheckVoting();
		assertTrue(next.getTime() - new Date().getTime() > 98L * 24 * 3600 * 1000);

		// A long press copies the id.
		ListView fileList = list.findViewById(R.id.fileList);
		fileList.getOnItemLongClickListener().onItemLongClick(fileList, row(list, 2), 2, 0);
		// The long press first asks for confirmation before it copies.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("201", clipboard.getText().toString());
		assertEquals("201 has been copied to the clipboard", ShadowToast.getTextOfLatestToast());

		// Sending the id of a finished upload.
		row(list, 2).findViewById(R.id.btAction).performClick();
		Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?did=201"));

		// Deleting a partial download takes its record and its temp file.
		row(list, 1).findViewById(R.id.btDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this item?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertFalse(temp.exists());
		// With the song row gone, the upload that was third moves up to second.
		assertEquals("paper.pdf", text(row(list, 1).findViewById(R.id.txtTitle)));

		// The timer refills the list.
		record(104, "new.txt", 0, "10-12-2026:09-00-00", true);
		// Idling lets the list's timer rebuild the adapter: the four records left plus the new one
		// make five.
		AppHost.idle(5);
		assertEquals(5, fileList.getAdapter().getCount());
	}
}
