/*
 * Hosts an upload, download and file-list tab and routes content handed in by other apps into
 * them. onCreate only shows SplashActivity for a result; the tabs are built when that activity
 * returns. InitialTabs loads settings, checks for an update when online, and reads the launching
 * intent. Shared files become a serialized path list for the upload tab, while a view link's "did"
 * parameter goes to the download tab and selects it. The tab host and a transfer string are
 * exposed through public accessors.
 */
package ir.solvezo.share4;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import ir.solvezo.share4.infrastructure.CheckNewVersion;
import ir.solvezo.share4.infrastructure.Converter;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.PersianReshape;
import ir.solvezo.share4.infrastructure.shSerializer;
import ir.solvezo.share4.service.FileInfoService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * Starts as an empty string and keeps whatever setTabTransferData last stored, whichever tab
	 * is showing.
	 */
	private String TabTransferData = "";
	private Setting setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Intent splashIntent = new Intent(this, SplashActivity.class);
		// Request code 42 is never checked in onActivityResult, so any result returning to this
		// activity triggers tab setup.
		startActivityForResult(splashIntent, 42);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// requestCode, resultCode and the returned intent are all ignored, so the tabs are built
		// even when the splash screen returns a cancelled result.
		InitialTabs();
	}

	private void InitialTabs() {
		// The setting field is first assigned here, so it stays null until the splash screen has
		// returned.
		setting = new Setting(getString(R.string.ApplicationFolderName));
		// set font in action Bar
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView titleView = (TextView) findViewById(titleId);
		PersianReshape.ReshapeTextview(titleView, "customfont.ttf", this);

		// check update
		if (Lib.isInternetAvailable()) {
			// The version check runs on the UI thread before any tab exists, and any Throwable
			// from it is logged so that tab setup still goes ahead.
			try {
				CheckNewVersion chNV = new CheckNewVersion(this, setting);
				if (chNV.Res200) {
					chNV.ShowUpdateAlert(this);
				}
			} catch (Throwable e) {
				Lib.setErrorLog("CheckNewVersion", e);
			}
		}
		// APP Check Published File
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		String DefaultTabTag = "";
		List<String> FileNames = new ArrayList<String>();

		String FileId = "";
		// A single shared stream is resolved to a file path; an empty path means it could not be
		// resolved, so nothing is added and an error dialog is shown.
		if (Intent.ACTION_SEND.equals(action)) {
			Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			DebugLog.Set("MainActivity", "ACTION_SEND:" + uri);
			if (uri != null) {
				String fName = Converter.getPathfromUri(this, uri);
				if (!fName.equals(""))
					FileNames.add(fName);
				else
					ShowErrorAlarm();
			}
		}
		// Every resolvable path is kept, and one error dialog is shown after the loop if any item
		// failed, so a partial list still reaches the upload tab.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Parcelable> list = getIntent().getParcelableArrayListExtra(
					Intent.EXTRA_STREAM);
			boolean IsFileValid = true;
			for (Parcelable parcel : list) {
				Uri uri = (Uri) parcel;
				if (uri != null) {
					String fName = Converter.getPathfromUri(this,
							uri);
					if (!fName.equals(""))
						FileNames.add(fName);
					else
						IsFileValid = false;
				}
			}
			if (IsFileValid == false)
				ShowErrorAlarm();

		}
		// For a link ending in "?did=abc", FileId becomes "abc" and the download tab is chosen as
		// the starting tab.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String resData = intent.getDataString();
			if (resData != null) {
				Uri uri = Uri.parse(resData);
				FileId = uri.getQueryParameter("did");
				DefaultTabTag = "DownloadTab";
			}
		}
		Intent iin = getIntent();
		Bundle b = iin.getExtras();
		// A "DefaultTabTag" extra only chooses the starting tab when no view link has already
		// chosen one.
		if (b != null && DefaultTabTag.equals("")) {
			DefaultTabTag = (String) b.get("DefaultTabTag");
		}
		// Initial Tab Host
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		try {
			// Tab for Upload
			TabHost.TabSpec tab1 = tabHost.newTabSpec("UploadTab");
			// setting Title for the Tab
			tab1.setIndicator(getString(R.string.Upload));
			Intent uploadIntent = new Intent(this, UploadActivity.class);
			// The paths travel as one serialized string under the "uri" extra; when nothing was
			// shared, the list is empty.
			uploadIntent.putExtra("uri", shSerializer.Serialize(FileNames));
			tab1.setContent(uploadIntent);
			tabHost.addTab(tab1);

			// Tab for Download
			TabHost.TabSpec tab2 = tabHost.newTabSpec("DownloadTab");
			tab2.setIndicator(getString(R.string.Download));
			Intent downloadIntent = new Intent(this, DownloadActivity.class);
			if (FileId != "")
				downloadIntent.putExtra("fileid", FileId);
			tab2.setContent(downloadIntent);
			tabHost.addTab(tab2);

			// Tab for File List
			TabHost.TabSpec tab3 = tabHost.newTabSpec("FileListTab");
			tab3.setIndicator(getString(R.string.FileList));
			Intent FileListIntent = new Intent(this, FileListActivity.class);
			tab3.setContent(FileListIntent);
			tabHost.addTab(tab3);

			// The tag must match one of "UploadTab", "DownloadTab" or "FileListTab" as registered
			// above.
			if (DefaultTabTag != "") {
				tabHost.setCurrentTabByTag(DefaultTabTag);
			}
			tabHost.setup();

		} catch (Throwable e) {
			// A failure while building the tabs is logged, and the method carries on to style
			// whatever tabs exist.
			Lib.setErrorLog("MainActivity", e);
		}
		// Each tab title is set to text size 13, centered, and given the custom font.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextSize(13);
			tv.setGravity(Gravity.CENTER);
			PersianReshape.ReshapeTextview(tv, "customfont.ttf", this);
		}
		//Help Presentation
		String folderPath = Environment.getExternalStorageDirectory()
					+ FileInfoService.FolderAddressForDownload;
		
		// A missing download folder is treated as a first run: the folder is created and the intro
		// is shown, so later launches skip the intro.
		if (!new File(folderPath).exists()) {
			Lib.MakeDirectoryIfNotExist(folderPath);
			Intent intentIntro = new Intent(MainActivity.this,
					IntroActivity.class);
    		startActivity(intentIntro);
		}
			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.goto_upgrade:
			Intent intent = new Intent(MainActivity.this,
					SubscriptionActivity.class);
			startActivity(intent);
			break;

		case R.id.goto_websize:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://fileshare.example"));
			startActivity(browserIntent);
			break;
		case R.id.goto_support:
			intent = new Intent(MainActivity.this,
					SendFeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.goto_help:
			Intent intentIntro = new Intent(MainActivity.this,
					IntroActivity.class);
    		startActivity(intentIntro);
			break;
		}
		// Every branch falls through to the superclass, whose value is returned whether or not the
		// item was handled here.
		return super.onOptionsItemSelected(item);
	}

	public TabHost getMyTabHost() {
		return tabHost;
	}

	public String getTabTransferData() {
		return TabTransferData;
	}

	public void setTabTransferData(String tabTransferData) {
		TabTransferData = tabTransferData;
	}

	/**
	 * Shows a message that a shared file could not be read, with one OK button that only dismisses
	 * the dialog.
	 */
	public void ShowErrorAlarm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.FileManagerNotWorkedFileTypeError));
		builder.setNegativeButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// "OK"
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

}
