/*
 * Holds one file's id, name, type, size, pack size and download date as mutable fields that
 * default to 0 or "", and orders these objects by file id so that lists of them sort in ascending
 * id order.
 */
package ir.solvezo.share4.domain;

public class FileInfo implements Comparable<FileInfo> {

	private long fileid = 0,
			filesize = 0,
			packsize = 0;
	private String filename = "",
			filetype = "",
			downloaddate = "";

	public long getFileid() {
		return fileid;
	}

	public String getFilename() {
		return filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFileid(long fileid) {
		this.fileid = fileid;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public String getDownloaddate() {
		return downloaddate;
	}

	public void setDownloaddate(String downloaddate) {
		this.downloaddate = downloaddate;
	}
	public long getPacksize() {
		return packsize;
	}

	public void setPacksize(long packsize) {
		this.packsize = packsize;
	}
	
	/**
	 * Only the file id is compared. For example, ids 3 and 7 give a negative result, and two
	 * entries with the same id compare as 0 even when their names differ.
	 */
	@Override
	public int compareTo(FileInfo c) {
		return Long.compare(this.getFileid(), c.getFileid());
	}

}
