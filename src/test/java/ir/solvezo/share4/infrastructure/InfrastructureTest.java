/*
 * Checks infrastructure helpers on their own: the encrypted JSON round trip, the premium end-date
 * check, Persian calendar dates, size and extension formatting, and unzipping into nested folders.
 */
package ir.solvezo.share4.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ir.solvezo.share4.Setting;
import ir.solvezo.share4.service.SubscriptionService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfrastructureTest {

	@Test
	public void encryptedJsonComesBackWhole() {
		List<Map<String, String>> list = new ArrayList<>();
		Map<String, String> file = new HashMap<>();
		file.put("filename", "notes.txt");
		file.put("filesize", "12");
		list.add(file);
		// The output is lowercase hex with no plaintext left in it, and parsing it back gives an
		// equal list.
		String hex = new JsonHandler().ToJSONEncrypted(list);
		assertFalse(hex.contains("notes"));
		assertTrue(hex.matches("[0-9a-f]+"));
		assertEquals(list, new JsonHandler().ParseJSONEncrypted(hex));
	}

	@Test
	public void premiumHoldsOnlyForAStoredEndDateStillAhead() {
		Setting setting = new Setting("Share4");
		// A new setting has no stored end date, so premium is off.
		assertFalse(SubscriptionService.CheckPremium(setting));
		SubscriptionService.SaveForNextMonth(setting);
		assertTrue(SubscriptionService.CheckPremium(setting));
		// An end date in the past turns premium off again.
		SubscriptionService.SaveForTheDayBefore(setting);
		assertFalse(SubscriptionService.CheckPremium(setting));
		// A far-off end date written as hex of plain text is still refused, so only the form
		// written by the save methods counts.
		setting.setEndSubscriptionDate(MCrypt.bytesToHex("31-12-2099".getBytes()));
		assertFalse(SubscriptionService.CheckPremium(setting));
	}

	@Test
	public void persianDatesOfKnownDays() {
		// Dates are read as day-month-year:hour-minute-second. 21 March 2026 is the first day of
		// 1405, and 20 March 2026 is the last day of 1404, the 29th of month 12.
		assertEquals("1405/1/1", new DateTime("21-03-2026:10-00-00").ToPersianDate());
		assertEquals("1405/9/25", new DateTime("16-12-2026:10-00-00").ToPersianDate());
		assertEquals("1404/12/29", new DateTime("20-03-2026:10-00-00").ToPersianDate());
		// 1403 ends on the 30th of month 12, so its final month has one day more than 1404's.
		assertEquals("1403/12/30", new DateTime("20-03-2025:23-59-00").ToPersianDate());
		// The first 11 characters of ToString are today's "dd-MM-yyyy:"; a time on today's date is
		// shown as the time only.
		assertEquals("12:34", new DateTime(new DateTime().ToString().substring(0, 11) + "12-34-00").ToPersianCuteDate());
		// A date in another format gives an empty string.
		assertEquals("", new DateTime("2026-12-16").ToPersianCuteDate());
	}

	@Test
	public void sizesAndExtensions() {
		// Sizes below 1024 stay in bytes, and a whole number drops its decimals, as in "1 KB".
		assertEquals("0 B", Lib.formatSize(0));
		assertEquals("1023 B", Lib.formatSize(1023));
		assertEquals("1 KB", Lib.formatSize(1024));
		// 1572864 = 1.5 × 1048576, so this gives 1.5 MB.
		assertEquals("1.5 MB", Lib.formatSize(1572864L));
		// GB is the largest unit, so 2 TB reads as 2048 GB.
		assertEquals("2048 GB", Lib.formatSize(2048.0 * 1024 * 1024 * 1024));
		// The extension is what follows the last dot, with its case kept; a name with no dot has
		// none.
		assertEquals("JPG", Lib.getFileExt("photo.JPG"));
		assertEquals("gz", Lib.getFileExt("archive.tar.gz"));
		assertEquals("", Lib.getFileExt("README"));
	}

	@Test
	public void unzipMakesTheFoldersThatEntriesSitIn() throws Exception {
		File zip = new File(Environment.getExternalStorageDirectory(), "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("docs/a.txt"));
			out.write("first".getBytes());
			out.putNextEntry(new ZipEntry("docs/more/b.txt"));
			out.write("second".getBytes());
			// A directory entry with no bytes; the test expects the whole folder path to be made.
			out.putNextEntry(new ZipEntry("empty/inner/"));
		}
		File folder = new File(Environment.getExternalStorageDirectory(), "Share4/Download");
		// The parent folders of docs/a.txt and docs/more/b.txt must be created for their bytes to
		// be written.
		ZipManager.unzipFile(zip.getPath(), folder.getPath());
		assertEquals("first", new String(Files.readAllBytes(new File(folder, "docs/a.txt").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(folder, "docs/more/b.txt").toPath())));
		assertTrue(new File(folder, "empty/inner").isDirectory());
	}
}
