package eu.fenvatia.elo.easyapi;

import java.io.File;

/**
 * Everything needed to store one new document in a single call.
 */
public class ELOStoreDocumentParameters {

	/** Mask name, id or GUID; null means the free entry mask. */
	private String keywordingFormName = null;
	private String shortName = null;
	/** File name stored with the document instead of the name of docFile. */
	private String altFileName = null;
	/**
	 * Supplies the content; altFileName, when set, changes only the stored file name.
	 */
	private File docFile = null;
	/** External (document) date as ISO string. */
	private String xDate = null;
	/**
	 * Both index arrays start empty rather than null, so a document without index values needs no
	 * setter call.
	 */
	private String[] keywordingFormIndexes = new String[0];
	private String[] keywordingFormValues = new String[0];
	private String memoText = null;

	/**
	 * Every field starts null or empty; set only what the document needs.
	 */
	public ELOStoreDocumentParameters() {
	}

	public String getKeywordingFormName() {
		return keywordingFormName;
	}

	public void setKeywordingFormName(String keywordingFormName) {
		this.keywordingFormName = keywordingFormName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getAltFileName() {
		return altFileName;
	}

	public void setAltFileName(String altFileName) {
		this.altFileName = altFileName;
	}

	public File getDocFile() {
		return docFile;
	}

	public void setDocFile(File docFile) {
		this.docFile = docFile;
	}

	public String getXDate() {
		return xDate;
	}

	public void setXDate(String xDate) {
		this.xDate = xDate;
	}

	public String[] getKeywordingFormIndexes() {
		return keywordingFormIndexes;
	}

	/**
	 * Stores the array itself, not a copy, so later changes to it are seen here.
	 */
	public void setKeywordingFormIndexes(String[] keywordingFormIndexes) {
		this.keywordingFormIndexes = keywordingFormIndexes;
	}

	public String[] getKeywordingFormValues() {
		return keywordingFormValues;
	}

	public void setKeywordingFormValues(String[] keywordingFormValues) {
		this.keywordingFormValues = keywordingFormValues;
	}

	public String getMemoText() {
		return memoText;
	}

	public void setMemoText(String memoText) {
		this.memoText = memoText;
	}
}
