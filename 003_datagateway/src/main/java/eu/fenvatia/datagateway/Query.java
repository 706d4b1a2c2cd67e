package eu.fenvatia.datagateway;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Query {
	public static final String ADDQUOTES_PARAMETER = "addquotes";
	public static final String ALT_NAME_PARAMETER = "altname";
	
	
	private static Pattern paramPattern = Pattern.compile("\\{\\$([a-zA-Z0-9]+)\\}|\\{([a-zA-Z0-9]+)\\}|\\%([a-zA-Z0-9]+)\\%");
	
	private String name = null;
	private String sql = null;
	private Boolean addQuotes = null;
	private ArrayList<String> alternativeNames = new ArrayList<String>();
	private File file;
	private Long lastModified;
	
	/**
	 * Values that stand as a string literal (addquotes, or a placeholder quoted in the query) become JDBC
	 * parameters "?", added to bindValues in the order they stand; other values are inserted as SQL text.
	 */
	public String buildSql(Map<String, String[]> hmParameters, Config config, List<String> bindValues) {
		String ret = this.sql;
		List<String[]> bound = new ArrayList<String[]>();
		Set<Map.Entry<String, String[]>> es = hmParameters.entrySet();
		Iterator<Map.Entry<String, String[]>> it = es.iterator();

		boolean addQuotes = (this.addQuotes == null ? config.isAddQuotes() : this.addQuotes);

		while (it.hasNext()) {
			Map.Entry<String, String[]> entry = it.next();

			String find = "\\{\\$" + entry.getKey() + "\\}|\\{" + entry.getKey() + "\\}|\\%" + entry.getKey() + "\\%";
			String replace = "";

			String[] arr = entry.getValue();

			for (int i = 0; i < arr.length; i++) {
				String term = arr[i].replace("'", "''");
				replace += term;

				if (i + 1 < arr.length) {
					replace += ",";
				}
			}

			// values are inserted literally, '$' and '\' must not be read as group references; a bound value
			// leaves a marker with its index
			Matcher matcher = Pattern.compile("'(?:" + find + ")'|" + find, Pattern.CASE_INSENSITIVE).matcher(ret);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				boolean bind = addQuotes || matcher.group().startsWith("'");
				matcher.appendReplacement(sb, Matcher.quoteReplacement(bind ? "\u0000" + bound.size() + "\u0000" : replace));
			}
			matcher.appendTail(sb);
			ret = sb.toString();
			bound.add(arr);
		}

		// the markers become parameters in the order they stand
		Matcher matcher = Pattern.compile("\u0000(\\d+)\u0000").matcher(ret);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String[] arr = bound.get(Integer.parseInt(matcher.group(1)));
			bindValues.addAll(Arrays.asList(arr));
			matcher.appendReplacement(sb, String.join(",", Collections.nCopies(arr.length, "?")));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}
	
	public String[] getParamNames() {
		Set<String> ret = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Matcher matcher = paramPattern.matcher(sql);
    	
		while (matcher.find()) {
			// only the group of the matching placeholder form is set
			String paramName = matcher.group(1) != null ? matcher.group(1)
					: (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
			
			if (!ret.contains(paramName)) {
				ret.add(paramName);
			}
		}

		return ret.toArray(new String[0]);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public Boolean getAddQuotes() {
		return addQuotes;
	}
	public void setAddQuotes(Boolean addQuotes) {
		this.addQuotes = addQuotes;
	}
	public ArrayList<String> getAlternativeNames() {
		return alternativeNames;
	}
	public void setAlternativeNames(ArrayList<String> alternativeNames) {
		this.alternativeNames = alternativeNames;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	public boolean hasAltName(String altName) {
		boolean ret = false;
		
		for (String n : alternativeNames) {
			if (altName.equalsIgnoreCase(n)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	
	public boolean isOutdated() {
		boolean ret = false;
		if (this.file != null) {
			File current = new File(this.file.getPath());
			
			if (!current.isFile()) {
				ret = true;
			} else {
				if (this.lastModified != null) {
					if (this.lastModified != current.lastModified()) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}
	
	public HashMap<String, Object> toInfoObject() {
		HashMap<String, Object> ret = new HashMap<String, Object>();

		ret.put("name", getName());
		ret.put("lastModified", lastModified);
		ret.put("parameters", getParamNames());
		ret.put("alternativeNames", alternativeNames);

		return ret;
	}
	
	public String toString() {
		return this.name;
	}
}
