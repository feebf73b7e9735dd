/*
 * Uploads a zip file to a web service in fixed-size chunks as multipart POST requests, showing a
 * progress dialog with a stop button. The constructor picks the chunk size from the file length
 * and stores it in packInfo. onPreExecute builds the dialog. doInBackground either reserves a new
 * server id (pack id 0) or asks the server how many parts it already holds. It then sends chunks
 * from that offset, saving the offset through FileInfoService.SaveFileInfo before each chunk so a
 * later run can resume. onPostExecute dismisses the dialog and notifies the listener, and callers
 * read isUploadComplete, isError, getErrorStr and getFileId afterwards.
 */
package ir.solvezo.share4.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import ir.solvezo.share4.R;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.OnTaskCompleted;
import ir.solvezo.share4.infrastructure.PersianReshape;
import ir.solvezo.share4.infrastructure.shSerializer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FileUploadService extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener  {
	private String FileJsonInfo = "";
    /**
     * Always a multiple of 1024, from CalChunckSize; this lets the 1024-byte read loop in
     * SendRangeOfFile stop exactly at a chunk boundary.
     */
    private int ChuckByteCount = 0;
    /**
     * Stays 0 until ReserveFileId or CheckPartNumberANDFileId accepts an id; doInBackground treats
     * 0 as failure.
     */
    private long FileId = 0; 
    private PackInfo packInfo = null;
    private int PartNumbers = 0;
    /**
     * volatile because the stop button sets it on the UI thread while the background loops poll
     * it.
     */
    private volatile boolean isStop = false;
    private boolean isError = false;
    private String errorStr = "";
    private boolean isUploadComplete = false;
    /**
     * File length plus 5%. The last 5% of the bar is filled only when the server reports it holds
     * the whole file.
     */
    private int MaxProgress = 0;
    private OnTaskCompleted listener;
	private ProgressDialog progressDialog;
	private File file;
	private Context context;

	public FileUploadService(Context context,OnTaskCompleted listener,File zipFile,String jsonInfo,PackInfo info)
	{
		FileJsonInfo = jsonInfo;
		file = zipFile;
		this.context = context;
		this.listener = listener;
		packInfo = info;
		isStop = false;
		isError = false;
		ChuckByteCount = CalChunckSize(zipFile.length());
		// Stores the chunk size in packInfo so the saved record and the server check both use the
		// same size as the upload loop.
		packInfo.setChuncksize(ChuckByteCount);
	}

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context); 
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getString(R.string.Uploading));
        progressDialog.setCancelable(false);
        // For example, a 1,000,000-byte file gives 1,000,000 + 50,000 = 1,050,000.
        MaxProgress = (int) (file.length() + file.length() * 5 / 100);
        progressDialog.setMax(MaxProgress);
        progressDialog.setProgressNumberFormat("");
        // AsyncTask calls onCancelled instead of onPostExecute after cancel, so this handler
        // dismisses the dialog and notifies the listener itself. isStop ends the send loops even
        // if the interrupt is not noticed.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Stop), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
		        isStop = true;
		        FileUploadService.this.cancel(true); 
                dialog.dismiss();
                listener.onTaskCompleted();
             }
        });
        progressDialog.show();
        Button btCancel = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Looks up the platform dialog title view by resource name so its font can be reshaped
        // along with the button.
        TextView btTitle = (TextView)progressDialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
        PersianReshape.ReshapeButton(btCancel, "customfont.ttf", context);
        PersianReshape.ReshapeTextview(btTitle, "customfont.ttf", context);
    }    
    

    @Override
    protected Void doInBackground(Void... v) { 
        // Rounds up: 2,500,000 bytes with 1,048,576-byte chunks gives (2,500,000 + 1,048,575) /
        // 1,048,576 = 3 parts.
        PartNumbers = (int) ((file.length() + ChuckByteCount - 1) / ChuckByteCount);
        DebugLog.Set("doInBackground", "packInfo fileid:" + packInfo.getFileid() + " isStop:" + isStop);
    	int Pnumber = 0;
    	boolean isSucc = true;
        int fromByte = 0;
        // A pack id of 0 means this pack was never registered with the server; otherwise the
        // server's part count decides where to resume.
        if( packInfo.getFileid() == 0) 
        {
            ReserveFileId();
        }
        else
        {
            CheckPartNumberANDFileId();
        }
        
        if (FileId != 0)
        {
            if (packInfo.getDownloadsize() > 0)
            {
                fromByte = (int) packInfo.getDownloadsize();
                // Resume point: a saved size of 2,097,152 with 1 MB chunks restarts at byte
                // 2,097,152 as part 2.
                Pnumber = (int) (packInfo.getDownloadsize() / ChuckByteCount);
            }
            while (!isStop && isSucc && fromByte < file.length())
            {
            	// Saved before sending, so an interrupted run resumes at the start of this chunk
            	// rather than after it.
            	packInfo.setDownloadsize(fromByte);
            	FileInfoService.SaveFileInfo(packInfo,false);
            	DebugLog.Set("doInBackground", "packedsave in byte:" + fromByte + " Pnumber:" + Pnumber);
                isSucc = SendRangeOfFile(fromByte, Pnumber);
                if (isSucc)
                {
                    // Advances by a full chunk even for a short last chunk; fromByte then passes
                    // the file length and the loop ends.
                    fromByte += ChuckByteCount;
                    Pnumber += 1;
                }
            }
            // In the 3-part example, a successful part 2 makes Pnumber 3, which equals
            // PartNumbers, so the record is saved with the full length and the upload is marked
            // complete.
            if (isSucc && Pnumber == PartNumbers)
            {
            	packInfo.setDownloadsize(file.length());
            	FileInfoService.SaveFileInfo(packInfo,false);
                isUploadComplete = true;
            }
            DebugLog.Set("doInBackground", "returned");
        }
        else
            isError = true;
    	return null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	// progress[0] is a byte offset in the whole file, shown as sent size over total size.
    	progressDialog.setProgressNumberFormat(Lib.formatSize(progress[0]) + " / " + Lib.formatSize(file.length()));
        progressDialog.setProgress(progress[0]);
    }
    
    @Override
    protected void onPostExecute(Void v) {
    	DebugLog.Set("onPostExecute", "called");
      	progressDialog.dismiss();
    	listener.onTaskCompleted();
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		DebugLog.Set("onCancel", "called");
		cancel(true); 
        dialog.dismiss();
        listener.onTaskCompleted();
	}
    
    private boolean SendRangeOfFile(int fromByteOffset,int PartNumber)
    {
		boolean isSucc = false; 
		// This setting is static and applies to every HttpURLConnection in the process, not only
		// this one.
		HttpURLConnection.setFollowRedirects(false); 
		HttpURLConnection connection = null;
		RandomAccessFile bufInput = null;
		String fileName = file.getName();
		// The last chunk may be shorter: a 2,500,000-byte file at offset 2,097,152 sends 402,848
		// bytes.
		long partfileLength = ChuckByteCount;
        if (file.length() - fromByteOffset < ChuckByteCount)
            partfileLength = file.length() - fromByteOffset;
              
		try
		{
			// tob is always offset plus a full chunk, even when the last part is shorter.
			connection = (HttpURLConnection)new URL("http://files.example/services/upload.php?fileid=" + FileId + "&fromb=" + fromByteOffset + "&tob=" + (ChuckByteCount + fromByteOffset) + "&partnumber=" + PartNumber + "&allnumber=" + PartNumbers).openConnection();
			connection.setRequestMethod("POST");
			String boundary = "---------------------------boundary";
			String tail = "\r\n--" + boundary + "--\r\n";
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setDoOutput(true);
		
			String metadataPart =
			    "--" + boundary + "\r\n"
			  + "Content-Disposition: form-data; name=\"metadata\"\r\n"
			  + "\r\n"
			  + "\r\n";
		
			String fileHeader1 =
			    "--" + boundary + "\r\n"
			  + "Content-Disposition: form-data; name=\"uploadfile\"; filename=\""
			  + fileName + "\"\r\n"
			  + "Content-Type: application/octet-stream\r\n"
			  + "Content-Transfer-Encoding: binary\r\n";
		
			// The declared length must equal the bytes actually written, because fixed-length
			// streaming mode expects exactly that count. writeBytes sends one byte per char, so
			// the String lengths match the bytes sent.
			long fileLength = partfileLength + tail.length();
			String fileHeader2 = "Content-length: " + fileLength + "\r\n";
			String fileHeader = fileHeader1 + fileHeader2 + "\r\n";
			String stringData = metadataPart + fileHeader;
			long requestLength = stringData.length() + fileLength;    
			connection.setRequestProperty("Content-length", "" + requestLength);
            // Connection: close is sent only above API level 13.
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                connection.setRequestProperty("Connection", "close");
			connection.setFixedLengthStreamingMode((int)requestLength);
			connection.connect();
		
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		
			// Write the form field and the file's payload out over the connection.
			out.writeBytes(stringData);
			out.flush();
			
            int progress = 0;
            int bytesRead = 0;
            byte buf[] = new byte[1024]; 
            bufInput = new RandomAccessFile(file,"r");
            if(fromByteOffset>0)
            	bufInput.seek(fromByteOffset);
            // Because each chunk size is a multiple of the 1024-byte buffer, progress reaches
            // ChuckByteCount exactly without overshooting into the next chunk.
            while (!isStop && progress < ChuckByteCount && (bytesRead = bufInput.read(buf)) != -1) {
            	out.write(buf, 0, bytesRead);
            	out.flush();
            	progress+=bytesRead;
            	publishProgress(fromByteOffset+progress);
            }

			out.writeBytes(tail);
			out.flush();
			out.close();
				
			// Now read the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}				
			String ResFileSize = builder.toString();
			DebugLog.Set("uploadfile", "ResFileSize="+ResFileSize+" progress="+String.valueOf(progress));		           	
            // The server replies with the byte count it received; the part counts as sent only if
            // that count equals the bytes written. An empty reply passes isDigitsOnly, but
            // Long.valueOf then throws, and the catch leaves isSucc false.
            if (TextUtils.isDigitsOnly(ResFileSize))
            {
            	if (ResFileSize.equals(String.valueOf(progress)))
                    isSucc = true;
            	
                // A reported size at or above the file length means the server holds the whole
                // file, so the bar jumps to MaxProgress.
                if (file.length() <= Long.valueOf(ResFileSize))
                	publishProgress(MaxProgress);
            }
            else
            {
            	// Any non-numeric reply is a Base64-encoded error message.
            	errorStr = shSerializer.Base64_Decode(ResFileSize);
            	isError = true;
            }
		}
		catch (Throwable eException) {
	        Lib.setErrorLog("SendRangeOfFile fromByteOffset:" + fromByteOffset + " PartNumber:" + PartNumber,eException);
	        isSucc = false;
		}
		finally {
			// Runs on success and failure alike, so the connection and the file handle are
			// released after every part.
			if (connection != null) connection.disconnect();
			try {
				if (bufInput != null) bufInput.close();
			} catch (IOException e) {
				Lib.setErrorLog("SendRangeOfFile", e);
			}
		}
        return isSucc;
    }
    
    /**
     * Posts the JSON description as the form field "info". A numeric reply becomes FileId and is
     * copied into packInfo so later saves use that id. Any other reply is stored raw in errorStr.
     * A non-200 status or an exception leaves FileId 0.
     */
    public void ReserveFileId()
    {
        try
        {
            StringBuilder builder = new StringBuilder();
            HttpResponse response;
            HttpEntity entity;
            HttpClient client;
            client = new DefaultHttpClient();
            InputStream content;
            HttpPost httpPost = new HttpPost("http://files.example/services/reserveupload.php");
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("info", FileJsonInfo));             
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            response = client.execute(httpPost); 

            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == 200){
            	entity = response.getEntity();
    			content =  entity.getContent();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    			String line;
    			while ((line = reader.readLine()) != null) {
    				builder.append(line);
    			}
                String ResStr = builder.toString();
                DebugLog.Set("ReserveFileId", "res:" + ResStr);
                // != compares references here, not string contents.
                if (ResStr != "" && TextUtils.isDigitsOnly(ResStr))
                {
                    FileId = Long.valueOf(ResStr);
                    packInfo.setFileid(FileId);
                }
                else
                {
                	errorStr = ResStr;
                	isError = true;
                }
            }
         }
        catch (Throwable e)
        {
        	Lib.setErrorLog("ReserveFileId",e);
        }
    }
    
    
    /**
     * Asks the server which part it last stored for this pack and chunk size, and resets
     * packInfo's downloaded size to match.
     */
    public void CheckPartNumberANDFileId()
    {
    	String ResStr = "";
        try
        {
            StringBuilder builder = new StringBuilder();
            HttpResponse response;
            HttpEntity entity;
            HttpClient client;
            client = new DefaultHttpClient();
            InputStream content;
            HttpGet httpGet = new HttpGet("http://files.example/services/checkupload.php?fileid=" + packInfo.getFileid() + "&chsize=" + packInfo.getChuncksize());

            response = client.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
            	entity = response.getEntity();
    			content =  entity.getContent();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    			String line;
    			while ((line = reader.readLine()) != null) {
    				builder.append(line);
    			}
    			int LastPartNumber = 0 ;
                int LastPartSize = 0;
                int ChunckSize  = packInfo.getChuncksize();
                long DownSize = packInfo.getDownloadsize();

                ResStr = builder.toString();
                // Response has the form "lastPartNumber,lastPartSize"
                if(ResStr != "")
                {
                	String[] ResArr = ResStr.split(",",2);
                    LastPartNumber = Integer.valueOf(ResArr[0]);
                    LastPartSize = Integer.valueOf(ResArr[1]);
                }
                if (LastPartNumber > -1)
                {
                    // For example, last part 1 with 1,048,576-byte chunks gives 2,097,152, so the
                    // upload resumes at part 2.
                    int ServerDownloadSize = (LastPartNumber + 1) * ChunckSize;
                    DebugLog.Set("CheckPartNumberANDFileId", "ChunckSize:" + ChunckSize + " DownSize:" + DownSize + " LastPartNumber:" + LastPartNumber + " LastPartSize:" + LastPartSize);
                    packInfo.setDownloadsize(ServerDownloadSize);
                    // The record is rewritten only when the server's count differs from the saved
                    // one.
                    if (ServerDownloadSize != DownSize)
                    	FileInfoService.SaveFileInfo(packInfo,false);
                }
                else
                {
                	// A part number below 0 means no part is usable, so the upload restarts from
                	// byte 0.
                	packInfo.setDownloadsize(0);
                	FileInfoService.SaveFileInfo(packInfo,false);        
                }

                // Only -2 leaves FileId at 0, which doInBackground turns into isError.
                if (LastPartNumber != -2)
                    FileId = packInfo.getFileid();           	
    		}

        }
        catch (Throwable e)
        {
        	Lib.setErrorLog("CheckPartNumberANDFileId Res:"+ResStr,e);
        }
    }
    
    
    /**
     * Up to 1 MB uses 512 KB chunks, up to 10 MB uses 1 MB, up to 30 MB uses 3 MB, up to 50 MB
     * uses 5 MB, and up to 150 MB uses 7 MB. A length of 0 or above 150 MB falls back to 1 MB. For
     * example, 40 MB uses 5 MB chunks, giving 8 parts.
     */
    private int CalChunckSize(long fileSize)
    {
        int chsize = 1048576;// 1MB
        if (0 < fileSize && fileSize <= (1024 * 1024))
            chsize = (1024 * 512);
        else if ((1024 * 1024) < fileSize && fileSize <= (1024 * 1024 * 10))
            chsize = (1024 * 1024);
        else if ((1024 * 1024 * 10) < fileSize && fileSize <= (1024 * 1024 * 30))
            chsize = (1024 * 1024 * 3);
        else if ((1024 * 1024 * 30) < fileSize && fileSize <= (1024 * 1024 * 50))
            chsize = (1024 * 1024 * 5);
        else if ((1024 * 1024 * 50) < fileSize && fileSize <= (1024 * 1024 * 150))
            chsize = (1024 * 1024 * 7);
        return chsize;
    }

	/**
	 * Returns "0" until an id has been reserved or confirmed.
	 */
	public String getFileId() {
		return String.valueOf(FileId);
	}

	public boolean isUploadComplete() {
		return isUploadComplete;
	}

	public boolean isError() {
		return isError;
	}

	public String getErrorStr() {
		return errorStr;
	}
}
