/*
 * Downloads a pack from the server into a temp file named by its file id, reports progress in a
 * notification, then unzips a finished download into the download folder. An existing temp file is
 * resumed by sending an HTTP Range header that starts at its current length. Download starts a
 * Control_Loading task and a background thread, then returns. The loading task reports back
 * through onTaskCompleted, which sets the volatile stop flag that the copy loop checks. setStop
 * clears isStable, and the thread's finally block sets it again, so callers can poll isStable() to
 * learn that the thread has finished.
 */
package ir.solvezo.share4.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import ir.solvezo.share4.DownloadActivity;
import ir.solvezo.share4.MainActivity;
import ir.solvezo.share4.R;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.DateTime;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.OnTaskCompleted;
import ir.solvezo.share4.infrastructure.ZipManager;
import ir.solvezo.share4.ui.Control_Loading;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FileDownloadService implements OnTaskCompleted {
	/**
	 * Static, so every instance shares these paths; each constructor call overwrites both, and the
	 * download thread reads them.
	 */
	public static String SaveTempPath = "";// Environment.getExternalStorageDirectory()+"/Share4/Temp/"
	public static String SaveDownloadPath = "";// Environment.getExternalStorageDirectory()+"/Share4/Download/"
	private Activity activity;
	private OnTaskCompleted listener;
	private PackInfo Current_File;
	private boolean isStable = true;
	/**
	 * Volatile because the UI or callback thread writes it while the download thread's copy loop
	 * reads it.
	 */
	private volatile boolean isStop = false;
	/**
	 * One million milliseconds is about 16.7 minutes; it is used for both the connect timeout and
	 * the read timeout.
	 */
	private int TIMEOUT_VALUE = 1000000;// milliseconds
	private boolean DownloadCompleted = false;
	private String ResStr = "";

	/**
	 * Builds both storage paths under external storage and creates the folders, so Download can
	 * write to them straight away.
	 */
	public FileDownloadService(Activity activity, OnTaskCompleted listener) {
		this.activity = activity;
		this.listener = listener;
		this.DownloadCompleted = false;
		FileDownloadService.SaveTempPath = Environment
				.getExternalStorageDirectory() + "/Share4/Temp/";
		FileDownloadService.SaveDownloadPath = Environment
				.getExternalStorageDirectory() + "/Share4/Download/";
		Lib.MakeDirectoryIfNotExist(FileDownloadService.SaveTempPath);
		Lib.MakeDirectoryIfNotExist(FileDownloadService.SaveDownloadPath);
	}

	/*
	 * Get And Set Section
	 */
	public boolean isStop() {
		return isStop;
	}

	/**
	 * Clearing isStable marks the service as unsettled until the running thread's finally block
	 * sets it true again.
	 */
	public void setStop(boolean isStop) {
		this.isStop = isStop;
		this.isStable = false;
	}

	/*
	 * Download Section
	 */
	public void Download(final PackInfo CurrentFile, final String LoadingString) {
		this.DownloadCompleted = false;
		this.isStop = false;
		this.Current_File = CurrentFile;
		DateTime CurrentTime = new DateTime();
		CurrentFile.setDownloaddate(CurrentTime.ToString());
		DebugLog.Set("downloadfile", "1setdownloaddate:" + CurrentTime.ToString());

		// The narrowed int serves as both the notification id and the fileid query value.
		// SaveFileName keeps the full long value.
		final int id = (int) CurrentFile.getFileid();
		final NotificationManager mNotifyManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				activity);
		final String SaveFileName = String.valueOf(CurrentFile.getFileid());
		String URLFilename = CurrentFile.getFilenames();

		Intent notificationIntent = new Intent(
				activity.getApplicationContext(), MainActivity.class);
		// Tapping the notification opens MainActivity with its file list tab selected.
		notificationIntent.putExtra("DefaultTabTag", "FileListTab");
		PendingIntent pending = PendingIntent.getActivity(
				activity.getApplicationContext(), 0, notificationIntent, 0);
		mBuilder.setContentTitle(CurrentFile.getFilenames())
				.setContentText("0%")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentIntent(pending);

		// Control_Loading receives this service as its listener, so when it completes it calls
		// onTaskCompleted, which stops the copy loop.
		final Control_Loading cL = new Control_Loading(activity,
				LoadingString, FileDownloadService.this);
		cL.execute();

		new Thread(new Runnable() {
			@Override
			public void run() {
				int CompletePercent = 0;
				long downloadedSize = 0;
				long totalSize = 0;
				File outputFile = null;
				try {
					// The pack stays in the shared list only while this thread runs; the finally
					// block removes it whatever the outcome.
					DownloadActivity.currentDownloadfileList.add(CurrentFile);
					URL url = new URL("http://files.example/services/download.php?fileid="
							+ id);
					String FN = url.getFile();
					DebugLog.Set("downloadfile", "2download url:" + FN);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setConnectTimeout(TIMEOUT_VALUE);
					urlConnection.setReadTimeout(TIMEOUT_VALUE);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(true);
					outputFile = new File(FileDownloadService.SaveTempPath,
							SaveFileName);
					FileOutputStream fos;
					totalSize = CurrentFile.getPacksize();
					long FromRange = 0;
					// resume a partial download by requesting the remaining range
					if (outputFile.exists()) {
						fos = new FileOutputStream(outputFile, true);
						FromRange = outputFile.length();
						// Example: a 4000-byte temp file with a pack size of 10000 sends
						// "bytes=4000-9999". downloadedSize then starts at 4000, so the percentage
						// continues from 40.
						urlConnection.setRequestProperty("Range", "bytes="
								+ FromRange + "-" + (totalSize - 1));
						DebugLog.Set("downloadfile", "3file exist Range : "
								+ FromRange + "-" + (totalSize - 1));
						downloadedSize = outputFile.length();
					} else {
						fos = new FileOutputStream(outputFile);
					}

					urlConnection.connect();
					InputStream inputStream = urlConnection.getInputStream();
					cL.hide();

					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// The loop ends when a stop is requested or when read returns -1 at the end of
					// the stream.
					while (!isStop && (bufferLength = inputStream.read(buffer)) > 0) {
						fos.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						CurrentFile.setDownloadsize(downloadedSize);
						// Example: 5120 of 10240 bytes gives 50. The percentage is measured
						// against the pack size, not against the bytes in this response.
						CompletePercent = (int) (downloadedSize * 100 / totalSize);
						mBuilder.setProgress(100, CompletePercent, false);
						mBuilder.setContentText(Lib.formatSize(downloadedSize) + "/"
								+ Lib.formatSize(totalSize) + " (" + CompletePercent
								+ "%)");
						mNotifyManager.notify(id, mBuilder.build());
					}
					// Clears a stop request that ended the loop; only the catch blocks leave
					// isStop true after the thread ends.
					isStop = false;
					inputStream.close();
					fos.close();
				} catch (SocketTimeoutException e) {
					isStop = true;
					Lib.setErrorLog("downloadfileTimeOutError", e);
				} catch (Throwable e) {
					isStop = true;
					Lib.setErrorLog("downloadfile", e);
				} finally {
					cL.hide();
					DebugLog.Set("downloadfile", "3.5DownloadCompleted:"
							+ DownloadCompleted);
					// CompletePercent is updated only inside the loop. A run that reads no bytes,
					// including a resumed one, therefore lands in the error branch.
					if (CompletePercent >= 100) {
						mBuilder.setContentText(activity.getString(R.string.Unziping))
								.setSmallIcon(
										android.R.drawable.stat_sys_download_done)
								.setProgress(0, 0, false);
						mNotifyManager.notify(id, mBuilder.build());
						DownloadCompleted = true;
					} else if (CompletePercent > 0) {
						// Every "0" character in the resource text is replaced by the reached
						// percentage.
						mBuilder.setContentText(
								activity.getString(
										R.string.DownloadHasBeenStopedAt).replace(
										"0", String.valueOf(CompletePercent)))
								.setSmallIcon(
										android.R.drawable.stat_sys_download_done)
								.setProgress(0, 0, false);
						mNotifyManager.notify(id, mBuilder.build());
						DebugLog.Set("downloadfile", "4Download stop at size:"
								+ downloadedSize);
					} else {
						mBuilder.setContentText(
								activity.getString(R.string.FileDownloadingError))
								.setSmallIcon(
										android.R.drawable.stat_sys_download_done)
								.setProgress(0, 0, false);
						mNotifyManager.notify(id, mBuilder.build());
						DebugLog.Set("downloadfile", "4FileDownloadingError");
					}
					if (DownloadCompleted) {
						DebugLog.Set("zipmanager",
								"CurrentFileSize:" + CurrentFile.getFileCount()
										+ " filenames:"
										+ CurrentFile.getFilenames());
						String destinationFolderPath = SaveDownloadPath;
						// packs with several files get their own folder
						if (CurrentFile.getFileCount() >= 2) {
							// Example: a pack with file id 57 holding 3 files is extracted into
							// its own subfolder named 57.
							destinationFolderPath += "/" + CurrentFile.getFileid();
						}
						ZipManager.unzipFile(outputFile.getAbsolutePath(),
								destinationFolderPath);
						ResStr = activity.getString(R.string.ExtractPath)
								+ destinationFolderPath;
						// The temp file is deleted only after a full download is unzipped, so
						// partial files remain on disk for a later resume.
						outputFile.delete();
						mBuilder.setContentText(
								activity.getString(R.string.Downloadcompleted))
								.setSmallIcon(
										android.R.drawable.stat_sys_download_done)
								.setProgress(0, 0, false);
						mNotifyManager.notify(id, mBuilder.build());
					}
					// Saves the pack's info in every outcome, including the download size and date
					// set earlier.
					FileInfoService.SaveFileInfo(CurrentFile, true);
					DownloadActivity.currentDownloadfileList.remove(CurrentFile);
					// Signals to isStable() callers that this thread has finished its cleanup.
					isStable = true;
				}
			}
		}).start();
	}

	/*
	 * Implement OnTaskCompleted
	 */
	@Override
	public void onTaskCompleted() {
		// Also reached from Control_Loading's callback; the copy loop sees the flag on its next
		// check.
		isStop = true;
	}

	public boolean isStable() {
		return isStable;
	}

	/**
	 * Empty until a download has been unzipped; after that it holds the extract-path message with
	 * the destination folder.
	 */
	public String getResStr() {
		return ResStr;
	}
}
