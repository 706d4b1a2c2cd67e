package eu.fenvatia.elo.easyapi.transforms;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.fenvatia.elo.easyapi.ELOSourceDeleteMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a mask transformation, read from JSON such as
 * {"srcMask":"A","dstMask":"B","parentId":"123","deleteMode":"Logically","mappings":{"SRC_FIELD":"DST_FIELD"}}.
 */
public class TransformSettings {

	private String srcMask = null;
	private String dstMask = null;
	/** Restricts the transformation to the children of this folder; empty means the whole repository. */
	private String parentId = null;
	/**
	 * Keep applies when the JSON does not name a delete mode.
	 */
	private ELOSourceDeleteMode deleteMode = ELOSourceDeleteMode.Keep;
	/** Source field name to destination field name. */
	private Map<String, String> mappings = new LinkedHashMap<String, String>();

	public TransformSettings() {
	}

	/**
	 * Missing members keep their defaults; an empty or unparsable text throws.
	 */
	public static TransformSettings fromJson(String json) throws JsonParseException {
		// Gson uses the constructor, so members missing from the text keep their defaults; an
		// explicit null, or a deleteMode name the enum lacks, leaves null.
		TransformSettings ret = new Gson().fromJson(json, TransformSettings.class);
		// Gson gives null for empty or blank text.
		if (ret == null)
			throw new JsonParseException("Empty transform settings");
		if (ret.mappings == null)
			ret.mappings = new LinkedHashMap<String, String>();
		if (ret.deleteMode == null)
			ret.deleteMode = ELOSourceDeleteMode.Keep;
		return ret;
	}

	public String getSrcMask() {
		return srcMask;
	}

	public String getDstMask() {
		return dstMask;
	}

	public boolean hasParentId() {
		return parentId != null && !parentId.isEmpty();
	}

	public String getParentId() {
		return parentId;
	}

	public ELOSourceDeleteMode getDeleteMode() {
		return deleteMode;
	}

	public Map<String, String> getMappings() {
		return mappings;
	}
}
