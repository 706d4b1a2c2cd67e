package at.elo.remoting;

import java.util.Map;

/**
 * One key/value entry of an {@link EloMap}; a multi-valued key carries its values in valueArray.
 * Map fields also name the map domain they were read from.
 */
public class EloMapElement {

	private String key = null;
	private String value = null;
	/**
	 * Only set for a multi-valued key. value and valueArray are separate fields, and setting one
	 * leaves the other as it is.
	 */
	private String[] valueArray = null;
	private String mapDomain = null;

	/**
	 * Needed by SOAPMessage.readValue, which creates beans through their no-argument constructor.
	 */
	public EloMapElement() {
	}

	public EloMapElement(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Only key and value are copied; valueArray and mapDomain stay null.
	 */
	public EloMapElement(Map.Entry<String, String> entry) {
		this(entry.getKey(), entry.getValue());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String[] getValueArray() {
		return valueArray;
	}

	public void setValueArray(String[] valueArray) {
		this.valueArray = valueArray;
	}

	public String getMapDomain() {
		return mapDomain;
	}

	public void setMapDomain(String mapDomain) {
		this.mapDomain = mapDomain;
	}
}
