/*
 * Covers the main screen. The launcher passes through the splash to three tabs, and the intro
 * opens only on a first run. The menu and a shared link lead to their screens, and the update
 * check and the ads query the servers that AppTest starts. Server answers live in static fields of
 * UpdateServer and AdServer, so the tests that change them restore them in finally blocks.
 */
package ir.solvezo.share4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import host.AppHost;
import ir.solvezo.share4.infrastructure.JsonHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.AdServer;
import servers.UpdateServer;

public class MainTest extends AppTest {

	@Test
	public void launcherLeadsThroughSplashToTabsAndIntro() {
		AppHost app = launch();
		MainActivity main = app.main.get();
		assertEquals(3, main.getMyTabHost().getTabWidget().getChildCount());
		TextView title = main.getMyTabHost().getTabWidget().getChildAt(2).findViewById(android.R.id.title);
		assertEquals("File List", title.getText().toString());
		assertNotNull(title.getTypeface());
		// Before any upload, the id field shows the size limit.
		assertEquals("Largest size you can send: 10 MB", text(app.<UploadActivity>tab("UploadTab").findViewById(R.id.txtFileid)));
		Intent intro = shadowOf(main).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		// On a later run the splash is the last activity started: no intro.
		assertEquals(SplashActivity.class.getName(), shadowOf(launch().main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void introPagesGoBothWaysAndFinish() {
		// Started on its own, the intro opens at the first page with Back hidden.
		IntroActivity intro = (IntroActivity) AppHost.start(new Intent(Intent.ACTION_MAIN).setClassName("ir.solvezo.share4",
				IntroActivity.class.getName())).get();
		View next = intro.findViewById(R.id.btHelpAction), back = intro.findViewById(R.id.btHelpBack);
		assertEquals(View.INVISIBLE, back.getVisibility());
		next.performClick();
		assertEquals("Choose the files and how many days they stay.", text(intro.findViewById(R.id.txtHelp1)));
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals("Share files: upload a file and get a file ID.", text(intro.findViewById(R.id.txtHelp1)));
		// From the first page, three presses reach the last page, where Next reads Finish and one
		// more press closes the intro.
		next.performClick();
		next.performClick();
		next.performClick();
		assertEquals("Finish", text(next));
		next.performClick();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void menuOpensHelpUpgradeSupportAndWebsite() {
		MainActivity main = launch().main.get();
		// Takes the intro started at launch off the queue, so each menu item's start is checked on
		// its own.
		shadowOf(main).getNextStartedActivity();
		String[] opened = { IntroActivity.class.getName(), SubscriptionActivity.class.getName(), SendFeedbackActivity.class.getName() };
		int[] items = { R.id.goto_help, R.id.goto_upgrade, R.id.goto_support };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(opened[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(main).clickMenuItem(R.id.goto_websize);
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://fileshare.example", site.getDataString());
	}

	@Test
	public void linkOpensTheDownloadTabWithItsId() {
		// A link carrying did=4321 opens the Download tab with that id already filled in.
		AppHost app = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.parse("http://fileshare.example/?did=4321")));
		assertEquals("DownloadTab", app.main.get().getMyTabHost().getCurrentTabTag());
		assertEquals("4321", text(app.<DownloadActivity>tab("DownloadTab").findViewById(R.id.txtFileId)));
	}

	/** Whether the next update check is 10 days from today. */
	static boolean in10Days(Setting setting) {
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DATE, 10);
		return setting.Convert2String(day.getTime()).equals(setting.Convert2String(setting.getNextCheckUpdate()));
	}

	static AlertDialog updateDialog() {
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Update available".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateCheckOffersSkipOrExit() {
		Setting setting = new Setting("Share4");
		// With newest version 1 no dialog is shown, yet the check still moves the next one 10 days
		// on.
		UpdateServer.newestVersion = 1;
		launch();
		assertTrue(in10Days(setting));

		// Setting the next check to now makes the next launch check again.
		setting.setNextCheckUpdate(new Date());
		UpdateServer.newestVersion = 2;
		launch();
		AlertDialog dialog = updateDialog();
		assertEquals("Version 2 is out.", shadowOf(dialog).getMessage().toString());
		// The negative button skips this version and moves the next check 10 days on.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitUntil(() -> in10Days(setting));

		setting.setNextCheckUpdate(new Date());
		// The reset stops updateDialog from returning the dialog left by the previous launch.
		ShadowAlertDialog.reset();
		// Once version 2 is the lowest allowed, the negative button reads Exit and closes the app.
		UpdateServer.lowestAllowedVersion = 2;
		try {
			MainActivity main = launch().main.get();
			dialog = updateDialog();
			assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppHost.waitUntil(main::isFinishing);
		} finally {
			UpdateServer.newestVersion = UpdateServer.lowestAllowedVersion = 1;
		}
	}

	@Test
	public void adsAskTheAdServerWithTheDeviceInfo() {
		// Cleared so that the wait sees only the request from this launch.
		AdServer.lastInfo = null;
		AppHost app = launch();
		AppHost.waitUntil(() -> AdServer.lastInfo != null);
		// The request body is read with JsonHandler.ParseJSONEncrypted; its first entry holds the
		// package name and the version.
		Map<String, String> info = new JsonHandler().ParseJSONEncrypted(AdServer.lastInfo).get(0);
		assertEquals("ir.solvezo.share4", info.get("package"));
		assertEquals("1.0", info.get("version"));
		// The default answer of 0 shows no ad, so the ad view stays invisible.
		assertEquals(View.INVISIBLE, app.<UploadActivity>tab("UploadTab").findViewById(R.id.customad).getVisibility());
	}

	@Test
	public void adImageWithoutExtensionIsShownAndOpensItsLink() throws Exception {
		// The image as cached by an earlier run, under its address's last segment.
		File cached = new File(Environment.getExternalStorageDirectory(), "BingWallpaper/Ads/banner");
		cached.getParentFile().mkdirs();
		Files.copy(Paths.get("src/main/res/drawable/logolarge.png"), cached.toPath());
		// The second line is the image address, whose last segment matches the cached file; the
		// third is the link that a click opens.
		AdServer.answer = "1\nhttp://adserver.example/ads/banner\nhttp://fileshare.example/offer";
		try {
			UploadActivity upload = launch().tab("UploadTab");
			ImageButton ad = upload.findViewById(R.id.customad);
			AppHost.waitUntil(() -> ad.getDrawable() instanceof BitmapDrawable);
			assertEquals(View.VISIBLE, ad.getVisibility());
			ad.performClick();
			assertEquals("http://fileshare.example/offer", shadowOf(upload).getNextStartedActivity().getDataString());
		} finally {
			AdServer.answer = "0";
		}
	}
}
