package eu.fenvatia.elo.easyapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One level of a structure definition: the folder name expression, mask, condition and the
 * elements below it.
 */
public class ELOStructureElement {

	/** Expression giving the folder name. */
	private String value = "";
	/**
	 * Null or blank makes the generator create new folders with mask "0".
	 */
	private String maskId = null;
	/** Expression; the element applies only when it evaluates to true. Empty means always. */
	private String condition = null;
	/** An existing folder whose name starts with the value is taken. */
	private boolean partialName = false;
	/** The folder is never created; a missing folder is an error. */
	private boolean mustExist = false;
	/**
	 * Only Folder elements create folders; Document, Reference and Root only decide where
	 * documents, references or children go.
	 */
	private StructureElementType type = StructureElementType.Folder;
	/**
	 * The ordinal is written as the folder's sort order, so reordering the enum constants changes
	 * the stored values.
	 */
	private StructureElementSort sort = StructureElementSort.Manual;
	/**
	 * With Keep, a value that evaluates to empty creates a folder with an empty name.
	 */
	private EmptyFolderBehavior emptyFolderBehavior = EmptyFolderBehavior.Keep;
	/**
	 * Final and handed out by the getter, so the tree is built by adding to this list in place.
	 */
	private final ELOStructureElementCollection children = new ELOStructureElementCollection();
	private final Map<String, Object> extendedProperties = new HashMap<String, Object>();
	/**
	 * Applied only to folders the generator creates; existing folders keep their ACL.
	 */
	private final List<ELOStructureElementAclItem> aclItems = new ArrayList<ELOStructureElementAclItem>();

	public ELOStructureElement() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMaskId() {
		return maskId;
	}

	public void setMaskId(String maskId) {
		this.maskId = maskId;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public boolean isPartialName() {
		return partialName;
	}

	public void setPartialName(boolean partialName) {
		this.partialName = partialName;
	}

	public boolean isMustExist() {
		return mustExist;
	}

	public void setMustExist(boolean mustExist) {
		this.mustExist = mustExist;
	}

	public StructureElementType getType() {
		return type;
	}

	public void setType(StructureElementType type) {
		this.type = type;
	}

	public StructureElementSort getSort() {
		return sort;
	}

	public void setSort(StructureElementSort sort) {
		this.sort = sort;
	}

	public EmptyFolderBehavior getEmptyFolderBehavior() {
		return emptyFolderBehavior;
	}

	public void setEmptyFolderBehavior(EmptyFolderBehavior emptyFolderBehavior) {
		this.emptyFolderBehavior = emptyFolderBehavior;
	}

	public ELOStructureElementCollection getChildren() {
		return children;
	}

	/**
	 * Free-form properties, e.g. "businessobjectmappingid" mapped to a UUID.
	 */
	public Map<String, Object> getExtendedProperties() {
		return extendedProperties;
	}

	public List<ELOStructureElementAclItem> getAclItems() {
		return aclItems;
	}
}
