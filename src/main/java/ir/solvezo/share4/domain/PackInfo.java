/*
 * Groups FileInfo entries into one download pack by extending ArrayList. Pack-wide values (id,
 * pack size, download date) are kept in the pack's own fields and are also copied into every entry
 * present when a setter is called. Entries added later keep their own values. When the pack's own
 * field is unset, the id, pack size and date getters fall back to the first entry, so a pack built
 * only from entries still reports them. The progress percentage, file count and folder name are
 * all derived from these values.
 */
package ir.solvezo.share4.domain;

import ir.solvezo.share4.infrastructure.shSerializer;
import ir.solvezo.share4.service.FileDownloadService;

import java.util.ArrayList;

public class PackInfo extends ArrayList<FileInfo> {

	private String zipFilePath = "";

	private boolean isDownloadPack= true;
	
	private String fileNames = "";
	private long fileid = 0, downloadsize = 0, packsize = 0;
	private int chuncksize=0;
	private String downloaddate = "";
	private FileDownloadService downloadservice = null;

	public String getFilenames() {
		String resStr;
		// The joined names are cached in fileNames on the first call. Entries added afterwards are
		// not reflected, and setFilename replaces the cache directly.
		if (fileNames == "") {

			resStr = "";
			for (FileInfo item : this) {
				// join
				resStr += (resStr != "" ? "," : "") + item.getFilename();
			}
			fileNames = resStr;
		} else {
			resStr = fileNames;
		}
		return resStr;

	}


	public FileDownloadService getDownloadservice() {
		return downloadservice;
	}

	public void setDownloadservice(FileDownloadService downloadservice) {
		this.downloadservice = downloadservice;
	}


	public int getPercentcomplete() {
		// For example, 250 of 1000 bytes downloaded gives 25. A pack size of 0 returns 0 instead
		// of dividing by zero.
		return getPacksize() == 0 ? 0 : (int)(downloadsize * 100 / this.getPacksize());
	}


	public void setDownloadsize(long downloadsize) {
		this.downloadsize = downloadsize;
	}


	public long getDownloadsize() {
		return downloadsize;
	}


	public long getPacksize() {
		long l = 0;
		if(packsize>0)
		{
			l = packsize;
		}
		else if(this.size() > 0)
		{
			l = this.get(0).getPacksize();
		}
		return(l);
	}


	public long getFileid() {
		long l = 0;
		if(fileid>0)
		{
			l = fileid;
		}
		else if(this.size() > 0)
		{
			l = this.get(0).getFileid();
		}
		return(l);
	}


	public void setDownloaddate(String downloaddate) {
		this.downloaddate = downloaddate;
		for (FileInfo item : this) 
		{
			item.setDownloaddate(downloaddate);
		}
	}

	public String getDownloaddate() {
		return (downloaddate != ""? 
				downloaddate:(	
						this.size() > 0 ? 
								this.get(0).getDownloaddate() : ""
						));
	}


	public void setFileid(long fileID) {
		fileid = fileID;
		for (FileInfo item : this) 
		{
			item.setFileid(fileID);
		}
	}

	public void setFilename(String string) {
		this.fileNames = string;
	}

	public int getFileCount()
	{
		// When the pack has no entries, the count comes from deserializing the stored name string,
		// so a pack restored from saved names alone still reports how many files it has.
		return ((this.size() != 0)?this.size():shSerializer.DeSerialize(fileNames).size());
	}

	public void setPacksize(long packsize) {
		this.packsize = packsize;
		for (FileInfo item : this) 
		{
			item.setPacksize(packsize);
		}
	}


	public String getFoldername() {
		// A single-file pack uses that file's name as its folder. Otherwise the pack id is used,
		// so id 42 becomes folder "42".
		return getFileCount()==1?getFilenames():String.valueOf(getFileid());
	}


	public boolean isDownloadPack() {
		return isDownloadPack;
	}


	public void setisDownloadPack(boolean isDownloadPack) {
		this.isDownloadPack = isDownloadPack;
	}


	public String getZipFilePath() {
		return zipFilePath;
	}


	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}


	public int getChuncksize() {
		return chuncksize;
	}


	public void setChuncksize(int chuncksize) {
		this.chuncksize = chuncksize;
	}

}
