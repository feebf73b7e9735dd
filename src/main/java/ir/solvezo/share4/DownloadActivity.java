/*
 * Runs the download tab that is hosted inside MainActivity: the user enters a file id, and a
 * worker thread looks up what is known about that file. It first checks the locally saved record
 * and, if that has no file names, fetches the info from the server. The result is posted back to
 * the UI thread, which shows a start or resume prompt. Accepting the prompt hands the file to the
 * shared FileDownloadService and switches to the file list tab. The static currentDownloadfileList
 * is shared with FileListActivity, and tab transfer data from MainActivity can prefill the id box.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.InitialAds;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.OnTaskCompleted;
import ir.solvezo.share4.infrastructure.PersianReshape;
import ir.solvezo.share4.infrastructure.UnCaughtException;
import ir.solvezo.share4.service.FileDownloadService;
import ir.solvezo.share4.service.FileInfoService;
import ir.solvezo.share4.service.SubscriptionService;
import ir.solvezo.share4.ui.Control_Loading;

import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends Activity implements OnTaskCompleted {

	/**
	 * Shared with FileListActivity, which merges these entries into its list and treats a
	 * non-empty list as "download in progress". ChangeMode(false) removes the current file from it
	 * when a download is stopped.
	 */
	public static List<PackInfo> currentDownloadfileList = new ArrayList<PackInfo>();
	private Button getfileinfoBt;
	private EditText txtFileId;
	private RelativeLayout relativeLayout;
	private FileDownloadService downloadService;
	private PackInfo currentFile;
	/**
	 * Holds the "fileid" intent extra only until the first onResume copies it into the text box.
	 * It is then cleared so later resumes do not restore it.
	 */
	private String ExtraIntentFileId="";
	private boolean IsPremium=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadtab);

		relativeLayout = (RelativeLayout) findViewById(R.id.DownloadRLayout);
		txtFileId = (EditText) findViewById(R.id.txtFileId);
		getfileinfoBt = (Button) findViewById(R.id.getfileinfo);
		
		Setting setting = new Setting(getString(R.string.ApplicationFolderName));
		// The premium result decides whether the ad button is active, because InitialAds receives
		// !IsPremium.
		IsPremium=SubscriptionService.CheckPremium(setting);
	
		InitialAds iAds=new InitialAds(this, (ImageButton) findViewById( R.id.customad),!IsPremium);
		iAds.exec();
		
		// One service per activity instance; its stop flag is what StopStartDownload and
		// ChangeMode toggle.
		downloadService=new FileDownloadService(this,this);
	
		Intent iin = getIntent();
	    Bundle b = iin.getExtras();
	    
	    if(b!=null)
	    {
	    	// Bundle.get returns null when the extra is absent, so this field can become null
	    	// rather than empty.
	    	ExtraIntentFileId =(String) b.get("fileid");
	    	DebugLog.Set("DownloadActivity", "ExtraIntentFileId:"+ExtraIntentFileId);
	    }
	    
		// Replaces the process-wide default handler, so uncaught exceptions on any thread,
		// including the worker started in GetFileInfo, go to UnCaughtException.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
	}
	@Override
	protected void onResume() {	
		// The intent id is written first and initialFillData may then overwrite it, so an id
		// passed from another tab wins over the intent extra.
		txtFileId.setText(ExtraIntentFileId);
		initialFillData();
		
		ExtraIntentFileId="";
		super.onResume();
	}
	private void initialFillData() {

		DebugLog.Set("DownloadActivity", "initialFillData Called!");
		
		// Requires this activity to run as a child of MainActivity, because the parent is cast
		// directly.
		MainActivity ta = (MainActivity) getParent();
		String listitemData = ta.getTabTransferData();
		if (listitemData != "") {
			DebugLog.Set("DownloadActivity", "listitemData:"+listitemData);
					
			// An id arriving from another tab comes from an unfinished list item, so the button is
			// labelled for resuming. The transfer data is then cleared so the next resume does not
			// reuse it.
			getfileinfoBt.setText(getString(R.string.ResumeDownload));
			txtFileId.setText(listitemData);
			ta.setTabTransferData("");
		}
		else
			getfileinfoBt.setText(getString(R.string.Download));

		PersianReshape.ReshapeButton(getfileinfoBt,"customfont.ttf",this);
		PersianReshape.ReshapeTextview((TextView) findViewById( R.id.lbFileid),"customfont.ttf",this);
	}
	
	/**
	 * Acts as a toggle: if the service is stopped it is started again, otherwise it is stopped and
	 * the current file is dropped from the shared list.
	 */
	public void StopStartDownload(View view) {	
		
		if (this.downloadService.isStop()) {
			ChangeMode(true);
		} else {
			ChangeMode(false);
		}
	}
	
	private void ChangeMode(boolean makeStart){
		
		if (makeStart){
			this.downloadService.setStop(false);}
		else {
			downloadService.setStop(true);
			// Once the shared list is empty, FileListActivity leaves download mode on its next
			// refill.
			currentDownloadfileList.remove(currentFile);
		}	
	}
	
	public void GetFileInfo(View view) {
		
		// hide keybord
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Needs a focused view, because getCurrentFocus returns null when nothing has focus.
		inputManager
				.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		
		if (txtFileId.getText().toString().equals(""))
			ShowAlarm(getString(R.string.PleaseFillFileID));
		else {
			final Control_Loading cL = new Control_Loading(this, getString(R.string.FileInfoFeching),this);
			cL.execute();

			Runnable runnable = new Runnable() {
				public void run() {

					boolean isResume = true;
					String DownloadBtTitle = getString(R.string.ResumeDownload);

					// The id must parse as a long; Long.valueOf throws NumberFormatException for
					// other text.
					currentFile = FileInfoService.GetFileInfo(Long.valueOf(txtFileId.getText().toString()), true);

					// When the local lookup yields no file names, the info is fetched from the
					// server instead, and the prompt switches from resume to a fresh download.
					if (currentFile.getFilenames() == "") {
						currentFile = FileInfoService.DownloadFileInfo(txtFileId.getText().toString());
						DownloadBtTitle = getString(R.string.Download);
						isResume = false;
					}

					// Copied into final locals so that the inner Runnable below can capture them.
					final String downloadBtTitle = DownloadBtTitle;
					final boolean IsResume = isResume;
					
					// The lookups above run on the worker thread, but dialogs must be built on the
					// UI thread. Posting to a view runs this Runnable on the main thread.
					relativeLayout.post(new Runnable() {
						public void run() {
							
							if (currentFile.getFilenames() != "") {
								String FileNames = currentFile.getFilenames();
								int cPercent = currentFile.getPercentcomplete();
								
								// Shows the comma-separated names one per line, for example
								// "a.zip,b.zip" becomes "a.zip" and "b.zip" on separate lines.
								FileNames = FileNames.replace(",", "\n");

								// A finished file only gets a notice and no download button.
								if (cPercent >= 100) {
									ShowAlarm(getString(R.string.DownloadCompletePrompt));
								} else {
									String DialogStr = "";
									if (!IsResume) {
										// In the start prompt, {0} becomes the file names and {1}
										// the formatted pack size. In the resume prompt, {1}
										// becomes downloaded/total followed by the percentage, for
										// example "X/Y (42%)".
										DialogStr = getString(
												R.string.DownloadStartPrompt).replace("{0}", "\n" + FileNames + "\n");
										DialogStr = DialogStr
												.replace(
														"{1}",
														"\n"
																+ Lib.formatSize(currentFile.getPacksize())
																+ "\n");
									}
									else {
										DialogStr = getString(
												R.string.DownloadResumePrompt).replace("{0}", "\n" + FileNames + "\n");
										DialogStr = DialogStr
												.replace(
														"{1}",
														"\n"
																+ Lib.formatSize(currentFile.getDownloadsize())
																+ "/"
																+ Lib.formatSize(currentFile.getPacksize())
																+ " ("
																+ currentFile.getPercentcomplete()
																+ "%)" + "\n");
									}

									ShowDialog(DialogStr,
											 downloadBtTitle);
								}
							} else {
								// Falls back to a generic message when the service reports no
								// error text. The empty second argument suppresses the download
								// button.
								if (FileInfoService.getErrorStr().equals(""))
									ShowDialog(getString(R.string.FileDownloadingError),"");
								else
									ShowDialog(FileInfoService.getErrorStr(),"");
							}

							// Runs in both branches, so the loading control is always hidden once
							// the result is shown.
							cL.hide();

						}
					});

				}
			};
			new Thread(runnable).start();
		}
	}
	
	public void ShowAlarm(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);

		builder.setNegativeButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
		
		Button btCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

		// Looks up the platform's internal alertTitle id by name so the title TextView can get the
		// custom font.
		int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
		TextView btTitle = (TextView) alert.findViewById(alertTitleId);

		PersianReshape.ReshapeButton(btCancel,"customfont.ttf",this);
		PersianReshape.ReshapeTextview(btTitle,"customfont.ttf",this);
	}
	
	public void ShowDialog(String message, String DownloadBtTitle) {

		final MainActivity ta = (MainActivity) getParent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		
		// An empty title leaves the dialog with only the Cancel button, which is how error
		// messages are shown.
		if(DownloadBtTitle!="")
		{
		  builder.setPositiveButton(DownloadBtTitle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						try{
							// turn on mode
							ChangeMode( true);
														
							// Attaching the service to the file lets FileListActivity stop this
							// download later through getDownloadservice().
							currentFile.setDownloadservice(downloadService);							
							downloadService.Download(currentFile,getString(R.string.ConnectingToServer));

							//change tab to downloadinglist
							ta.getMyTabHost().setCurrentTabByTag("FileListTab");
							
						}
						catch(Throwable e)
						{
							// Failures while starting are only logged, and the dialog simply
							// closes.
							Lib.setErrorLog("DownloadActivity", e);
						}
					}
				});
		}
		
		builder.setNegativeButton(getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

		Button btCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		Button btOK = alert.getButton(DialogInterface.BUTTON_POSITIVE);

		int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
		TextView btTitle = (TextView) alert.findViewById(alertTitleId);

		PersianReshape.ReshapeButton(btCancel,"customfont.ttf",this);
		PersianReshape.ReshapeButton(btOK,"customfont.ttf",this);
		PersianReshape.ReshapeTextview(btTitle,"customfont.ttf",this);
	}
	
	@Override
	public void onTaskCompleted() {

		// The callback required by OnTaskCompleted; this activity is passed as the listener to
		// both Control_Loading and FileDownloadService. It shuts down FileInfoService's HTTP
		// client.
		FileInfoService.ShotdownHTTPClient();
	}
}
