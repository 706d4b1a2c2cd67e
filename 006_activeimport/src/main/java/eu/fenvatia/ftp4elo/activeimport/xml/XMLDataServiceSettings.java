package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The data service an import rule asks before mapping (SAP IDX connector, UDS/JSON or a JDBC data
 * source of server.xml). Off by default. The rule file sets no HTTP method or data path, so GET
 * and no data path are used.
 */
public class XMLDataServiceSettings {
	private boolean useDataService = false;
	/**
	 * UDS unless set; the service stays off until useDataService is true.
	 */
	private DataServiceType serviceType = DataServiceType.UDS;
	/**
	 * Both lists are final and start empty, so callers add to them and never get null.
	 */
	private final List<XMLDataServiceParameter> parameters = new ArrayList<XMLDataServiceParameter>();
	private final XMLDictionarySpecifierCollection dictionarySpecifiers = new XMLDictionarySpecifierCollection();
	private String dataSourceId;

	public boolean isUseDataService() {
		return useDataService;
	}

	public void setUseDataService(boolean useDataService) {
		this.useDataService = useDataService;
	}

	public DataServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(DataServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public List<XMLDataServiceParameter> getParameters() {
		return parameters;
	}

	/**
	 * Always GET; XMLDataServiceRequest also falls back to GET for a null method.
	 */
	public String getHttpMethod() {
		return "GET";
	}

	/**
	 * Always null.
	 */
	public String getDataPath() {
		return null;
	}

	public XMLDictionarySpecifierCollection getDictionarySpecifiers() {
		return dictionarySpecifiers;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
}
