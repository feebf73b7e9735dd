/*
 * Lets the user pick a file, or receive a serialized list of paths through the launch intent, and
 * check the total size against a limit. It then zips the files into a temp file and uploads the
 * archive, showing the resulting file id, which can then be sent on. A static mode field drives it
 * as a state machine: ChangeModeTo records the previous and new mode, HandleActions updates the
 * views or starts work for the current mode, and onTaskCompleted is the shared callback for both
 * the zip task and the upload task. An earlier upload can be resumed when the parent MainActivity
 * passes a record id through its tab transfer data, in which case the stored zip path is reused.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ir.solvezo.share4.domain.FileInfo;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.Converter;
import ir.solvezo.share4.infrastructure.DateTime;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.InitialAds;
import ir.solvezo.share4.infrastructure.JsonHandler;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.OnTaskCompleted;
import ir.solvezo.share4.infrastructure.PersianReshape;
import ir.solvezo.share4.infrastructure.UnCaughtException;
import ir.solvezo.share4.infrastructure.ZipManager;
import ir.solvezo.share4.infrastructure.shSerializer;
import ir.solvezo.share4.service.FileInfoService;
import ir.solvezo.share4.service.FileUploadService;
import ir.solvezo.share4.service.SendMessageService;
import ir.solvezo.share4.service.SubscriptionService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnTaskCompleted so ZipManager and FileUploadService can hand control back through
 * onTaskCompleted.
 */
public class UploadActivity extends Activity implements OnTaskCompleted
{

	public enum UploadMode {
		SelectFile, SelectingFile, ReadytoUpload, Uploading, ReadyToResume, ShowResult, Stop
	};
	/**
	 * Static, so the mode outlives any single instance in the process; preUploadMode holds the
	 * mode before the last change, which DoUpload uses to tell a resume from a first upload.
	 */
	public static UploadMode uploadMode = UploadMode.SelectFile;
	public static UploadMode preUploadMode = UploadMode.SelectFile;
	private Button UploadBt;
	private Button upgradeBt;
	private Button btsendResult;
	private TextView txtFileid;
	private TextView txtLifeTime;
	/**
	 * Null means no upload task has been created yet; onTaskCompleted uses this to choose between
	 * starting the upload and handling its result.
	 */
	public FileUploadService Uploader = null;
	private List<String> FileNamesList = new ArrayList<String>();
	private PackInfo packInfo = new PackInfo();
	/**
	 * Set at the end of onCreate so the onResume that follows does not reset the state just
	 * loaded; onResume clears it again.
	 */
	private boolean onCreateIsCalled = false;
	private SeekBar seekBarLifeTime;
	private boolean IsPremium = false;
	private File zipFile;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploadtab);
		txtFileid = (TextView) findViewById(R.id.txtFileid);
		UploadBt = (Button) findViewById(R.id.UploadBt);
		btsendResult = (Button) findViewById(R.id.btsendResult);
		upgradeBt = (Button) findViewById(R.id.btUpgrade);
		seekBarLifeTime = (SeekBar) findViewById(R.id.seekBarLifeTime);
		txtLifeTime = (TextView) findViewById(R.id.txtLifeTime);				
		Setting setting = new Setting(getString(R.string.ApplicationFolderName));
		IsPremium = SubscriptionService.CheckPremium(setting);
		DebugLog.Set("UploadActivity", "onCreate called IsPremium:" + IsPremium);
		InitialAds iAds = new InitialAds(this, (ImageButton) findViewById(R.id.customad), !IsPremium);
		iAds.exec();
		// Progress maps to progress + 1 days, so a premium maximum of 6 allows up to 7 days;
		// otherwise the layout's maximum applies.
		if (IsPremium)
			seekBarLifeTime.setMax(6);
		// Recomputes the day label from the current progress and reshapes it for the custom font.
		seekBarLifeTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged = 0;

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				progressChanged = progress;
				txtLifeTime.setText(GetLifeTimeDay() + " " + getString(R.string.Day));
				PersianReshape.ReshapeTextview(txtLifeTime, "customfont.ttf", UploadActivity.this);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// An "uri" extra carries a serialized list of paths; setting ReadytoUpload here keeps the
		// following onResume from resetting the list.
		Intent iin = getIntent();
		Bundle extraBundle = iin.getExtras();
		if (extraBundle != null)
		{
			String uri = (String) extraBundle.get("uri");
			if (!uri.equals(""))
			{
				FileNamesList = shSerializer.DeSerialize(uri);
				ChangeModeTo(UploadMode.ReadytoUpload);
			}
		}
		onCreateIsCalled = true;
		PersianReshape.ReshapeButton(UploadBt, "customfont.ttf", this);
		PersianReshape.ReshapeTextview(txtFileid, "customfont.ttf", this);
		// Installs the handler as the default for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
	}

	@Override
	protected void onResume()
	{
		DebugLog.Set("UploadActivity", "onResume called uploadMode:" + uploadMode.toString() + " onCreateIsCalled: " + onCreateIsCalled);
		// Resets only when no upload is pending or running and this resume did not directly follow
		// onCreate, e.g. returning to the tab in ShowResult mode clears the old result.
		if (uploadMode != UploadMode.ReadytoUpload && uploadMode != UploadMode.Uploading && !onCreateIsCalled)
			resetActivity();
		// Skipped while Uploading, since InitialActivity would run HandleActions and call DoUpload
		// again.
		if (uploadMode != UploadMode.Uploading)
			InitialActivity();
		onCreateIsCalled = false;
		super.onResume();
	}

	/**
	 * Hides every control; HandleActions later shows the ones the new mode needs.
	 */
	private void resetActivity()
	{
		Uploader = null;
		txtFileid.setText("");
		packInfo = new PackInfo();
		zipFile = null;
		FileNamesList = new ArrayList<String>();
		ChangeModeTo(UploadMode.SelectFile);
		UploadBt.setText(getString(R.string.SelectFiles));
		btsendResult.setVisibility(View.INVISIBLE);
		seekBarLifeTime.setVisibility(View.INVISIBLE);
		txtLifeTime.setVisibility(View.INVISIBLE);
		UploadBt.setVisibility(View.INVISIBLE);
		upgradeBt.setVisibility(View.INVISIBLE);
	}

	private void InitialActivity()
	{
		// Requires the parent to be MainActivity; its tab transfer data holds a record id as a
		// string, cleared after reading so the resume is offered once.
		MainActivity ta = (MainActivity) this.getParent();
		String listitemData = ta.getTabTransferData();
		if (listitemData != "")
		{
			DebugLog.Set("TabTransferData", listitemData);
			packInfo = FileInfoService.GetFileInfo(Long.valueOf(listitemData), false);
			ta.setTabTransferData("");
			ChangeModeTo(UploadMode.ReadyToResume);
		} else if (FileNamesList.size() > 0 && !FileNamesList.get(0).equals(""))
			ChangeModeTo(UploadMode.ReadytoUpload);
		else
			ChangeModeTo(UploadMode.SelectFile);
		HandleActions();
	}

	private void HandleActions()
	{
		DebugLog.Set("HandleActions", "uploadMode=" + uploadMode.toString());
		// By default UploadBt sits below btsendResult; the SelectFile and SelectingFile cases
		// clear that rule with 0.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) UploadBt.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, R.id.btsendResult);
		switch (uploadMode)
		{
		// Stop leaves this tab and shows the file list tab.
		case Stop:
			MainActivity ta = (MainActivity) this.getParent();
			ta.getMyTabHost().setCurrentTabByTag("FileListTab");
			break;
		case Uploading:
			DoUpload();
			break;
		case ReadytoUpload:
			if (FileNamesList.size() > 0)
			{
				// Sizes are summed as doubles; a path with no file contributes 0.
				double sumFileSize = 0;
				for (String filename : FileNamesList)
				{
					File fileItem = new File(filename);
					sumFileSize += (double) fileItem.length();
				}
				// The limit is parsed from a string resource; premium users get a separate, larger
				// value.
				double MaxSize = Double.valueOf(getString(R.string.maxUploadSize));
				if (IsPremium)
					MaxSize = Double.valueOf(getString(R.string.maxUploadSizePremium));
				// Example: limit 10 MB, files of 4 MB and 7 MB sum to 11 MB, so the refusal text
				// is shown, non-premium users also see the upgrade button, and the mode drops back
				// to SelectFile so the next tap opens the chooser.
				if (sumFileSize <= MaxSize)
				{
					txtFileid.setText(getString(R.string.YouWantToSend0FileWith1Size).replace("{0}", String.valueOf(FileNamesList.size()))
							.replace("{1}", Lib.formatSize(sumFileSize)));
					UploadBt.setVisibility(View.VISIBLE);
					seekBarLifeTime.setVisibility(View.VISIBLE);
					txtLifeTime.setVisibility(View.VISIBLE);
					txtLifeTime.setText(GetLifeTimeDay() + " " + getString(R.string.Day));
					PersianReshape.ReshapeTextview(txtLifeTime, "customfont.ttf", this);
				} else
				{
					if (IsPremium)
						txtFileid.setText(getString(R.string.YouWantToSend0FileWith1SizeNotAllow).replace("{0}", String.valueOf(FileNamesList.size()))
								.replace("{1}", Lib.formatSize(sumFileSize)).replace("{2}", Lib.formatSize(MaxSize)));
					else
					{
						txtFileid.setText(getString(R.string.YouWantToSend0FileWith1SizeNotAllowAndYouCanPurchase).replace("{0}", String.valueOf(FileNamesList.size()))
								.replace("{1}", Lib.formatSize(sumFileSize)).replace("{2}", Lib.formatSize(MaxSize)));
						upgradeBt.setVisibility(View.VISIBLE);
					}
					ChangeModeTo(UploadMode.SelectFile);
				}
			}
			break;
		case ReadyToResume:
			UploadBt.setVisibility(View.VISIBLE);
			// 100 percent means the earlier upload finished, so only its id is shown and the
			// button is hidden.
			if (packInfo.getPercentcomplete() == 100)
			{
				txtFileid.setText(getString(R.string.YourFileIDis) + " " + packInfo.getFileid());
				UploadBt.setVisibility(View.INVISIBLE);
			} else
			{
				// The file id is substituted for the "0" characters in the resource text.
				txtFileid.setText(getString(R.string.YouWantResumeFileid).replace("0", String.valueOf(packInfo.getFileid())));
				UploadBt.setText(getString(R.string.ResumeUpload));
			}
			break;
		case SelectFile:
			double MaxSize = Double.valueOf(getString(R.string.maxUploadSize));
			if (IsPremium)
				MaxSize = Double.valueOf(getString(R.string.maxUploadSizePremium));
			txtFileid.setText(getString(R.string.MaxFileSizeThatYouCanSend) + " " + Lib.formatSize(MaxSize));
			UploadBt.setVisibility(View.VISIBLE);
			UploadBt.setText(getString(R.string.SelectFiles));
			params.addRule(RelativeLayout.BELOW, 0);
			break;
		case SelectingFile:
			UploadBt.setText(getString(R.string.SelectFiles));
			// Request code 1 is what onActivityResult matches.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");// all files
			startActivityForResult(Intent.createChooser(intent, getString(R.string.SelectFiles)), 1);
			params.addRule(RelativeLayout.BELOW, 0);
			break;

		case ShowResult:
			btsendResult.setVisibility(View.INVISIBLE);
			txtFileid.setText(getString(R.string.YourFileIDis) + " " + Uploader.getFileId());
			btsendResult.setVisibility(View.VISIBLE);
			UploadBt.setVisibility(View.INVISIBLE);
			seekBarLifeTime.setVisibility(View.INVISIBLE);
			txtLifeTime.setVisibility(View.INVISIBLE);
			PersianReshape.ReshapeButton(btsendResult, "customfont.ttf", this);
			break;
		}
	}

	public void UploadFile(View v)
	{
		// In either ready state a tap starts the upload; in any other mode it opens the file
		// chooser.
		if ((uploadMode != UploadMode.ReadytoUpload) && (uploadMode != UploadMode.ReadyToResume))
			ChangeModeTo(UploadMode.SelectingFile);
		else
			ChangeModeTo(UploadMode.Uploading);
		HandleActions();
	}

	public void DoUpload()
	{
		DebugLog.Set("UploadFile", "Fileid=" + packInfo.getFileid());
		// Resume: the stored zip is reused and Uploader is nulled so onTaskCompleted starts
		// FileUploadService at once, skipping the zip step.
		if ((uploadMode == UploadMode.Uploading) && (preUploadMode == UploadMode.ReadyToResume))
		{
			// resume upload
			zipFile = new File(packInfo.getZipFilePath());
			DebugLog.Set("UploadFile", "zipFilePath=" + packInfo.getZipFilePath());
			Uploader = null;
			onTaskCompleted();
		} 
		else if ((uploadMode == UploadMode.Uploading) && (preUploadMode == UploadMode.ReadytoUpload))
		{
			// first upload
			String SaveTempPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.ApplicationFolderName) + "/Temp/";
			Lib.MakeDirectoryIfNotExist(SaveTempPath);
			// Math.random() is in [0,1), so the name ends in an integer from 1 to 5000; ZipManager
			// reports back through onTaskCompleted, which reads zipFile to fill packInfo.
			String zipFilePath = SaveTempPath + "z" + (int) (Math.random() * 5000 + 1);
			ZipManager zipM = new ZipManager(this, this, FileNamesList, zipFilePath);
			zipM.execute();
			zipFile = new File(zipFilePath);
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{

			// Only an OK result for request 1 is handled.
			if (resultCode == RESULT_OK)
			{// when user selects a file
				if (requestCode == 1)
				{

					Uri selectedImageUri = data.getData();
					// A content Uri is turned into a file path; a null or empty path shows an
					// alert, empties the list and returns to SelectFile.
					String selectedFilePath = Converter.getPathfromUri(this, selectedImageUri);
					DebugLog.Set("URI VAL", "selectedFilePath = " + selectedFilePath);
					if (selectedFilePath == null || selectedFilePath.isEmpty())
					{
						FileNamesList = new ArrayList<String>();
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.FileManagerNotWorked));
						builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						ChangeModeTo(UploadMode.SelectFile);
					} else
					{
						// A new selection replaces the whole list with the single chosen path.
						FileNamesList = new ArrayList<String>();
						FileNamesList.add(selectedFilePath);
						UploadBt.setText(getString(R.string.Upload));
						ChangeModeTo(UploadMode.ReadytoUpload);
					}
					HandleActions();

				}
			}
		} catch (Throwable e)
		{
			// Any error here is logged and not rethrown.
			Lib.setErrorLog("UploadActivity", e);
		}
	}

	// rejects a null cursor before handing it to the framework
	@Override
	public void startManagingCursor(Cursor c)
	{
		if (c == null)
		{
			throw new IllegalStateException("cannot manage cursor: cursor == null");
		}
		super.startManagingCursor(c);
	}

	public void SendResult(View view)
	{
		// After sending the id, Stop switches to the file list tab.
		SendMessageService.SendResult(this, Uploader.getFileId());
		ChangeModeTo(UploadMode.Stop);
		HandleActions();
	}

	@Override
	public void onTaskCompleted()
	{
		DebugLog.Set("UploadFile", "onTaskCompleted is called");
		// On a first upload this runs twice: after zipping with Uploader null, then after
		// uploading with Uploader set.
		if (Uploader == null)
		{
			String JsonStr = "";
			// A file id of 0 marks a new pack; the JSON is one name/size map per file, then a
			// lifetime map, then a unique id map, encrypted together, while a resume sends an
			// empty string.
			if (packInfo.getFileid() == 0) //not resume
			{
				packInfo.setZipFilePath(zipFile.getPath());				
				packInfo.setPacksize(zipFile.length());
				JsonHandler jsonH = new JsonHandler();
				List<Map<String, String>> JsonObj = new ArrayList<Map<String, String>>();
				for (String filename : FileNamesList)
				{
					File file = new File(filename);
					FileInfo fileinfoItem = new FileInfo();
					Map<String, String> Afile = new HashMap<String, String>();
					Afile.put("filename", file.getName());
					fileinfoItem.setFilename(file.getName());
					Afile.put("filesize", String.valueOf(file.length()));
					fileinfoItem.setFilesize(file.length());
					packInfo.add(fileinfoItem);
					JsonObj.add(Afile);
				}
				Map<String, String> Afile = new HashMap<String, String>();
				// Lifetime is sent in hours, e.g. progress 2 gives 3 days and "72".
				Afile.put("lifetime", GetLifeTime());
				JsonObj.add(Afile);

				Map<String, String> AUID = new HashMap<String, String>();
				AUID.put("uniqueid", Lib.getUniquePsuedoID());
				JsonObj.add(AUID);
				JsonStr = jsonH.ToJSONEncrypted(JsonObj);
			}				
			DateTime datetime = new DateTime();
			// The date is stamped each time an upload task starts.
			packInfo.setDownloaddate(datetime.ToString());			
			Uploader = new FileUploadService(this, this, zipFile, JsonStr, packInfo);
			Uploader.execute();
		} else
		{
			if (Uploader.isUploadComplete())
			{
				// The zip is deleted only on completion; otherwise it stays at the path stored in
				// packInfo so a resume can reuse it.
				zipFile.delete();
				ChangeModeTo(UploadMode.ShowResult);
			} 
			else
			{
				if (Uploader.isError())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					if (Uploader.getErrorStr().equals(""))
						builder.setMessage(getString(R.string.ErrorInUploadResuming));
					else
						builder.setMessage(Uploader.getErrorStr());
					builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				// Any unfinished result, with or without an error, ends in Stop and the file list
				// tab.
				ChangeModeTo(UploadMode.Stop);
			}
			HandleActions();
		}
	}

	/**
	 * Every mode change goes through here so preUploadMode always holds the mode just left.
	 */
	private void ChangeModeTo(UploadMode upMode)
	{
		preUploadMode = uploadMode;
		uploadMode = upMode;
	}

	private String GetLifeTime()
	{
		// Hours are (progress + 1) * 24, so progress 0 gives "24".
		return String.valueOf((seekBarLifeTime.getProgress() + 1) * 24);
	}

	private String GetLifeTimeDay()
	{
		return String.valueOf(seekBarLifeTime.getProgress() + 1);
	}

	/**
	 * IsPremium is read only in onCreate, so a new subscription takes effect when the activity is
	 * next created.
	 */
	public void UpgradeApp(View v)
	{
		Intent intent = new Intent(this, SubscriptionActivity.class);
		startActivity(intent);
	}
}
