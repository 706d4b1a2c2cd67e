package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.environment.SysEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * One action of an import dir (element "action" in server.xml): the action class, its sub-actions
 * and filters, and every other child element as a parameter (element name to text).
 */
public class ImportAction implements Cloneable {
	/** a command-line switch: "/name", "-name" or "--name", optionally "=value" */
	private static final Pattern ARG_SWITCH = Pattern.compile("^(?:/|--?)([A-Za-z_][A-Za-z0-9_.]*)(?:=(.*))?$", Pattern.DOTALL);

	private String m_className = null;
	private boolean m_enabled = true;
	private SubActionList m_subActions = new SubActionList();
	private ArrayList<ImportFilter> m_filters = new ArrayList<ImportFilter>();
	private LinkedHashMap<String, String> m_parameters = new LinkedHashMap<String, String>();
	/**
	 * The raw element lets actions read configuration beyond the flat parameter map.
	 */
	private Element m_actionElement = null;
	/** created by getInstance(), not copied by clone() */
	private Action m_instance = null;

	/**
	 * @return the fully qualified name of the class that implements the action
	 */
	public String getClassName() {
		return m_className;
	}

	public void setClassName(String value) {
		m_className = value;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean value) {
		m_enabled = value;
	}

	public SubActionList getSubActions() {
		return m_subActions;
	}

	public List<ImportFilter> filters() {
		return m_filters;
	}

	/**
	 * @return the parameters in the order of server.xml; the map can be changed
	 */
	public Map<String, String> parameters() {
		return m_parameters;
	}

	public boolean hasParameter(String name) {
		return m_parameters.containsKey(name);
	}

	/**
	 * @return the parameter with its {Environment.X} placeholders (sysEnvironment.json) expanded, or
	 *         null if it is not set
	 */
	public String getString(String name) {
		String ret = m_parameters.get(name);
		SysEnvironment env = ELOFtpGlobals.Environment;
		// Only values containing placeholders are expanded; without a global environment the raw
		// value is returned.
		if (env != null && env.hasEnvironmentVars(ret)) {
			try {
				ret = env.expandEnvironment(ret);
			} catch (Exception ex) {
				// An expansion failure is reported as IllegalArgumentException naming the
				// parameter, wrapping the cause.
				throw new IllegalArgumentException("Cannot expand parameter " + name + ": " + ex.getMessage(), ex);
			}
		}
		return ret;
	}

	/**
	 * @return the parameter as getString(name) gives it, or the default if it is not set or empty
	 */
	public String getString(String name, String defaultValue) {
		String ret = getString(name);
		// A value that is empty after expansion counts as unset.
		if (ret == null || ret.length() == 0) {
			ret = defaultValue;
		}
		return ret;
	}

	/**
	 * @return the "action" element of server.xml this action was read from
	 */
	public Element getActionElement() {
		return m_actionElement;
	}

	public void setActionElement(Element value) {
		m_actionElement = value;
	}

	/**
	 * The instance of the action class that belongs to this action, created with the class loader of
	 * this class on the first call. ImportDir.getActionInstance() is the factory that honours the
	 * import dir's lib path.
	 */
	public synchronized Action getInstance() throws Exception {
		// The method is synchronized, so concurrent first calls create only one instance.
		// Class.forName uses this class's loader, which ignores the import dir's lib path.
		if (m_instance == null) {
			Class<?> cls = Class.forName(m_className);
			// This needs a public no-arg constructor.
			m_instance = (Action) cls.getConstructor().newInstance();
		}
		return m_instance;
	}

	/**
	 * A copy with its own parameter map, sub-action list and filter list (their elements are
	 * shared) and without the instance of getInstance().
	 */
	@Override
	public ImportAction clone() {
		try {
			ImportAction ret = (ImportAction) super.clone();
			// Each of these collections gets a new container in the copy, so changing the copy's
			// parameters, sub-actions or filters leaves the original alone.
			ret.m_parameters = new LinkedHashMap<String, String>(m_parameters);
			ret.m_subActions = new SubActionList();
			ret.m_subActions.addAll(m_subActions);
			ret.m_filters = new ArrayList<ImportFilter>(m_filters);
			// super.clone copied the instance reference; it is dropped so the copy creates its own
			// action object.
			ret.m_instance = null;
			return ret;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * An action from command-line arguments (see parseArgs): "classname" sets the class, every other
	 * switch becomes a parameter, e.g. <code>/importrulesfile rules.xml /archivedir archive</code>.
	 */
	public static ImportAction fromArgs(String[] args) {
		ImportAction ret = new ImportAction();
		for (Map.Entry<String, String> entry : parseArgs(args).entrySet()) {
			// Names are already lower-cased by parseArgs, so "/ClassName" and "--classname" both
			// match.
			if (entry.getKey().equals("classname")) {
				ret.setClassName(entry.getValue());
			} else {
				ret.parameters().put(entry.getKey(), entry.getValue());
			}
		}
		return ret;
	}

	/**
	 * Reads command-line switches the way the tools of this package take them: "/name value",
	 * "-name value", "--name value" or "/name=value". The name is lower-cased, as the parameter
	 * names of server.xml are. A switch that is followed by another switch or by nothing is a flag
	 * with the value "true". A value that looks like a switch itself (e.g. the path /tmp) must be
	 * given as "/name=value"; values such as /data/in (with a second slash) are taken as values.
	 * Arguments that are neither switches nor values are ignored.
	 *
	 * @return name to value, in the order of the arguments; a repeated name keeps the last value
	 */
	static LinkedHashMap<String, String> parseArgs(String[] args) {
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		if (args == null) {
			return ret;
		}
		for (int i = 0; i < args.length; i++) {
			// Null arguments and non-switch arguments are skipped.
			Matcher m = args[i] == null ? null : ARG_SWITCH.matcher(args[i]);
			if (m == null || !m.matches()) {
				continue;
			}
			// The name is lower-cased so switches match the lower-case parameter names whatever
			// case was typed.
			String name = m.group(1).toLowerCase(Locale.ROOT);
			String value = m.group(2);
			if (value == null) {
				// The next argument is taken as the value unless it is a switch itself.
				// "/archivedir /tmp" gives archivedir=true and tmp=true, while "/archivedir
				// /data/in" gives archivedir=/data/in, because the name pattern allows no second
				// slash.
				if (i + 1 < args.length && args[i + 1] != null && !ARG_SWITCH.matcher(args[i + 1]).matches()) {
					// The pre-increment consumes the value, so the loop does not read it again as
					// a switch.
					value = args[++i];
				} else {
					value = "true";
				}
			}
			// A repeated name overwrites the value but keeps the position of its first occurrence
			// in the map.
			ret.put(name, value);
		}
		return ret;
	}
}
