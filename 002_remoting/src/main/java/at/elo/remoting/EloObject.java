package at.elo.remoting;

import flexjson.JSON;

import java.util.Date;

/**
 * Dieses Objekt ist ein Platzhalter fuer ein ELO Archivierungsobjekt. Aus der
 * Liste der Attribute uebernimmt es nur einen Teil von Werten, in denen Daten
 * des Archivierungsobjekts gespeichert werden. Knoten im Archiv werden intern
 * mit einer ID indentifiziert.
 * 
 * 
 */
public class EloObject
{
	/**
	 * Plain data holder for archive objects; every field starts empty or false.
	 */
	private boolean allVersions = false;

	private boolean attachDocData = false;

	private int childCount = 0;

	private EloDocVersion currentVersion = null;

	/**
	 * The arrays and maps are stored and returned as given, not copied.
	 */
	private EloDocVersion[] docVersions = null;

	private String id = null;

	private int idNumeric = 0;

	private Date idate = null;

	private String maskId = null;

	private String[] mapDomains = null;

	private EloMap mapFields = null;

	private EloMap metadata = null;

	private String m_short = null;

	private String parentId = null;

	private int type = 0;

	private String uploadUrl = null;

	private Date xdate = null;
	
	private String targetArcPath = null;
	
	// Flag to inicate whether original metadata should be kept when uploading
	private boolean keepMetadata = false;
	
	private boolean includeMemoField = false;
	
	// Indicate whether BLOB fields should be included in the download
	private boolean blobFields = false;
	
	// Timestamp of the object
	private Date timestamp = null;

	/**
	 * Gibt zurueck, ob nun alle Versionen eines Objekts verwendet werden
	 * sollen.
	 * 
	 * @return True wenn alle Versionen verwendet werden sollen
	 */
	public boolean getAllVersions()
	{
		return allVersions;
	}

	public int getChildCount()
	{
		return childCount;
	}

	public EloDocVersion getCurrentVersion()
	{
		return this.currentVersion;
	}

	public void setCurrentVersion(EloDocVersion cv)
	{
		this.currentVersion = cv;
	}

	public EloDocVersion[] getDocVersions()
	{
		return this.docVersions;
	}

	public void setDocVersions(EloDocVersion[] versions)
	{
		this.docVersions = versions;
	}

	public String getId()
	{
		return this.id;
	}

	/**
	 * Gibt die Eigenschaften des Objekts zurueck.
	 * 
	 * @return EloMap mit Schluesseln und zugeordneten Werten
	 */
	@JSON
	public EloMap getMetadata()
	{
		return this.metadata;
	}

	/**
	 * Gibt eine Kurzbeschreibung des Eintrags zurueck.
	 * 
	 * @return String mit Kurzbeschreibung
	 */
	public String getShort()
	{
		return this.m_short;
	}

	/**
	 * Gibt das Einfuegedatum des Eintrags zurueck.
	 * 
	 * @return Einfuegedatum als Date
	 */
	public Date getIDate()
	{
		return this.idate;
	}

	public void setIDate(Date idate)
	{
		this.idate = idate;
	}

	public String getMaskId()
	{
		return this.maskId;
	}

	public String getUploadUrl()
	{
		return this.uploadUrl;
	}

	/**
	 * Gibt das Archivierungsdatum des Eintrags zurueck.
	 * 
	 * @return Archivierungsdatum als Date
	 */
	public Date getXDate()
	{
		return this.xdate;
	}

	/**
	 * Gibt an, ob es sich um ein Dokument oder einen Verzeichniseintrag
	 * handelt.
	 * 
	 * @return Art des Eintrags (Dokument oder Ordner)
	 */
	public int getType()
	{
		return this.type;
	}

	/**
	 * Gibt an, ob alle Versionen bearbeitet werden sollen.
	 * 
	 * @param allVersions
	 *            Steuervariable fuer Aktivierung der Operation
	 */
	public void setAllVersions(boolean allVersions)
	{
		this.allVersions = allVersions;
	}

	public void setChildCount(int childCount)
	{
		this.childCount = childCount;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setMaskId(String maskId)
	{
		this.maskId = maskId;
	}

	public void setShort(String shortName)
	{
		this.m_short = shortName;
	}

	public void setXDate(Date xdate)
	{
		this.xdate = xdate;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setUploadUrl(String uploadUrl)
	{
		this.uploadUrl = uploadUrl;
	}

	public void setMetadata(EloMap hm)
	{
		this.metadata = hm;
	}
	
	/**
	 * @return The target archive path
	 */
	public String getTargetArcPath()
	{
		return targetArcPath;
	}

	/**
	 * @param targetArcPath the target archive path
	 */
	public void setTargetArcPath(String targetArcPath)
	{
		this.targetArcPath = targetArcPath;
	}

	/**
	 * Indicates wether the document data in the stream is especially attached to the request/response 
	 * or should be transmitted as binary data in the body.
	 *
	 * JSON/HTTP transmission does not allow to transmit serialized files in the body the same way as 
	 * other protocol specifications. Therefore, this flag is used to indicate that document data needs 
	 * to be handled in more than one parts
	 * 
	 * @return Flag indicating whether the document data is attached any way
	 */
	public boolean getAttachDocData()
	{
		return attachDocData;
	}

	/**
	 * Indicates wether the document data in the stream is especially attached to request/response
	 * or should be transmitted as binary data in the body.
	 *
	 * JSON/HTTP transmission does not allow to transmit serialized files in the body the same way as 
	 * other protocol specifications. Therefore, this flag is used to indicate that document data needs 
	 * to be handled in more than one parts
	 * 
	 * @param attachDocData Flag indicating whether the document data is attached any way
	 */
	public void setAttachDocData(boolean attachDocData)
	{
		this.attachDocData = attachDocData;
	}

	public int getIdNumeric()
	{
		return idNumeric;
	}

	public void setIdNumeric(int idNumeric)
	{
		this.idNumeric = idNumeric;
	}

	public String getParentId()
	{
		return parentId;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}

	@JSON
	public EloMap getMapFields()
	{
		return mapFields;
	}

	public void setMapFields(EloMap mapFields)
	{
		this.mapFields = mapFields;
	}

	public String[] getMapDomains()
	{
		return mapDomains;
	}

	public void setMapDomains(String[] mapDomains)
	{
		this.mapDomains = mapDomains;
	}

	public boolean isKeepMetadata()
	{
		return keepMetadata;
	}

	public void setKeepMetadata(boolean keepMetadata)
	{
		this.keepMetadata = keepMetadata;
	}
	
	public boolean isIncludeMemoField() {
        return includeMemoField;
    }

    public void setIncludeMemoField(boolean includeMemoField) {
        this.includeMemoField = includeMemoField;
    }

	public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public boolean getBlobFields()
    {
		return blobFields;
	}

	public void setBlobFields(boolean blobFields)
	{
		this.blobFields = blobFields;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	private String memo = null;

}
