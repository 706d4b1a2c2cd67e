package eu.fenvatia.elo.easyapi;

import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The expression parser of an XML import rule: the language of {@link ExpressionParser}, plus
 * repository functions over the rule's IX connection and the rule's JavaScript user scripts.
 * One instance serves one rule and one IX wrapper; its methods are synchronized, as the script
 * engine is not thread-safe.
 *
 * <h2>Repository functions</h2>
 * Names ignore case; an unknown object or user gives the value shown, other IX errors are thrown.
 * <ul>
 * <li>{@code FINDSORD(field, value[, mask])}: GUID of the first object whose index field has this
 * value (only of that mask when one is given), "" when there is none;</li>
 * <li>{@code SORDID(objId)}: Integer id of an object given by id or GUID;</li>
 * <li>{@code SORDGUID(id)}: GUID of an object;</li>
 * <li>{@code USERID(name)}: Integer id of a user, -1 when unknown.</li>
 * </ul>
 * {@link ExpressionParser#isExpression} knows only the base functions, so a term that uses these
 * needs the leading "!" where the caller decides by isExpression.
 *
 * <h2>Scripts</h2>
 * All scripts are JavaScript and run in one Nashorn engine per parser, created with the first
 * script. It holds the globals {@code ixWrapper} (the {@link ELOIXWrapper}), {@code log} (an slf4j
 * logger; during an event the caller's) and those given by {@link #setScriptVariable}
 * ({@code ctx}, {@code session} of the import).
 * <ul>
 * <li>{@link #addScriptCode}: user scripts of type "Expression". Every function such code defines
 * becomes a function of the expression language under its name (case ignored), unless a base or
 * repository function has that name. It gets the evaluated arguments as Java objects; its result
 * is given back as String, Boolean, Integer (whole numbers), Long, Double, java.util.Date (for a JS
 * Date), String[] (an array of texts), Object[] (other arrays) or null (undefined).</li>
 * <li>{@link #addScript}: the event script, whose functions are named after the import events
 * ({@code sessionStart}, {@code beforeProcessMetaMappings}, ...). {@link #callEventMethod} calls the
 * function of an event with its parameter, e.g.
 * {@code function afterCreateUpdateStructure(eleCtx) { ... }}, and without arguments when there is
 * none.</li>
 * </ul>
 */
public class ELOIXExpressionParser extends ExpressionParser {

	private static final Logger logger = LoggerFactory.getLogger(ELOIXExpressionParser.class);

	/** Repository functions with their smallest and largest argument count. */
	private static final Map<String, int[]> IX_FUNCTIONS = new HashMap<String, int[]>();
	static {
		// {min, max} argument counts, checked in callFunction before callIxFunction runs.
		IX_FUNCTIONS.put("FINDSORD", new int[] { 2, 3 });
		IX_FUNCTIONS.put("SORDID", new int[] { 1, 1 });
		IX_FUNCTIONS.put("SORDGUID", new int[] { 1, 1 });
		IX_FUNCTIONS.put("USERID", new int[] { 1, 1 });
	}

	private final ELOIXWrapper ixWrapper;
	private ScriptEngine engine;
	/** Script globals, kept to be set when the engine is created later. */
	private final Map<String, Object> scriptVariables = new LinkedHashMap<String, Object>();
	/** Expression functions of the "Expression" scripts: upper-case name to JS name. */
	private final Map<String, String> userFunctions = new HashMap<String, String>();
	private String script;

	public ELOIXExpressionParser(ELOIXWrapper ixWrapper) {
		this.ixWrapper = ixWrapper;
	}

	/**
	 * Runs JavaScript code of an "Expression" user script and makes the functions it defines
	 * callable from expressions (see the class comment).
	 */
	public synchronized void addScriptCode(String code) throws ScriptException {
		if (code == null || code.trim().isEmpty())
			return;
		ScriptEngine eng = getEngine();
		// Only functions that are new after this eval become expression functions. A name defined
		// before, e.g. by the event script, is skipped even if it is redefined here.
		Set<String> before = functionNames(eng);
		eng.eval(code);
		for (String name : functionNames(eng)) {
			String key = name.toUpperCase();
			// Base and repository functions keep precedence, as callFunction checks them first.
			// Names that differ only in case share one key, and the later one wins.
			if (!before.contains(name) && !super.hasFunction(key) && !IX_FUNCTIONS.containsKey(key)) {
				userFunctions.put(key, name);
				if (logger.isDebugEnabled())
					logger.debug("Expression function " + name + " added from script code");
			}
		}
	}

	/** Runs the event script (JavaScript); a second call adds to the first. */
	public synchronized void addScript(String code) throws ScriptException {
		if (code == null)
			return;
		getEngine().eval(code);
		// The code has already run in the engine. The text is kept so that callEventMethod and
		// getScript know an event script exists.
		script = script == null ? code : script + "\r\n" + code;
	}

	/** The event script text, null when none was added. */
	public synchronized String getScript() {
		return script;
	}

	/** Sets a global of the scripts; it is kept until replaced, also for an engine created later. */
	public synchronized void setScriptVariable(String name, Object value) {
		scriptVariables.put(name, value);
		// Applied at once to a live engine; getEngine applies the stored ones to a new engine.
		if (engine != null)
			engine.put(name, value);
	}

	/**
	 * Calls the event function of this name with the parameter (none when null). Nothing happens
	 * when there is no script or the script has no such function. An error of the script is
	 * logged to log and thrown on as IllegalStateException, so that the entry fails.
	 */
	public synchronized void callEventMethod(String event, Object param, Logger log) {
		if (log == null)
			log = logger;
		// Functions of "Expression" scripts alone are never called as events, as script stays null
		// until addScript.
		if (engine == null || script == null || !(engine.get(event) instanceof ScriptObjectMirror)
				|| !((ScriptObjectMirror) engine.get(event)).isFunction()) {
			if (log.isDebugEnabled())
				log.debug("No script function for event " + event);
			return;
		}
		if (log.isDebugEnabled())
			log.debug("Calling script function for event " + event);
		// log stays this logger after the call, also for expression functions run later.
		engine.put("log", log);
		try {
			if (param != null)
				((Invocable) engine).invokeFunction(event, param);
			else
				((Invocable) engine).invokeFunction(event);
		}
		catch (ScriptException | NoSuchMethodException | RuntimeException ex) {
			// RuntimeException is caught as well, so any failure of the script function reaches
			// the caller as IllegalStateException.
			log.error("Event script function " + event + " failed: " + ex.getMessage(), ex);
			throw new IllegalStateException("Event script function " + event + " failed: " + ex.getMessage(), ex);
		}
	}

	/** Drops the script engine with its globals; later events find no script. */
	public synchronized void close() {
		if (engine != null) {
			// Clearing the bindings drops the engine's references to ixWrapper and the script
			// globals.
			engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
			engine = null;
		}
		scriptVariables.clear();
		userFunctions.clear();
		script = null;
	}

	@Override
	protected boolean hasFunction(String name) {
		String key = name.toUpperCase();
		// Base and repository names are fixed, so only userFunctions needs the lock.
		if (super.hasFunction(key) || IX_FUNCTIONS.containsKey(key))
			return true;
		synchronized (this) {
			return userFunctions.containsKey(key);
		}
	}

	@Override
	protected Object callFunction(String name, Object[] args) throws Exception {
		String key = name.toUpperCase();
		if (super.hasFunction(key))
			return super.callFunction(key, args);
		int[] count = IX_FUNCTIONS.get(key);
		if (count != null) {
			// E.g. FINDSORD with 4 arguments fails with "FINDSORD takes 2 to 3 arguments, not 4".
			if (args.length < count[0] || args.length > count[1])
				throw new IllegalArgumentException(key + " takes " + (count[0] == count[1] ? "" + count[0] : count[0] + " to " + count[1])
						+ " arguments, not " + args.length);
			return callIxFunction(key, args);
		}
		synchronized (this) {
			String jsName = userFunctions.get(key);
			// After close the engine and userFunctions are gone, so a user function is reported
			// unknown.
			if (jsName == null || engine == null)
				throw new IllegalArgumentException("Unknown function " + name);
			return fromScript(((Invocable) engine).invokeFunction(jsName, args));
		}
	}

	private Object callIxFunction(String key, Object[] args) throws Exception {
		if (ixWrapper == null)
			throw new IllegalStateException(key + ": the expression parser has no IX connection");
		String a0 = text(args[0]);
		switch (key) {
		case "FINDSORD": {
			String mask = args.length > 2 ? text(args[2]) : null;
			// An empty mask searches all masks, like a missing third argument.
			String guid = ixWrapper.findFirstSord(a0, text(args[1]), mask == null || mask.isEmpty() ? null : mask);
			return guid == null ? "" : guid;
		}
		case "SORDID":
			return Integer.valueOf(ixWrapper.getSordId(a0));
		case "SORDGUID": {
			// Only a value convertible to int is accepted; anything else fails with the message
			// below.
			Integer id = ExpressionUtils.convertToInt(args[0]);
			if (id == null)
				throw new IllegalArgumentException("SORDGUID: '" + a0 + "' is no object id");
			return ixWrapper.getSordGuid(id.intValue());
		}
		// Reached only for USERID, as callFunction passes only keys of IX_FUNCTIONS.
		default: // USERID
			return Integer.valueOf(ixWrapper.lookupUserName(a0));
		}
	}

	private static String text(Object o) {
		return ExpressionUtils.convertToString(o);
	}

	private ScriptEngine getEngine() {
		if (engine == null) {
			if (logger.isDebugEnabled())
				logger.debug("Creating script engine");
			engine = new NashornScriptEngineFactory().getScriptEngine();
			engine.put("ixWrapper", ixWrapper);
			engine.put("log", logger);
			for (Map.Entry<String, Object> e : scriptVariables.entrySet())
				engine.put(e.getKey(), e.getValue());
		}
		return engine;
	}

	private static Set<String> functionNames(ScriptEngine eng) {
		Set<String> ret = new HashSet<String>();
		Bindings b = eng.getBindings(ScriptContext.ENGINE_SCOPE);
		for (Map.Entry<String, Object> e : b.entrySet())
			if (e.getValue() instanceof ScriptObjectMirror && ((ScriptObjectMirror) e.getValue()).isFunction())
				ret.add(e.getKey());
		return ret;
	}

	/** A script result as a value of the expression language (see the class comment). */
	private static Object fromScript(Object o) {
		if (o == null || ScriptObjectMirror.isUndefined(o))
			return null;
		if (o instanceof Double) {
			double d = (Double) o;
			// JS numbers arrive as Double. Whole values below 9e15 in size, where a double is
			// still exact, become Integer when they fit an int, else Long. So 42.0 gives 42 and
			// 3e9 gives Long 3000000000, while 2.5, NaN and 1e16 stay Double.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15)
				return (long) d == (int) d ? (Object) Integer.valueOf((int) d) : (Object) Long.valueOf((long) d);
			return o;
		}
		if (!(o instanceof ScriptObjectMirror))
			return o;
		ScriptObjectMirror m = (ScriptObjectMirror) o;
		// A JS Date becomes java.util.Date through its epoch milliseconds.
		if ("Date".equals(m.getClassName()))
			return new Date(((Number) m.callMember("getTime")).longValue());
		if (m.isArray()) {
			List<Object> items = new ArrayList<Object>();
			boolean texts = true;
			for (Object item : m.values()) {
				Object v = fromScript(item);
				texts &= v instanceof String;
				items.add(v);
			}
			// Items are converted one by one. The result is String[] only when all of them are
			// strings, which also holds for an empty array.
			return texts ? items.toArray(new String[0]) : items.toArray();
		}
		// Any other script object is given back as the mirror itself.
		return m;
	}
}
