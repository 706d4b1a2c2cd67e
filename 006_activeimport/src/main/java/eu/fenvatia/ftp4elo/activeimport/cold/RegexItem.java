/*
 * Recognition item defined by a regular expression plus a name, a length, a sub type, filter
 * characters and several switches, all plain bean properties. The only logic is getRegexObject,
 * which turns regex and regexOptions into a compiled NamedPattern once and keeps it in regexObject
 * for later calls.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import com.google.code.regexp.NamedPattern;

import eu.fenvatia.serialization.xml.XMLIgnore;

import java.util.regex.Pattern;

public class RegexItem extends RecognitionItem
	{
		protected boolean multiLine = false;
		protected boolean conditionalItem = false;
		protected int length = 0;
		protected String name = "";
		protected String regex = "";
		protected String regexOptions = "";
		protected boolean truncateText = false;
		protected NamedPattern regexObject = null;
		private String subType = "";
		private String filterChars = "";
		
		public RegexItem()
		{
			
		}
		
		
		public boolean isConditionalItem()
		{
			return conditionalItem;
		}


		public void setConditionalItem(boolean conditionalItem)
		{
			this.conditionalItem = conditionalItem;
		}


		public String getRegex()
		{
			return regex;
		}

		public void setRegex(String regex)
		{
			this.regex = regex;
		}

		public boolean isTruncateText()
		{
			return truncateText;
		}

		public void setTruncateText(boolean truncateText)
		{
			this.truncateText = truncateText;
		}

		@XMLIgnore
		public NamedPattern getRegexObject()
		{
			NamedPattern pattern = regexObject;
			if (pattern == null)
			{
				int flags = 0;
				String r = regex;
				
				// Options are matched as substrings, so a value such as IgnoreCase,Multiline sets
				// CASE_INSENSITIVE, UNICODE_CASE and MULTILINE; UNICODE_CASE makes case folding
				// apply beyond ASCII letters.
				if (regexOptions.contains("IgnoreCase"))
				{
					flags |= Pattern.CASE_INSENSITIVE;
					flags |= Pattern.UNICODE_CASE;
				}
				// MULTILINE lets ^ and $ match at each line break instead of only at the ends of
				// the input.
				if (regexOptions.contains("Multiline"))
				{
					flags |= Pattern.MULTILINE;
				}
				
				regexObject = NamedPattern.compile(r, flags);
				pattern = regexObject;
			}
			return pattern;
		}


		public boolean isMultiLine()
		{
			return multiLine;
		}

		public void setMultiLine(boolean multiLine)
		{
			this.multiLine = multiLine;
		}

		public int getLength()
		{
			return length;
		}

		public void setLength(int length)
		{
			this.length = length;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}


		/**
		@return the subType
		 */
		public String getSubType() {
			return subType;
		}


		/**
		@param subType the subType to set
		 */
		public void setSubType(String subType) {
			this.subType = subType;
		}

    public String getRegexOptions()
    {
        return regexOptions;
    }


    public void setRegexOptions(String regexOptions)
    {
        this.regexOptions = regexOptions;
    }

	/**
	@return the filterChars
	 */
	public String getFilterChars() {
		return filterChars;
	}


	/**
	@param filterChars the filterChars to set
	 */
	public void setFilterChars(String filterChars) {
		this.filterChars = filterChars;
	}
		
		
		
		
	}
