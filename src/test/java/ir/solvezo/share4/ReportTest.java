/*
 * Tests the two ways a report reaches log.txt under Share4/Log: feedback sent from
 * SendFeedbackActivity, and an uncaught exception shown by ExceptionAvtivity. Both are checked by
 * reading the log file back. A missing log after the cancelled report shows that cancelling writes
 * nothing.
 */
package ir.solvezo.share4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import host.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTest {

	static File log() {
		return new File(Environment.getExternalStorageDirectory(), "Share4/Log/log.txt");
	}

	@Test
	public void feedbackIsRecordedWithTheDeviceInfo() throws Exception {
		MainActivity main = launch().main.get();
		shadowOf(main).clickMenuItem(R.id.goto_support);
		// The intent started by the menu is launched for real, so the feedback screen can be
		// driven.
		SendFeedbackActivity feedback = (SendFeedbackActivity) AppHost.start(shadowOf(main).getNextStartedActivity()).get();
		((EditText) feedback.findViewById(R.id.feedbackemail)).setText("user@mail.example");
		((EditText) feedback.findViewById(R.id.feedbackcontent)).setText("Works well");
		feedback.findViewById(R.id.feedbackbtsend).performClick();
		AppHost.waitUntil(feedback::isFinishing);
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		String recorded = new String(Files.readAllBytes(log().toPath()));
		// The record holds a Feedback heading, the email and the message on their own lines, and
		// the device info built by Lib.GetDeviceInfo.
		assertTrue(recorded, recorded.contains("Feedback\n---"));
		assertTrue(recorded.contains("\nuser@mail.example\n") && recorded.contains("\nWorks well\n"));
		assertTrue(recorded.contains("Package: ir.solvezo.share4"));

		SendFeedbackActivity again = (SendFeedbackActivity) AppHost.start(new Intent(main, SendFeedbackActivity.class)).get();
		// The action bar's home item closes the screen.
		shadowOf(again).clickMenuItem(android.R.id.home);
		assertTrue(again.isFinishing());
	}

	@Test
	public void uncaughtExceptionInATabIsReported() throws Exception {
		AppHost app = launch();
		DownloadActivity download = app.showTab("DownloadTab");
		EditText field = download.findViewById(R.id.txtFileId);
		field.requestFocus();
		shadowOf(download).setCurrentFocus(field);
		// Thirty digits overflow a long, so parsing the id throws NumberFormatException; nothing
		// catches it, and UnCaughtException turns it into a report.
		field.setText("123456789012345678901234567890");
		download.findViewById(R.id.getfileinfo).performClick();
		Intent[] report = new Intent[1];
		// Each poll takes the next started activity, until one is the report screen.
		AppHost.waitUntil(() -> (report[0] = shadowOf(download).getNextStartedActivity()) != null
				&& ExceptionAvtivity.class.getName().equals(report[0].getComponent().getClassName()));
		String desc = report[0].getStringExtra("ErrorDesc");
		assertTrue(desc, desc.contains("NumberFormatException") && desc.contains("DownloadActivity"));

		ExceptionAvtivity cancelled = (ExceptionAvtivity) AppHost.start(report[0]).get();
		AlertDialog dialog = reportDialog();
		// Cancelling closes the report screen without writing the log.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitUntil(cancelled::isFinishing);
		assertFalse(log().exists());

		ShadowAlertDialog.reset();
		// The same report intent is started again to take the other button.
		ExceptionAvtivity reported = (ExceptionAvtivity) AppHost.start(report[0]).get();
		reportDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(reported::isFinishing);
		// Sending writes the whole report text to the log.
		assertTrue(new String(Files.readAllBytes(log().toPath())).contains(desc));
	}

	static AlertDialog reportDialog() {
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "An error occurred".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
