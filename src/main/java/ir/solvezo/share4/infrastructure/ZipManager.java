/*
 * Runs one zip job in the background: the constructor that takes a destination folder makes it
 * unzip an archive into that folder, and the list constructor makes it compress the listed files
 * into one archive. onPreExecute shows a spinner dialog the user cannot cancel, doInBackground
 * picks the job from DestinationFolderPath, and onPostExecute closes the dialog and notifies the
 * listener. Errors are sent to Lib.setErrorLog rather than thrown, so the listener is called even
 * after a failed job.
 */
package ir.solvezo.share4.infrastructure;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import ir.solvezo.share4.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager extends AsyncTask<Void, Integer, Void>  implements DialogInterface.OnCancelListener {	
	
	public static String LOG_TAG = "ZipManager";
	
	private ProgressDialog progressDialog;
	private Context context;
	private OnTaskCompleted listener;
	/**
	 * The list constructor leaves this at its initial empty string, which onPreExecute and
	 * doInBackground read as zip mode.
	 */
	private String DestinationFolderPath = "";
	private String ZipFilePath;
	private List<String> InputFiles;
	
	
	public ZipManager(Context context, OnTaskCompleted listener, String zipFilePath, String desFolderPath){
		this.context = context;
        this.listener = listener;
		this.DestinationFolderPath = desFolderPath;
		this.ZipFilePath = zipFilePath;
	}
	
	
	public ZipManager(Context context, OnTaskCompleted listener,List<String> inputFiles, String zipFilePath){
		this.context = context;
        this.listener = listener;
		this.InputFiles = inputFiles;
		this.ZipFilePath = zipFilePath;		
	}


	protected void onPreExecute() {
        try {
		    progressDialog = new ProgressDialog(context);
		    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    // Picks the zip or unzip message by the same mode test as doInBackground.
		    progressDialog.setMessage(this.DestinationFolderPath == "" ? this.context.getString(R.string.Ziping) : this.context.getString(R.string.Unziping));
		    progressDialog.setCancelable(false);
		    progressDialog.show();
        } catch(Throwable e) {
            Lib.setErrorLog(LOG_TAG, e);
        }

	}


	protected Void doInBackground(Void... v) {
		if(this.DestinationFolderPath == "") // Ziping proccess
	    {
			zipFile(this.InputFiles,this.ZipFilePath);
	    	
	    }
	    else{ // Unziping proccess
	    	unzipFile(this.ZipFilePath, this.DestinationFolderPath);
	    }
			
	    return null;
	}


	protected void onProgressUpdate(Integer... progress) {
	}


	protected void onPostExecute(Void v) {
		progressDialog.dismiss();
		listener.onTaskCompleted();
	}


	/**
	 * cancel(true) may interrupt the running background work before the dialog is closed.
	 */
	public void onCancel(DialogInterface dialog) {
		cancel(true);
		dialog.dismiss();
	}
	
	
	/**
	 * Static, so it can be called without running the task; it blocks until the whole archive is
	 * extracted.
	 */
	public static void unzipFile(String fileStr, String destinationFolderStr) {
	    long START_TIME = System.currentTimeMillis();

	    try {
            File file = new File(fileStr);
            File destinationFolder = new File(destinationFolderStr);

            // mkdir makes only the last level; each entry's own parent folders are made further
            // down.
            if(!destinationFolder.exists())
               destinationFolder.mkdir();

            ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
            ZipEntry ze = null;
            String workingDir = destinationFolder.getAbsolutePath() + "/";
            // The trailing separator keeps a sibling such as "/sd/out2" from matching the prefix
            // "/sd/out/"; an entry "../x" under "/sd/out" resolves to "/sd/x" and is skipped.
            String canonicalDir = destinationFolder.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[4096];

            while ((ze = zin.getNextEntry()) != null) {		    	    
                File target = new File(workingDir, ze.getName());
                if(!target.getCanonicalPath().startsWith(canonicalDir)) {
                    DebugLog.Set(LOG_TAG, "[SKIP] "+ze.getName());
                    continue;
                }
                if(ze.isDirectory()) {
                    if(!target.exists()) target.mkdirs();
                    DebugLog.Set(LOG_TAG, "[DIR] "+ze.getName());
                }
                else {
                    target.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(target);
                    int LengthRead = 0;
                    // read returns -1 at the end of the current entry, not the archive, so each
                    // file gets only its own bytes.
                    while ((LengthRead = zin.read(buffer)) != -1) {
                        fos.write(buffer, 0, LengthRead);
                    }
                    fos.close();
                    DebugLog.Set(LOG_TAG, "[FILE] "+ze.getName());
                }
            }

            zin.close();

            long ELAPSED_TIME = System.currentTimeMillis() - START_TIME;

            // Integer division truncates, so 1999 ms is logged as 1 second.
            DebugLog.Set(LOG_TAG, "COMPLETED in "+(ELAPSED_TIME/1000)+" seconds.");

	    } catch (Exception e) {
            // The first failure stops extraction; files already written stay on disk.
            Lib.setErrorLog(LOG_TAG, e);
	      
	    }
	}
	
	/**
	 * Compress a list of files to a zip file
	 * 
	 * @param inputFiles The list of files should be compressed
	 * @param zipFilePath zipfile path
	 */
	private void zipFile(List<String> inputFiles, String zipFilePath) {

		try {

			byte[] buffer = new byte[1024];
			FileOutputStream fos = new FileOutputStream(zipFilePath);
			ZipOutputStream zos = new ZipOutputStream(fos);

			for(int i=0;i<inputFiles.size();i++){
				File inFile = new File(inputFiles.get(i));
	
				FileInputStream fis = new FileInputStream(inFile);
	 
				// Entries are named by file name only, so two inputs with the same name in
				// different folders give a duplicate entry, which makes putNextEntry throw and
				// ends the zip.
				ZipEntry ze = new ZipEntry(inFile.getName());
				zos.putNextEntry(ze);
	 			int length = 0;
				while ((length = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}
	 
				zos.closeEntry();
				fis.close();
			}
	    	
			zos.close();
	 
		} catch (IOException ex) {
            // A missing or unreadable input aborts the loop, so the files after it are not added.
            Lib.setErrorLog(LOG_TAG, ex);
		}
	}
}
