/*
 * Stores pack metadata as a small text file per pack id on external storage, in either a download
 * folder or an upload folder, and reads those records back one at a time or as a whole folder.
 * SaveFileInfo and GetFileInfo must agree on the record format: one value per line, in a fixed
 * order. DownloadFileInfo asks a web service about a file id, Base64-decodes the reply, parses it
 * as JSON and gathers the entries into a PackInfo. It shares the static client with
 * ShotdownHTTPClient and leaves its last decoded reply in ErrorStr. DeleteList removes packs from
 * a list by id.
 */
package ir.solvezo.share4.service;

import android.os.Environment;

import ir.solvezo.share4.domain.FileInfo;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.DebugLog;
import ir.solvezo.share4.infrastructure.JsonHandler;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.shSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileInfoService {
	/**
	 * Each folder path is appended to the external storage root, and each file inside it is named
	 * by its pack id in decimal.
	 */
	public static String FolderAddressForDownload = "/Share4/Data/Download/";
	public static String FolderAddressForUpload = "/Share4/Data/Upload/";

	/**
	 * Replaced on every DownloadFileInfo call; ShotdownHTTPClient closes whichever client was
	 * created last, so it needs at least one earlier download call.
	 */
	private static HttpClient client;
	/**
	 * Cleared at the start of DownloadFileInfo and cleared again after each parsed entry, so it
	 * keeps the decoded reply only when that reply yields no entries or parsing fails after
	 * decoding.
	 */
	private static String ErrorStr = "";
	
	/**
	 * For example, pack id 42 with isDownload true is written to <external
	 * root>/Share4/Data/Download/42.
	 */
	public static void SaveFileInfo(PackInfo fileinfo,boolean isDownload)
    {
		DebugLog.Set("FileInfoService", "SaveFileInfo " + fileinfo.getFileid());
        String Sdcardfolder = Environment.getExternalStorageDirectory() + (isDownload ? FolderAddressForDownload : FolderAddressForUpload);
		Lib.MakeDirectoryIfNotExist(Sdcardfolder);
        File fileObj = new File(Sdcardfolder, String.valueOf(fileinfo.getFileid()));
        String filename = fileObj.getAbsolutePath();
        try {
			if(!fileObj.exists())
			    new FileOutputStream(filename,true).close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        // The order here (names, pack size, downloaded size, date, zip path, chunk size) is the
        // order GetFileInfo reads the lines back by position.
        String FileContent = ""; 
        FileContent += fileinfo.getFilenames() + "\n";
        FileContent += fileinfo.getPacksize() + "\n"; 
        FileContent += fileinfo.getDownloadsize() + "\n";
        FileContent += fileinfo.getDownloaddate() + "\n";
        FileContent += fileinfo.getZipFilePath() + "\n";
        FileContent += fileinfo.getChuncksize() + "\n"; 

        try {
            // FileWriter is opened without append, so each save replaces the whole record instead
            // of adding lines to it.
            BufferedWriter bos = new BufferedWriter(new FileWriter(filename));            
            bos.write(FileContent);
            bos.flush();
            bos.close();
        }
        catch (Throwable e){
        	Writer result = new StringWriter();
        	PrintWriter printWriter = new PrintWriter(result);
        	e.printStackTrace(printWriter);
        	DebugLog.Set("FileInfoService", result.toString());
        }
    }
	
	/**
	 * Returns an empty PackInfo, with no id set, when no record exists for the id.
	 */
	public static PackInfo GetFileInfo(long fileID,boolean isDownload)
    {
        PackInfo fileinfo = new PackInfo();
        try
        {
            String Sdcardfolder = Environment.getExternalStorageDirectory() + (isDownload ? FolderAddressForDownload : FolderAddressForUpload);
			Lib.MakeDirectoryIfNotExist(Sdcardfolder);
            File fileObj = new File(Sdcardfolder, String.valueOf(fileID));
            String filename = fileObj.getAbsolutePath();

            if (fileObj.exists())
            {
                List<String> list = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new FileReader(filename));   
                String fileData = "";
                while ((fileData = reader.readLine()) != null)
                {
                    list.add(fileData);
                }
                reader.close();

                fileinfo.setFileid(fileID);
                // Each field is guarded by the line count, so a shorter record leaves the later
                // fields at their defaults. A number that fails to parse is caught below, and the
                // PackInfo is returned with only the fields set before that line.
                if (list.size() > 0)
                    fileinfo.setFilename(list.get(0));
                if (list.size() > 1)
                	fileinfo.setPacksize(Long.valueOf(list.get(1)));
                if (list.size() > 2)
                	fileinfo.setDownloadsize(Long.valueOf(list.get(2)));
                if (list.size() > 3)
                	fileinfo.setDownloaddate(list.get(3));
                if (list.size() > 4)
                	fileinfo.setZipFilePath(list.get(4));
                if (list.size() > 5)
                	fileinfo.setChuncksize(Integer.valueOf(list.get(5)));
            }
            
        }
        catch (Throwable e)
        {
        	Lib.setErrorLog("FileInfoService",e);
        }
        return fileinfo;
    }
    
    
    /**
     * Record names are the ids written by SaveFileInfo; Long.valueOf parses each name, so a name
     * that is not a number throws out of this method.
     */
    public static List<PackInfo> GetAllDownloadFileInfo()
    {
    	List<PackInfo> resList = new ArrayList<PackInfo>();
    	String path =  Environment.getExternalStorageDirectory() + FolderAddressForDownload;
		Lib.MakeDirectoryIfNotExist(path);

        File f = new File(path); 
        File[] file = f.listFiles();
        for (int i=0; i < file.length; i++)
        {
        	PackInfo newfile = FileInfoService.GetFileInfo(Long.valueOf(file[i].getName()),true);
        	// Marks each pack as a download so callers can tell the two folders apart after
        	// merging the lists.
        	newfile.setisDownloadPack(true);
        	resList.add(newfile);
        }
        return resList;
    }    
    
    /**
     * Same as GetAllDownloadFileInfo, but for the upload folder, and each pack is marked as not a
     * download.
     */
    public static List<PackInfo> GetAllUploadFileInfo()
    {
    	List<PackInfo> resList = new ArrayList<PackInfo>();
    	String path =  Environment.getExternalStorageDirectory() + FolderAddressForUpload;
		Lib.MakeDirectoryIfNotExist(path);
		
        File f = new File(path); 
        File[] file = f.listFiles();
        for (int i=0; i < file.length; i++)
        {
        	PackInfo newfile = FileInfoService.GetFileInfo(Long.valueOf(file[i].getName()),false);
        	newfile.setisDownloadPack(false);
        	resList.add(newfile);
        }
        return resList;
    }
    
    public static void ShotdownHTTPClient()
    {
    	client.getConnectionManager().shutdown();
    }
    
    /**
     * A non-200 status or any failure returns an empty PackInfo, and the failure is logged rather
     * than thrown.
     */
    public static PackInfo DownloadFileInfo(String FileID)
    {
    	ErrorStr = "";
    	PackInfo fileList = new PackInfo();
		try {
            StringBuilder builder = new StringBuilder();
            HttpResponse response;
            HttpEntity entity;
            client = new DefaultHttpClient();
            InputStream content;
            HttpGet httpGet = new HttpGet("http://files.example/services/fileinfo.php?fileid="+FileID);

			response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				entity = response.getEntity();
				content =  entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops line breaks, so a Base64 body split over several lines is joined
				// back into one string before decoding.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				
				String ResStr = shSerializer.Base64_Decode(builder.toString());
				ErrorStr = ResStr;
				List<Map<String, String>> listResult = new JsonHandler().ParseJSON(ResStr);
				for (Map<String,String> map : listResult) {
					FileInfo myfile = new FileInfo();
					// Every entry gets the same id, parsed from the request argument as an int.
					myfile.setFileid(Integer.parseInt(FileID));
					myfile.setFilename(map.get("filename"));
					myfile.setPacksize(Long.valueOf(map.get("packsize")));
					myfile.setFilesize(Long.valueOf(map.get("filesize")));
					fileList.add(myfile);
					ErrorStr = "";
				}
			}
		} catch (Throwable e) {
			 Lib.setErrorLog("FileInfoService",e);
		}
        return fileList;
    }
    
    /**
     * Changes and returns the same list. For example, ids [5,7,9] with removal ids [9,5] collect
     * indices [2,0]; after sorting in descending order, index 2 is removed and then index 0,
     * leaving [7].
     */
    public static List<PackInfo> DeleteList(List<PackInfo> orginalList,List<PackInfo> removalList)
    {
    	List<Integer> DeletedIndexList = new ArrayList<Integer>();
    	for (PackInfo currentfileInfo: removalList)  
    	{
    		for(int i=0;i<orginalList.size();i++)
        	{
    			PackInfo savedfileInfo = orginalList.get(i);
    			if(currentfileInfo.getFileid() == savedfileInfo.getFileid())
    				DeletedIndexList.add(i);
        	}
    	}
    	
    	// Remove from the highest index down so earlier removals don't shift later indices
    	Collections.sort(DeletedIndexList, Collections.reverseOrder());
    	for (Integer index: DeletedIndexList)
    	{
    		// intValue() makes this call remove(int index) rather than remove(Object), which would
    		// look for an Integer element.
    		orginalList.remove(index.intValue());
    	}

    	return orginalList;
    }

	public static String getErrorStr() {
		return ErrorStr;
	}
}
