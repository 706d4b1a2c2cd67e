/*
 * Plain bean for one document version: each field has a getter and setter, starts at null or zero,
 * and is neither checked nor derived, so every value is exactly what a caller last set.
 */
package at.elo.remoting;

import java.util.Date;

/**
 * One version of a document: its description, the URL to download it through EloFileTransfer and,
 * when attachDocData was requested, its content.
 */
public class EloDocVersion {

	private String id = null;
	private String name = null;
	private String comment = null;
	private Date date = null;
	private String userName = null;
	private String md5 = null;
	private String downloadUrl = null;
	private String extension = null;
	/**
	 * Starts at 0, so an unset size cannot be told apart from empty content.
	 */
	private long size = 0;
	/**
	 * setData stores and getData returns the same array reference without a copy, so a change made
	 * to the array through one side is seen by the other.
	 */
	private byte[] data = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
