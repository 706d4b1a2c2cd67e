package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLIgnore;

/**
 * A document type of a pattern file: the items recognized on each page, the trigger that tells
 * the type on the first page, and the fields that must be found (requiredFields) or that tell
 * one document from the next (primaryKey).
 */
public class DocType
{
	protected String name = "";
	protected String system = "";
	/**
	 * These arrays stay null when the pattern file gives none.
	 */
	protected String triggerFieldName = null;
	protected String[] tables = null;
	protected String[] requiredFields = null;
	protected String[] primaryKey = null;
	/**
	 * Top-level items get a null owner; a container passes itself to the collection of its own
	 * items.
	 */
	protected RecognitionItemCollection fields = new RecognitionItemCollection(null);

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSystem()
	{
		return system;
	}

	public void setSystem(String system)
	{
		this.system = system;
	}

	public RecognitionItemCollection getFields()
	{
		return fields;
	}

	/**
	 * Name of the regex item (inside one of the rectangles) whose match decides the type. Without
	 * it the Processor takes the regex item named "Trigger" or the one with a "Trigger" group.
	 */
	public String getTriggerFieldName()
	{
		return triggerFieldName;
	}

	public void setTriggerFieldName(String triggerFieldName)
	{
		this.triggerFieldName = triggerFieldName;
	}

	/**
	 * The regex item named by triggerFieldName, searched in all rectangles; null when unset or
	 * not found.
	 */
	@XMLIgnore
	public RecognitionItem getTriggerField()
	{
		// Null and empty both mean no trigger field, and the Processor then uses its fallback.
		if ((triggerFieldName == null) || (triggerFieldName.length() == 0))
			return null;
		return findRegexItem(fields, triggerFieldName);
	}

	/**
	 * Searches depth-first in file order. The first regex item whose name matches, ignoring case,
	 * wins, even if a later rectangle holds another with that name.
	 */
	private static RecognitionItem findRegexItem(RecognitionItemCollection coll, String itemName)
	{
		for (RecognitionItem ri : coll)
		{
			if ((ri instanceof RegexItem) && (((RegexItem)ri).getName().equalsIgnoreCase(itemName)))
				return ri;

			if (ri instanceof RecognitionContainer)
			{
				RecognitionItem found = findRegexItem(((RecognitionContainer)ri).getItems(), itemName);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public String[] getTables()
	{
		return tables;
	}

	public void setTables(String[] tables)
	{
		this.tables = tables;
	}

	public String[] getRequiredFields()
	{
		return requiredFields;
	}

	public void setRequiredFields(String[] requiredFields)
	{
		this.requiredFields = requiredFields;
	}

	public String[] getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(String[] primaryKey)
	{
		this.primaryKey = primaryKey;
	}
}
