/*
 * Shows one list that merges saved downloads, downloads currently in progress from
 * DownloadActivity's shared static list, and uploads. The list is sorted newest first and refilled
 * on create, on resume, on a repeating main-thread timer, and after each click action. Clicks
 * route work to other tabs by writing the file id into MainActivity's tab transfer data, open
 * finished files, stop running downloads, or send an upload's result. A long click offers to copy
 * the file id to the clipboard, and Delete removes the item's files from storage.
 */
package ir.solvezo.share4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.DateTime;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.FileOpen;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.PersianReshape;
import ir.solvezo.share4.infrastructure.UnCaughtException;
import ir.solvezo.share4.infrastructure.VotingToApp;
import ir.solvezo.share4.service.FileDownloadService;
import ir.solvezo.share4.service.FileInfoService;
import ir.solvezo.share4.service.SendMessageService;
import ir.solvezo.share4.ui.FileItemHolder;
import ir.solvezo.share4.ui.ListviewFileItemAdapter;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListActivity extends Activity {

	private ListView fileList;

	private ListviewFileItemAdapter adapter;
	/**
	 * True while the shared list of running downloads is non-empty, as computed in the latest
	 * FillList call.
	 */
	private boolean isListInDownloadMode = false;
	/**
	 * When true, the next FillList builds a new adapter instead of refilling the existing one. It
	 * is set after user actions and whenever the download mode flips.
	 */
	private boolean forceRefresh = false;
	/**
	 * Set when a running download is stopped from the list; FillList resets it to null at its
	 * start.
	 */
	private PackInfo deletedItemInQueue = null;
	/**
	 * Item count recorded only while no download is running. In onCreate a value above 4 triggers
	 * the voting prompt.
	 */
	private int ListSize=0;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filelist);

		fileList = (ListView) findViewById(R.id.fileList);

		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {

				// Expects the row's tag to hold a FileItemHolder whose action button is tagged
				// with the row's PackInfo.
				FileItemHolder fileItem = (FileItemHolder) view.getTag();

				PackInfo fileInfo = (PackInfo) fileItem.btAction.getTag();
				final String FileID = String.valueOf(fileInfo.getFileid());

				@SuppressWarnings("deprecation")
				AlertDialog.Builder alert = new AlertDialog.Builder(
						FileListActivity.this);

				alert.setMessage(getString(R.string.AreYouWantToCopyFileIDInClipboard));
				alert.setCancelable(false);
				alert.setPositiveButton(getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {

								//set clipboad with fileid
								@SuppressWarnings("deprecation")
								ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								myClipboard.setText(FileID);

								Toast.makeText(FileListActivity.this,getString(R.string.ziroHaseBeenCopedInClipboard).replace("{0}", FileID),Toast.LENGTH_SHORT).show();
							}
						});

				alert.setNegativeButton(getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
				alert.show();


				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		
		FillList();
			
		// Only the count from this first FillList is checked, so the voting prompt is considered
		// once per creation.
		if(ListSize>4)
		{
			Setting setting = new Setting(getString(R.string.ApplicationFolderName));
			new VotingToApp(this,setting);
		}
		
		// The first refill runs after 2500 ms. Each run then reschedules itself every 4000 ms on
		// the main thread, until the activity is destroyed.
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	
		    	FillList();
		    	
		        handler.postDelayed(this, 4000);			
		    }  
		}, 2500);
		
		
		Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
	}

	@Override
	protected void onDestroy() {
		// Removes the self-rescheduling refill so it does not keep running after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FillList();
	}
		public void FillList()
	{	
		try{
			if (deletedItemInQueue != null) {

				deletedItemInQueue = null;
			}
			
			List<PackInfo> savedDownFileList = FileInfoService.GetAllDownloadFileInfo();
		
			List<PackInfo> currentFileList = DownloadActivity.currentDownloadfileList;
			
			boolean OldisListInDownloadMode=isListInDownloadMode;
			// Download mode means at least one download is running right now.
			isListInDownloadMode=(currentFileList.size() > 0);
					
			// The saved list is reduced by DeleteList against the live list, then the live entries
			// and all uploads are appended. Running downloads therefore appear as the live
			// PackInfo objects, which carry their service.
			savedDownFileList=FileInfoService.DeleteList(savedDownFileList, currentFileList);
			savedDownFileList.addAll(currentFileList);
			
			List<PackInfo> savedUpFileList = FileInfoService.GetAllUploadFileInfo();
			savedDownFileList.addAll(savedUpFileList);
			
			if(!isListInDownloadMode)
			  ListSize=savedDownFileList.size();
			
			// Compares p2 with p1, so an entry with a later download date sorts before an earlier
			// one.
			Collections.sort(savedDownFileList,new Comparator<PackInfo>(){
				public int compare(PackInfo p1, PackInfo p2) {
					
					DateTime p1datetime = new DateTime(p1.getDownloaddate());
					DateTime p2datetime = new DateTime(p2.getDownloaddate());
					
					return	p2datetime.ToDate().compareTo(p1datetime.ToDate());
				}});			
			
			// Refilling keeps the existing adapter and its rows; a forced refresh replaces the
			// adapter entirely.
			if (!forceRefresh && fileList.getAdapter() != null) {
				((ListviewFileItemAdapter) fileList.getAdapter()).refill(savedDownFileList);
			} else {
				adapter = new ListviewFileItemAdapter(this,R.layout.listview_item_file, savedDownFileList);
				fileList.setAdapter(adapter);
			}
			
			// XOR is true only when the mode changed during this call. For example, false to true
			// gives true, so the next call rebuilds the adapter, while true to true gives false.
			forceRefresh =(isListInDownloadMode^OldisListInDownloadMode);
		}
		catch(Throwable e)
		{
			Lib.setErrorLog("FileListActivity", e);
		}
	}

	/**
	 * Chooses an action from the row state. A finished download opens its folder under
	 * SaveDownloadPath. An unfinished download with no service is sent to the download tab, whose
	 * initialFillData labels it as a resume. A running download is stopped. An unfinished upload
	 * goes to the upload tab, and a finished upload has its result sent.
	 */
	public void ActionOnClickHandler(View v) {
		
		PackInfo selectedItem = (PackInfo) v.getTag();

		if (selectedItem.isDownloadPack()) {
			if (selectedItem.getPercentcomplete() == 100) {
				try {
					File myFile;

					myFile = new File(FileDownloadService.SaveDownloadPath,
							selectedItem.getFoldername());

					FileOpen.openFile(this, myFile);

				} catch (Throwable e) {
					Lib.setErrorLog("ActionOnClickHandler", e);
				}

			} else {

				if (selectedItem.getDownloadservice() == null) {
					
					final MainActivity ta = (MainActivity) getParent();
					
					ta.setTabTransferData(String.valueOf(selectedItem
							.getFileid()));
					ta.getMyTabHost().setCurrentTabByTag("DownloadTab");
			
				} else {

					selectedItem.getDownloadservice().setStop(true);
					deletedItemInQueue = selectedItem;
				}
			}
		} else {
			
			if (selectedItem.getPercentcomplete() < 100) {
				
				final MainActivity ta = (MainActivity) getParent();
				
				ta.setTabTransferData(String.valueOf(selectedItem.getFileid()));
				ta.getMyTabHost().setCurrentTabByTag("UploadTab");
		
			} else {
		
				SendMessageService.SendResult(this,String.valueOf(selectedItem.getFileid()));
			}

		}

		// Forces a rebuilt adapter so the row reflects its new state immediately.
		forceRefresh = true;
		FillList();
	}

	public void DeleteOnClickHandler(View v) {

		final PackInfo selectedItem = (PackInfo) v.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.AreYouSureForDelete));

		builder.setPositiveButton(getString(R.string.Yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (selectedItem.isDownloadPack()) {
							try {
								File myFile;
								// A download has two files named by its id: one in the
								// external-storage download folder and one in SaveTempPath. Only
								// the second deletion result is logged.
								myFile = new File(Environment
										.getExternalStorageDirectory()
										+ FileInfoService.FolderAddressForDownload,
										String.valueOf(selectedItem.getFileid()));

								myFile.delete();
								
								myFile = new File(FileDownloadService.SaveTempPath, 
										String.valueOf(selectedItem
										.getFileid()));
								
								 boolean isSucc=myFile.delete();
								 
								 DebugLog.Set("DeleteOnClickHandler", myFile.getAbsolutePath() + " "+isSucc);
								
							} catch (Throwable e) {

								Lib.setErrorLog("DeleteOnClickHandler",
										e);

							}
						} else {

							try {

								File myFile;
								myFile = new File(Environment
										.getExternalStorageDirectory()
										+ FileInfoService.FolderAddressForUpload,
										String.valueOf(selectedItem.getFileid()));

								myFile.delete();
								
								// An upload has its id-named file in the upload folder plus the
								// zip at getZipFilePath.
								myFile = new File(selectedItem.getZipFilePath());
																
								 boolean isSucc=myFile.delete();
								 
								 DebugLog.Set("DeleteOnClickHandler", myFile.getAbsolutePath() + " "+isSucc);

							} catch (Throwable e) {

								Lib.setErrorLog("DeleteOnClickHandler",e);

							}

						}

						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.No),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

		Button btCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		Button btOK = alert.getButton(DialogInterface.BUTTON_POSITIVE);

		int alertTitleId = getResources().getIdentifier("alertTitle", "id",
				"android");
		TextView btTitle = (TextView) alert.findViewById(alertTitleId);

		PersianReshape.ReshapeButton(btCancel, "customfont.ttf", this);
		PersianReshape.ReshapeButton(btOK, "customfont.ttf", this);
		PersianReshape.ReshapeTextview(btTitle, "customfont.ttf", this);

		// Runs right after the dialog is shown, before the user answers. Files removed by Yes
		// therefore show up in a later refill, such as the periodic one or the next resume.
		forceRefresh = true;

		FillList();

	}
}
