package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.tasks.TaskItemBase;
import eu.fenvatia.ftp4elo.tasks.TaskItemTriggerCollection;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One import dir ("import job", a child of the "import" element of server.xml): its configuration
 * as read by ELOFtpConfig, its actions, and the state shared at runtime by its ImportDirThread or
 * the TaskRunner, the status and remote control servlets, the log counter appender and the actions
 * (counters, message history, id queue, times).
 * <p>
 * Logger names: every import dir logs below <code>importjob.&lt;alias&gt;</code>
 * (getLoggerName(false)), in the logger <code>importjob.&lt;alias&gt;.&lt;path&gt;</code>
 * (getLoggerName(true), same as getLoggerName()), so two import dirs with the same alias still get
 * loggers of their own. The daemon puts the file and counter appenders of the import dir on the
 * latter; the actions log to children of it (ActionBase.initLogger: getLoggerName() + "." + class
 * name), so the appenders see their messages. A logback logger "importjob" catches all import dirs.
 */
public class ImportDir implements TaskItemBase {
	/** Parent of the logger names of all import dirs */
	public static final String LOGGER_PREFIX = "importjob";

	private static final Logger logger = LoggerFactory.getLogger(ImportDir.class);

	// configuration
	private String m_path = null;
	private boolean m_enabled = true;
	private boolean m_enableTaskScheduler = false;
	private String m_alias = null;
	/** seconds between two runs; 0 means the dir only runs when triggered */
	private int m_interval = 0;
	private String m_extensions = null;
	private String m_repositoryId = null;
	private String m_sapRepositoryId = null;
	private String m_icon = null;
	private String m_instanceName = null;
	/**
	 * This default object lets getMonitoringSettings never return null.
	 */
	private ImportDirMonitoringSettings m_monitoringSettings = new ImportDirMonitoringSettings();
	private String m_libPath = null;
	private String m_description = null;
	private String m_jobGroup = "Default";
	private String m_sftpPassword = null;
	private final TaskItemTriggerCollection m_triggers = new TaskItemTriggerCollection();
	private final ArrayList<ImportAction> m_actions = new ArrayList<ImportAction>();

	// runtime state
	private volatile ImportDirThread m_importDirThread = null;
	/**
	 * The runtime fields are volatile or atomic because the worker thread writes them while the
	 * servlets read them from other threads.
	 */
	private volatile boolean m_running = false;
	private volatile Date m_lastStartTime = null;
	private volatile Date m_lastFinishTime = null;
	private volatile boolean m_runImmediately = false;
	/**
	 * The counters are atomic because the actions and the log counter appender may increment them
	 * concurrently.
	 */
	private final AtomicInteger m_errorCount = new AtomicInteger();
	private final AtomicInteger m_warnCount = new AtomicInteger();
	private final AtomicInteger m_importCount = new AtomicInteger();
	/** distinct recent messages; their writers keep them at ELOFtpGlobals.MAX_ERROR_BACKLOG */
	private final Queue<String> m_errorQueue = new ConcurrentLinkedQueue<String>();
	private final Queue<String> m_warnQueue = new ConcurrentLinkedQueue<String>();
	/** object ids handed in by the remote control servlet for the next run */
	private final Queue<String> m_idQueue = new ConcurrentLinkedQueue<String>();
	/** one action object per ImportAction, kept across the runs */
	private final IdentityHashMap<ImportAction, Action> m_actionInstances = new IdentityHashMap<ImportAction, Action>();
	/** objects of registerTag() per ImportAction and tag */
	private final IdentityHashMap<ImportAction, HashMap<String, Object>> m_tags = new IdentityHashMap<ImportAction, HashMap<String, Object>>();

	/**
	 * @return the path; a relative path is taken relative to the home dir (catalina.home), since a
	 *         service has no working dir of its own
	 */
	public String getPath() {
		// For example, HomeDir /opt/daemon and path "import/../in" resolve to /opt/daemon/in.
		// hasValidPath and the logger name use the raw value instead.
		if (m_path != null && m_path.length() > 0 && ELOFtpGlobals.HomeDir != null && !new File(m_path).isAbsolute()) {
			return ELOFtpGlobals.HomeDir.toPath().toAbsolutePath().resolve(m_path).normalize().toString();
		}
		return m_path;
	}

	public void setPath(String value) {
		m_path = value;
	}

	/**
	 * @return TRUE if a path is given (whether it exists is not checked)
	 */
	public boolean hasValidPath() {
		// A path of only spaces counts as no path.
		return m_path != null && m_path.trim().length() > 0;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean value) {
		m_enabled = value;
	}

	/**
	 * @return TRUE if the TaskRunner runs the dir by its triggers instead of an ImportDirThread
	 */
	public boolean isEnableTaskScheduler() {
		return m_enableTaskScheduler;
	}

	public void setEnableTaskScheduler(boolean value) {
		m_enableTaskScheduler = value;
	}

	public String getAlias() {
		return m_alias;
	}

	public void setAlias(String value) {
		m_alias = value;
	}

	/**
	 * @return seconds between two runs of the ImportDirThread; 0 if the dir only runs when triggered
	 */
	public int getInterval() {
		return m_interval;
	}

	public void setInterval(int value) {
		m_interval = value;
	}

	public void setExtensions(String value) {
		m_extensions = value;
	}

	/**
	 * @return alias of the ELO repository the actions work with; empty for the first repository
	 */
	public String getRepositoryId() {
		return m_repositoryId;
	}

	public void setRepositoryId(String value) {
		m_repositoryId = value;
	}

	public String getSAPRepositoryId() {
		return m_sapRepositoryId;
	}

	public void setSAPRepositoryId(String value) {
		m_sapRepositoryId = value;
	}

	public void setIcon(String value) {
		m_icon = value;
	}

	/**
	 * Names the daemon instances (system property catalina.instanceName) that run this dir;
	 * several names are separated by "," or ";".
	 */
	public void setInstanceName(String value) {
		m_instanceName = value;
	}

	public boolean hasInstanceName() {
		return m_instanceName != null && m_instanceName.trim().length() > 0;
	}

	/**
	 * @return TRUE if the given daemon instance is one of the instance names of this dir (ignoring
	 *         case)
	 */
	public boolean isInstanceMatch(String instanceName) {
		if (!hasInstanceName() || instanceName == null) {
			return false;
		}
		// For example, "node1; node2" matches the instance "NODE2".
		for (String name : m_instanceName.split("[,;]")) {
			if (name.trim().equalsIgnoreCase(instanceName.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the monitoring settings; never null (default: monitoring off)
	 */
	public ImportDirMonitoringSettings getMonitoringSettings() {
		return m_monitoringSettings;
	}

	public void setMonitoringSettings(ImportDirMonitoringSettings value) {
		// A null argument is replaced by default settings, keeping the getter's never-null rule.
		m_monitoringSettings = value != null ? value : new ImportDirMonitoringSettings();
	}

	/**
	 * Directory whose jars and class folders hold the action classes of this dir (see
	 * ClassLoaderRegistry); without it the actions come from the daemon's own class path.
	 */
	public void setLibPath(String value) {
		m_libPath = value;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String value) {
		m_description = value;
	}

	public String getJobGroup() {
		return m_jobGroup;
	}

	public void setJobGroup(String value) {
		m_jobGroup = value;
	}

	/**
	 * @return password of the SFTP user named after the alias, which has this dir as home
	 */
	public String getSftpPassword() {
		return m_sftpPassword;
	}

	public void setSftpPassword(String value) {
		m_sftpPassword = value;
	}

	@Override
	public TaskItemTriggerCollection getTriggers() {
		return m_triggers;
	}

	/**
	 * @return the actions in the order of server.xml
	 */
	public List<ImportAction> actions() {
		return m_actions;
	}

	/**
	 * @return TRUE if an enabled action of this dir is a FileBasedAction, i.e. works on the files of
	 *         the path. An action class that cannot be loaded is logged and does not count.
	 */
	public boolean isFiledBasedJob() {
		for (ImportAction action : m_actions) {
			if (!action.isEnabled()) {
				continue;
			}
			try {
				// initialize=false keeps the action class's static initializers from running just
				// for the annotation check.
				Class<?> cls = loadActionClass(action, false);
				for (Annotation annotation : cls.getAnnotations()) {
					// by name, as a lib path class loader may have its own copy of the annotation
					if (annotation.annotationType().getName().equals(FileBasedAction.class.getName())) {
						return true;
					}
				}
			} catch (Exception | LinkageError ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Cannot load action class " + action.getClassName() + " of import dir " + m_alias + ": " + ex);
				}
			}
		}
		return false;
	}

	/**
	 * The action object for an action of this dir: created on the first call from the action's class
	 * (through the class loader of the lib path, if one is set) and kept for the later runs.
	 */
	public Action getActionInstance(ImportAction action) throws Exception {
		// The check and the creation run under one lock, so concurrent runs share one action
		// object.
		synchronized (m_actionInstances) {
			Action ret = m_actionInstances.get(action);
			if (ret == null) {
				Class<?> cls = loadActionClass(action, true);
				// The type is checked before construction, so a wrong class is never instantiated.
				if (!Action.class.isAssignableFrom(cls)) {
					throw new ClassCastException("Action class " + cls.getName() + " of import dir " + m_alias + " does not implement " + Action.class.getName());
				}
				// This needs a public no-arg constructor.
				ret = (Action) cls.getConstructor().newInstance();
				m_actionInstances.put(action, ret);
				if (logger.isDebugEnabled()) {
					logger.debug("Created action " + cls.getName() + " for import dir " + m_alias);
				}
			}
			return ret;
		}
	}

	private Class<?> loadActionClass(ImportAction action, boolean initialize) throws Exception {
		String className = action.getClassName();
		if (className == null || className.trim().length() == 0) {
			throw new ClassNotFoundException("No class name given for an action of import dir " + m_alias);
		}
		ClassLoader loader;
		if (m_libPath != null && m_libPath.trim().length() > 0) {
			// Classes come from the registry's loader for the lib path, so every dir that names
			// the same lib path uses the same loader.
			loader = ClassLoaderRegistry.getClassLoader(m_libPath);
		} else {
			loader = ImportDir.class.getClassLoader();
		}
		// The name is trimmed, so whitespace around the class name in server.xml does no harm.
		return Class.forName(className.trim(), initialize, loader);
	}

	/**
	 * An object an action keeps with this dir across its runs: one instance of cls per action and
	 * tag, created on the first call with the no-arg constructor. For an inner (non-static) class the
	 * enclosing object is the action object of getActionInstance() if it fits, else a new object of
	 * the enclosing class.
	 *
	 * @return the object, or null if it cannot be created (the error is logged)
	 */
	public Object registerTag(String tag, ImportAction action, Class<?> cls) {
		// Lock order here is m_tags, then m_actionInstances in createTagObject. No shown code
		// takes them the other way round.
		synchronized (m_tags) {
			HashMap<String, Object> tags = m_tags.get(action);
			if (tags == null) {
				tags = new HashMap<String, Object>();
				m_tags.put(action, tags);
			}
			Object ret = tags.get(tag);
			// A stored object of another class, e.g. one from a different class loader, is
			// replaced by a new one.
			if (ret == null || !cls.isInstance(ret)) {
				try {
					ret = createTagObject(action, cls);
					tags.put(tag, ret);
				} catch (Exception ex) {
					// A failed creation is not stored, so the next call tries again.
					ret = null;
					getLogger().error("Cannot create object " + cls.getName() + " for tag " + tag + ": " + ex, ex);
				}
			}
			return ret;
		}
	}

	private Object createTagObject(ImportAction action, Class<?> cls) throws Exception {
		Class<?> enclosing = cls.getEnclosingClass();
		// Top-level, static nested, local and anonymous classes are created with their no-arg
		// constructor.
		if (enclosing == null || Modifier.isStatic(cls.getModifiers()) || cls.isLocalClass() || cls.isAnonymousClass()) {
			return cls.getDeclaredConstructor().newInstance();
		}
		Object outer;
		synchronized (m_actionInstances) {
			outer = m_actionInstances.get(action);
		}
		if (!enclosing.isInstance(outer)) {
			outer = enclosing.getDeclaredConstructor().newInstance();
		}
		// The constructor of an inner class takes the enclosing object as its parameter.
		return cls.getDeclaredConstructor(enclosing).newInstance(outer);
	}

	/**
	 * @param perImportDir TRUE for the logger of this import dir (alias and path), FALSE for the
	 *            logger of its alias, the parent of the former
	 * @return the logger name, see the class comment
	 */
	public String getLoggerName(boolean perImportDir) {
		// A missing alias gives "importjob.default".
		String name = LOGGER_PREFIX + "." + toLoggerNamePart(m_alias, "default");
		if (perImportDir && hasValidPath()) {
			// For example, alias "inv.2" with path "C:\import\in" gives
			// importjob.inv_2.C__import_in. The raw path is used, not the one getPath resolves.
			name += "." + toLoggerNamePart(m_path, "");
		}
		return name;
	}

	/**
	 * @return the name of the logger of this import dir; the actions log to children of it
	 */
	public String getLoggerName() {
		return getLoggerName(true);
	}

	/**
	 * @return the name of the thread that runs this dir
	 */
	public String getThreadLoggerName() {
		// The thread name falls back to the path when there is no alias.
		return "ImportDir-" + (m_alias != null && m_alias.length() > 0 ? m_alias : m_path);
	}

	/**
	 * @return the logger of this import dir, which carries its file and counter appenders
	 */
	public Logger getLogger() {
		return LoggerFactory.getLogger(getLoggerName(true));
	}

	/**
	 * One level of a logger name: characters other than letters, digits, "_" and "-" (among them
	 * the dots, which would add levels) become "_".
	 */
	private static String toLoggerNamePart(String value, String defaultValue) {
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		// Every character outside the class is replaced, including spaces, colons and slashes.
		return value.trim().replaceAll("[^A-Za-z0-9_\\-]", "_");
	}

	public ImportDirThread getImportDirThread() {
		return m_importDirThread;
	}

	public void setImportDirThread(ImportDirThread value) {
		m_importDirThread = value;
	}

	public void setRunning(boolean value) {
		m_running = value;
	}

	public void setLastStartTime(Date value) {
		m_lastStartTime = value;
	}

	@Override
	public Date getLastFinishTime() {
		return m_lastFinishTime;
	}

	@Override
	public void setLastFinishTime(Date value) {
		m_lastFinishTime = value;
	}

	/**
	 * @return TRUE if the TaskRunner is to run the dir as soon as possible (set by the remote control
	 *         servlet)
	 */
	@Override
	public boolean isRunImmediately() {
		return m_runImmediately;
	}

	@Override
	public void setRunImmediately(boolean value) {
		m_runImmediately = value;
	}

	public int getErrorCount() {
		return m_errorCount.get();
	}

	public void incErrorCount() {
		m_errorCount.incrementAndGet();
	}

	public int getWarnCount() {
		return m_warnCount.get();
	}

	public void incWarnCount() {
		m_warnCount.incrementAndGet();
	}

	/**
	 * @return the number of documents imported since the counters were reset
	 */
	public int getImportCount() {
		return m_importCount.get();
	}

	public void incImportCount() {
		m_importCount.incrementAndGet();
	}

	/**
	 * @return the last distinct error messages, oldest first
	 */
	public Queue<String> getErrorQueue() {
		return m_errorQueue;
	}

	/**
	 * @return the last distinct warnings, oldest first
	 */
	public Queue<String> getWarnQueue() {
		return m_warnQueue;
	}

	/**
	 * Sets the error, warning and import counters to 0 and clears the message history.
	 */
	public void resetCounters() {
		resetCounters(false);
	}

	/**
	 * Sets the error, warning and import counters to 0 (as at the start of each run).
	 *
	 * @param keepHistory TRUE to keep the error and warning messages, FALSE to clear them too
	 */
	public void resetCounters(boolean keepHistory) {
		// The three counters are reset one after the other, not as one atomic step.
		m_errorCount.set(0);
		m_warnCount.set(0);
		m_importCount.set(0);
		if (!keepHistory) {
			m_errorQueue.clear();
			m_warnQueue.clear();
		}
	}

	/**
	 * Resets the job: counters, message history and the queued object ids.
	 */
	public void reset() {
		resetCounters(false);
		m_idQueue.clear();
	}

	/**
	 * Queues object ids for the next run (see getIdList()); an entry may hold several ids separated
	 * by "," or ";". Ids already queued are not added twice.
	 */
	public void addToIdQueue(String[] ids) {
		if (ids == null) {
			return;
		}
		for (String entry : ids) {
			if (entry == null) {
				continue;
			}
			for (String id : entry.split("[,;]")) {
				id = id.trim();
				// Empty pieces, as in "a,,b", are dropped. contains scans the whole queue for each
				// id.
				if (id.length() > 0 && !m_idQueue.contains(id)) {
					m_idQueue.add(id);
				}
			}
		}
	}

	public Queue<String> getIdQueue() {
		return m_idQueue;
	}

	/**
	 * Takes all queued object ids out of the queue.
	 *
	 * @return the ids in the order they were queued; empty if none are queued
	 */
	public String[] getIdList() {
		ArrayList<String> ret = new ArrayList<String>();
		String id;
		// The loop drains with poll until the queue is empty. Ids queued during the drain are
		// taken now or left for the next call.
		while ((id = m_idQueue.poll()) != null) {
			ret.add(id);
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * An import dir from command-line arguments (the switches of ImportAction.fromArgs): "path"
	 * (default: the working directory), "alias", "repositoryid", "saprepositoryid" and "libpath";
	 * other switches are left to the action.
	 */
	public static ImportDir fromArgs(String[] args) {
		ImportDir ret = new ImportDir();
		// The working directory is the default, replaced when a "path" switch is given.
		ret.setPath(System.getProperty("user.dir"));
		for (Map.Entry<String, String> entry : ImportAction.parseArgs(args).entrySet()) {
			String value = entry.getValue();
			switch (entry.getKey()) {
			case "path":
				ret.setPath(value);
				break;
			case "alias":
				ret.setAlias(value);
				break;
			case "repositoryid":
				ret.setRepositoryId(value);
				break;
			case "saprepositoryid":
				ret.setSAPRepositoryId(value);
				break;
			case "libpath":
				ret.setLibPath(value);
				break;
			// Unknown switches are ignored here; ImportAction.fromArgs reads them as action
			// parameters.
			default:
				break;
			}
		}
		return ret;
	}

	/**
	 * @return the alias, or the path if there is no alias
	 */
	@Override
	public String toString() {
		// String.valueOf prints "null" when neither alias nor path is set.
		return m_alias != null && m_alias.length() > 0 ? m_alias : String.valueOf(m_path);
	}
}
