package eu.fenvatia.parsers;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the expressions of import rules, mappings and configuration values against an
 * {@link ExpressionDictionary}. This comment is the reference of the language.
 *
 * <h2>What is an expression</h2>
 * A text is an expression when it parses completely by the grammar below and contains at least
 * one variable, function call or quoted string. Every other text is plain text: {@link #eval}
 * returns it unchanged and {@link #isExpression} gives false. So {@code Invoices 2024},
 * {@code 2024-01}, {@code 1.10}, {@code 5}, {@code #yyyy/#MM} and
 * {@code order_head.order_class_cd=WABS} are plain text, while {@code {nr}},
 * {@code 'Invoice ' + {nr}} and {@code NOW()} are expressions.
 * <p>
 * A leading {@code !} forces evaluation: the rest is evaluated even when it holds only numbers
 * and operators ({@code !1+2} gives 3), and text that does not parse is an error. The callers
 * strip the {@code !} themselves and so can evaluate terms that {@link #isExpression}, which only
 * knows the functions of this class, does not recognise, e.g. calls of functions a subclass adds.
 * Without {@code !}, text that does not parse is an error only when it contains a variable or a
 * known function name followed by "(", e.g. {@code Invoice {nr}} (write
 * {@code 'Invoice ' + {nr}}); otherwise it is plain text.
 *
 * <h2>Variables</h2>
 * A variable is written with its delimiters, which are part of the dictionary key:
 * {@code {name}} (metadata, {@code {$System}}, {@code {Table::Column}},
 * {@code {Environment.Name}}; any characters but braces and line breaks), {@code [name]} (mapped
 * fields; any characters but brackets and line breaks) and {@code <name>} (rule variables; a
 * letter, "_" or "$" followed by letters, digits and {@code _ $ . : -}, no blanks). Keys compare
 * with case (the XML import binds table columns as {@code {table::column}} in lower case). An
 * unknown variable is null. A variable gives its value as it is
 * (String, String[], Object[], Date, Integer ...).
 *
 * <h2>Literals</h2>
 * Strings in double or single quotes, the quote doubled inside ({@code 'it''s'}); no other
 * escapes, so {@code 'C:\in'} is a Windows path. Numbers {@code 12} (Integer, Long when larger)
 * and {@code 1.5} (Double). {@code true}, {@code false}, {@code null} (case ignored).
 *
 * <h2>Operators, lowest precedence first</h2>
 * <ol>
 * <li>{@code or}, {@code ||}; then {@code and}, {@code &&}: operands read as booleans (see
 * {@link ExpressionUtils#convertToBool}), evaluated left to right, stopping early;</li>
 * <li>{@code not} (prefix);</li>
 * <li>comparison {@code =} {@code ==} {@code <>} {@code !=} {@code <} {@code <=} {@code >}
 * {@code >=}, one per operand pair, gives Boolean. null counts as empty text. Two dates compare
 * as dates; when one side is a number and the other converts to one, as numbers; otherwise as
 * text ignoring case ({@code {class} = 'wabs'} is true for "WABS");</li>
 * <li>{@code +}: two numbers add, anything else is joined as text (null as empty text; values
 * from metadata are text, so {@code {qty} + 1} gives "51": write {@code INT({qty}) + 1});
 * {@code -};</li>
 * <li>{@code *}, {@code /}, {@code %};</li>
 * <li>unary {@code -}; parentheses group.</li>
 * </ol>
 * {@code - * / %} need numbers (text that converts is accepted). Two integers give an integer
 * (Integer, or Long when larger; {@code 7 / 2} gives 3), otherwise a Double.
 * Write blanks around {@code <} and {@code >} where a name follows ({@code a <b> c} reads
 * {@code <b>} as a variable).
 *
 * <h2>Functions</h2>
 * Names ignore case and are followed directly by "(" ({@code UPPER({a})}, not
 * {@code UPPER ({a})}).
 * <ul>
 * <li>{@code IF(condition, then, else)}: only the chosen branch is evaluated;</li>
 * <li>{@code INT(value)}: Integer (decimals cut); null for null or empty text, an error for text
 * that is no number;</li>
 * <li>{@code UPPER(text)}, {@code LOWER(text)}, {@code TRIM(text)}: String;
 * {@code SUBSTR(text, start[, length])}: String, start counted from 0, both clipped to the text;
 * {@code REPLACE(text, old, new)}: String, every occurrence. These give null for null;</li>
 * <li>{@code NOW()}: Date, now; {@code TODAY()}: Date, today 00:00;
 * {@code DATE(value[, pattern])}: Date from a Date or text, read with the SimpleDateFormat
 * pattern or, without one, as yyyyMMdd, yyyyMMddHHmmss, yyyy-MM-dd[ HH:mm:ss],
 * yyyy-MM-dd'T'HH:mm:ss or dd.MM.yyyy[ HH:mm:ss]; null for null or empty text, an error for
 * text that does not match; {@code ADDDAYS(date, n)}, {@code ADDMONTHS(date, n)},
 * {@code ADDYEARS(date, n)}: Date (date as for DATE; null stays null);
 * {@code FORMAT(value, pattern)}: String, a Date by a SimpleDateFormat pattern, a number by a
 * DecimalFormat pattern ({@code FORMAT(NOW(), 'yyyy/MM')});</li>
 * <li>array functions ({@link #ARRAY_FUNCTIONS}), over an array, a collection or a single value
 * (one item; null is no item): {@code JOIN(items[, delimiter])}: String, delimiter ", " by default;
 * {@code DISTINCT(items)}: the items without repeats in first-seen order, a String[] when all
 * are texts, else Object[]; {@code COUNT(items)}: Integer; {@code SUM(items)}: the sum of the
 * items that are not empty (Integer/Long, or Double when one has decimals).</li>
 * </ul>
 *
 * <h2>Table expressions</h2>
 * An expression that names a table column {@code {Table::Column}} is evaluated once per row.
 * {@link #splitExpression} splits off the array function around it: in
 * {@code JOIN(UPPER({pos::art}), '; ')} the per-row part is {@code UPPER({pos::art})} and
 * {@code JOIN({InnerValue}, '; ')} is then evaluated over all row results.
 *
 * <h2>Errors</h2>
 * A malformed expression throws {@link ParseException} with the position (0-based, in the text
 * without the leading "!") as error offset and a message of the form
 * {@code Malformed expression at position 9: ')' expected in "UPPER({a}"}. Unknown function
 * names and wrong argument counts are reported the same way. Errors while evaluating (a text
 * that is no number in arithmetic, a date that does not match) throw
 * {@link IllegalArgumentException} naming the operator or function.
 *
 * <h2>Subclasses</h2>
 * A subclass adds functions by overriding {@link #hasFunction} and {@link #callFunction}, and
 * variables by overriding {@link #getVariable}. The static methods always use this class.
 */
public class ExpressionParser
{
	private static final Logger logger = LoggerFactory.getLogger(ExpressionParser.class);

	/** The functions that take a column of table rows, see {@link #splitExpression}. */
	public static final String[] ARRAY_FUNCTIONS = { "JOIN", "DISTINCT", "COUNT", "SUM" };

	/** Built-in functions with their smallest and largest argument count. */
	private static final Map<String, int[]> FUNCTIONS = new HashMap<String, int[]>();
	static {
		// Name, smallest and largest argument count: "SUBSTR:2:3" allows SUBSTR(s, 1) and
		// SUBSTR(s, 1, 2). Names in upper case, as hasFunction looks them up.
		String[] defs = { "IF:3:3", "INT:1:1", "UPPER:1:1", "LOWER:1:1", "TRIM:1:1", "SUBSTR:2:3", "REPLACE:3:3", "NOW:0:0",
				"TODAY:0:0", "DATE:1:2", "ADDDAYS:2:2", "ADDMONTHS:2:2", "ADDYEARS:2:2", "FORMAT:2:2", "JOIN:1:2",
				"DISTINCT:1:1", "COUNT:1:1", "SUM:1:1" };
		for (String def : defs) {
			String[] p = def.split(":");
			FUNCTIONS.put(p[0], new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
		}
	}

	/**
	 * The tokenizer takes the first entry the text starts with, so "<=" must precede "<" and "=="
	 * must precede "=".
	 */
	private static final String[] OPERATORS = { "<=", ">=", "<>", "!=", "==", "&&", "||", "=", "<", ">", "+", "-", "*", "/", "%", "(", ")", "," };
	private static final List<String> COMPARISONS = Arrays.asList("=", "==", "<>", "!=", "<", "<=", ">", ">=");
	private static final String[] DATE_PATTERNS = { "yyyyMMdd", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"dd.MM.yyyy", "dd.MM.yyyy HH:mm:ss" };
	/**
	 * Has to accept what the tokenizer reads as variables; replaceVariables and
	 * looksLikeExpression rely on it.
	 */
	private static final Pattern VARIABLE_TOKEN = Pattern.compile("\\{[^{}\\r\\n]+\\}|\\[[^\\[\\]\\r\\n]+\\]|<[\\p{L}_$][\\p{L}\\p{N}_$.:\\-]*>");
	/**
	 * The name must start at a word start, so "MYUPPER(" is found as MYUPPER, not as UPPER.
	 */
	private static final Pattern CALL = Pattern.compile("(?<![\\p{L}\\p{N}_])([\\p{L}_][\\p{L}\\p{N}_]*)\\(");
	private static final Pattern INTEGER = Pattern.compile("-?\\d+");

	/**
	 * Used by the static methods; the class holds no state, and each parse builds its own Parser.
	 */
	private static final ExpressionParser DEFAULT = new ExpressionParser();

	public ExpressionParser() {
	}

	/** true when the text is an expression (see the class comment). Never throws. */
	public static boolean isExpression(String text) {
		if (text == null || text.trim().isEmpty())
			return false;
		try {
			// A leading "!" is not stripped here, so "!1+2" does not parse and gives false.
			return DEFAULT.parse(text).m_isCode;
		}
		catch (ParseException ex) {
			return false;
		}
	}

	/**
	 * Always this class, never a subclass's functions or variables.
	 */
	public static Object Eval(String text, ExpressionDictionary dic) throws Exception {
		return DEFAULT.eval(text, dic);
	}

	/** Eval, with the result turned into text by {@link ExpressionUtils#convertToString}. */
	public static String EvalAsString(String text, ExpressionDictionary dic) throws Exception {
		return ExpressionUtils.convertToString(DEFAULT.eval(text, dic));
	}

	/**
	 * Evaluates an expression; plain text comes back unchanged, null as null. A leading "!"
	 * forces evaluation (see the class comment).
	 */
	public Object eval(String text, ExpressionDictionary dic) throws Exception {
		if (text == null)
			return null;
		boolean forced = text.startsWith("!");
		String body = forced ? text.substring(1) : text;
		Parser parser;
		try {
			parser = parse(body);
		}
		catch (ParseException ex) {
			// Without "!" text such as "50 %" stays plain text, while "Invoice {nr}" throws.
			if (forced || looksLikeExpression(body))
				throw ex;
			return text;
		}
		// Parsed, but without variable, call or quoted string: "2024" or "1.10" comes back as the
		// original text, not as a number.
		if (!forced && !parser.m_isCode)
			return text;
		if (logger.isDebugEnabled())
			logger.debug("Evaluating expression " + body);
		// Parsed again on every call; nothing is cached.
		return parser.m_root.eval(dic);
	}

	/**
	 * Replaces every {name}, [name] and &lt;name&gt; in a text that is a key of the dictionary
	 * by the value as text (null as empty text); other tokens stay as they are.
	 */
	public static String replaceVariables(String text, ExpressionDictionary dic) {
		if (text == null || dic == null || dic.isEmpty())
			return text;
		Matcher m = VARIABLE_TOKEN.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String token = m.group();
			String replacement = token;
			// A known key with a null value gives empty text; an unknown token stays as written.
			if (dic.containsKey(token)) {
				replacement = ExpressionUtils.convertToString(dic.get(token));
				if (replacement == null)
					replacement = "";
			}
			// quoteReplacement inserts "$" and "\" of values literally instead of reading them as
			// group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Splits a table expression at the first call of one of the given functions whose first
	 * argument names a table column ({T::c}) and calls none of these functions itself.
	 * InnerExpression is that argument, OuterExpression the expression with the argument replaced
	 * by the placeholder. Without such a call OuterExpression is null and InnerExpression the whole
	 * expression. Only one array function of a table expression is split off.
	 */
	public static ExpressionSplitResult splitExpression(String exp, String[] functions, String placeholder) throws ParseException {
		ExpressionSplitResult ret = new ExpressionSplitResult();
		ret.InnerExpression = exp;
		List<String> names = new ArrayList<String>();
		for (String f : functions)
			names.add(f.toUpperCase());
		// Only tokenized, not parsed, so unknown function names do not stop the split.
		List<Token> tokens = tokenize(exp);
		for (int k = 0; k < tokens.size(); k++) {
			Token t = tokens.get(k);
			if (t.m_kind != Token.FUNCTION || !names.contains(t.m_text.toUpperCase()))
				continue;
			// the first argument runs from after "(" to the first "," or ")" at depth 0
			int depth = 0, j = k + 2;
			boolean hasColumn = false, hasArrayCall = false;
			for (; j < tokens.size() && tokens.get(j).m_kind != Token.END; j++) {
				Token a = tokens.get(j);
				if (a.m_kind == Token.OPERATOR && a.m_text.equals("("))
					depth++;
				else if (a.m_kind == Token.OPERATOR && a.m_text.equals(")") && depth-- == 0)
					break;
				else if (a.m_kind == Token.OPERATOR && a.m_text.equals(",") && depth == 0)
					break;
				else if (a.m_kind == Token.VARIABLE && a.m_text.startsWith("{") && a.m_text.contains("::"))
					hasColumn = true;
				else if (a.m_kind == Token.FUNCTION && names.contains(a.m_text.toUpperCase()))
					hasArrayCall = true;
			}
			// The outer call of JOIN(COUNT({t::c})) is skipped and the search goes on to COUNT. j
			// > k + 2 rejects an empty call such as JOIN().
			if (hasColumn && !hasArrayCall && j > k + 2) {
				// E.g. JOIN(UPPER({pos::art}), '; '): start 5, end 22, inner UPPER({pos::art}),
				// outer JOIN(placeholder, '; ').
				int start = tokens.get(k + 2).m_start, end = tokens.get(j - 1).m_end;
				ret.InnerExpression = exp.substring(start, end);
				ret.OuterExpression = exp.substring(0, start) + placeholder + exp.substring(end);
				break;
			}
		}
		return ret;
	}

	/** Resolves a variable token (with its delimiters); null when the dictionary lacks it. */
	protected Object getVariable(String name, ExpressionDictionary dic) {
		// A null dictionary makes every variable null.
		return dic == null ? null : dic.get(name);
	}

	/** true when a function of this name exists; the name is compared in upper case. */
	protected boolean hasFunction(String name) {
		// Also called with names as written in the text, so any case is accepted.
		return FUNCTIONS.containsKey(name.toUpperCase());
	}

	/**
	 * Calls a function with its evaluated arguments. Built-in argument counts are checked while
	 * parsing; a subclass checks its own. IF never comes here: the parser evaluates only its chosen branch.
	 */
	protected Object callFunction(String name, Object[] args) throws Exception {
		String fn = name.toUpperCase();
		switch (fn) {
		case "INT": {
			// Blank text gives null as well: INT(' ') is null.
			if (args[0] == null || str(args[0]).trim().isEmpty())
				return null;
			Integer i = ExpressionUtils.convertToInt(args[0]);
			if (i == null)
				throw new IllegalArgumentException("INT: '" + str(args[0]) + "' is no number");
			return i;
		}
		case "UPPER":
			return args[0] == null ? null : str(args[0]).toUpperCase();
		case "LOWER":
			return args[0] == null ? null : str(args[0]).toLowerCase();
		case "TRIM":
			return args[0] == null ? null : str(args[0]).trim();
		case "SUBSTR": {
			if (args[0] == null)
				return null;
			String s = str(args[0]);
			// Both ends clipped: SUBSTR('abcdef', 2, 3) gives "cde", start 10 gives "", and a
			// negative length gives "".
			int start = Math.max(0, Math.min(s.length(), intArg(fn, args[1])));
			int end = args.length > 2 ? Math.max(start, Math.min(s.length(), start + intArg(fn, args[2]))) : s.length();
			return s.substring(start, end);
		}
		case "REPLACE": {
			if (args[0] == null)
				return null;
			String old = str(args[1]);
			// String.replace with an empty target would insert the new text between every
			// character, so the text is returned unchanged.
			return old.isEmpty() ? str(args[0]) : str(args[0]).replace(old, str(args[2]));
		}
		case "NOW":
			return new Date();
		case "TODAY": {
			// Midnight in the default time zone.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
		case "DATE":
			return toDate(args[0], args.length > 1 ? str(args[1]) : null);
		case "ADDDAYS":
		case "ADDMONTHS":
		case "ADDYEARS": {
			Date d = toDate(args[0], null);
			if (d == null)
				return null;
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			// Calendar.add keeps the date valid: one month after 31 January gives the last day of
			// February.
			int field = fn.equals("ADDDAYS") ? Calendar.DAY_OF_MONTH : fn.equals("ADDMONTHS") ? Calendar.MONTH : Calendar.YEAR;
			cal.add(field, intArg(fn, args[1]));
			return cal.getTime();
		}
		case "FORMAT":
			return ExpressionUtils.toString(args[0], str(args[1]));
		case "JOIN":
			return ExpressionUtils.join(items(args[0]), args.length > 1 ? str(args[1]) : ", ");
		case "DISTINCT": {
			// Drops repeats by equals in first-seen order: "a" and "A" both stay, and so do
			// Integer 1 and Long 1.
			List<Object> list = new ArrayList<Object>(new LinkedHashSet<Object>(items(args[0])));
			// Any item that is no String, null included, gives Object[].
			for (Object o : list)
				if (!(o instanceof String))
					return list.toArray();
			return list.toArray(new String[0]);
		}
		case "COUNT":
			return items(args[0]).size();
		case "SUM": {
			// Starts as Integer 0, so no items give 0; arithmetic widens to Long or Double as
			// needed. E.g. '1' and '2.5' sum to 3.5.
			Object sum = 0;
			for (Object o : items(args[0])) {
				if (o == null || str(o).trim().isEmpty())
					continue;
				Number n = toNumber(o);
				if (n == null)
					throw new IllegalArgumentException("SUM: '" + str(o) + "' is no number");
				sum = arithmetic("+", sum, n);
			}
			return sum;
		}
		default:
			// Reached for a name that hasFunction accepts but no case here handles.
			throw new IllegalArgumentException("Unknown function " + name);
		}
	}

	// ---- parsing -------------------------------------------------------------------------------

	/** A compiled expression part. */
	private interface Node
	{
		Object eval(ExpressionDictionary dic) throws Exception;
	}

	private static final class Token
	{
		/**
		 * FUNCTION is a name directly followed by "("; every other name, including and, or, not,
		 * true, false and null, is NAME.
		 */
		static final int STRING = 1, NUMBER = 2, VARIABLE = 3, NAME = 4, FUNCTION = 5, OPERATOR = 6, END = 7;
		final int m_kind, m_start, m_end;
		final String m_text;

		Token(int kind, String text, int start, int end) {
			m_kind = kind;
			m_text = text;
			m_start = start;
			m_end = end;
		}
	}

	private Parser parse(String text) throws ParseException {
		Parser p = new Parser(text, tokenize(text));
		p.m_root = p.parseOr();
		Token t = p.peek();
		// Leftover tokens are an error: "1 2" gives "unexpected '2'".
		if (t.m_kind != Token.END)
			throw error(text, t.m_start, "unexpected '" + text.substring(t.m_start, t.m_end) + "'");
		return p;
	}

	private static ParseException error(String text, int pos, String what) {
		// The position becomes the error offset of the exception.
		return new ParseException("Malformed expression at position " + pos + ": " + what + " in \"" + text + "\"", pos);
	}

	private static List<Token> tokenize(String s) throws ParseException {
		List<Token> list = new ArrayList<Token>();
		int i = 0, n = s.length();
		while (true) {
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= n) {
				list.add(new Token(Token.END, "", n, n));
				return list;
			}
			char c = s.charAt(i);
			int start = i;
			// A doubled quote inside the string stands for one quote: 'it''s' gives it's.
			if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				for (i++;; ) {
					if (i >= n)
						throw error(s, start, "string not closed");
					char d = s.charAt(i++);
					if (d != c)
						sb.append(d);
					else if (i < n && s.charAt(i) == c)
						sb.append(s.charAt(i++));
					else
						break;
				}
				list.add(new Token(Token.STRING, sb.toString(), start, i));
			}
			else if (Character.isDigit(c)) {
				// No sign here: "-5" is unary minus applied to 5.
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				// A digit must follow the ".", so "1." reads as 1 followed by an unexpected ".".
				if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
					for (i++; i < n && Character.isDigit(s.charAt(i)); )
						i++;
				list.add(new Token(Token.NUMBER, s.substring(start, i), start, i));
			}
			else if (c == '{' || c == '[') {
				char close = c == '{' ? '}' : ']';
				int j = i + 1;
				// Stops at the same opening character and at line breaks, so "{a{b}" is an error,
				// as the VARIABLE_TOKEN pattern would not match it either.
				while (j < n && s.charAt(j) != close && s.charAt(j) != c && s.charAt(j) != '\n' && s.charAt(j) != '\r')
					j++;
				if (j >= n || s.charAt(j) != close)
					throw error(s, start, "variable not closed with '" + close + "'");
				// "{}" and "[]" are errors.
				if (j == i + 1)
					throw error(s, start, "empty variable name");
				i = j + 1;
				list.add(new Token(Token.VARIABLE, s.substring(start, i), start, i));
			}
			else if (c == '<' && angleVariableEnd(s, i) > 0) {
				i = angleVariableEnd(s, i);
				list.add(new Token(Token.VARIABLE, s.substring(start, i), start, i));
			}
			else if (Character.isLetter(c) || c == '_') {
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
					i++;
				// Only "(" directly after the name makes a call, so "UPPER ({a})" ends in an error
				// at UPPER.
				boolean call = i < n && s.charAt(i) == '(';
				list.add(new Token(call ? Token.FUNCTION : Token.NAME, s.substring(start, i), start, i));
			}
			else {
				String op = null;
				for (String o : OPERATORS)
					if (s.startsWith(o, i)) {
						op = o;
						break;
					}
				// E.g. a lone "!", "." or "&".
				if (op == null)
					throw error(s, i, "unexpected character '" + c + "'");
				i += op.length();
				list.add(new Token(Token.OPERATOR, op, start, i));
			}
		}
	}

	/** End (after the "&gt;") of a &lt;name&gt; variable starting at i, or -1. */
	private static int angleVariableEnd(String s, int i) {
		int j = i + 1;
		// The name must start with a letter, "_" or "$".
		if (j >= s.length() || !(Character.isLetter(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$'))
			return -1;
		for (; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c == '>')
				return j + 1;
			// Any other character, a blank included, means the "<" is no variable.
			if (!(Character.isLetterOrDigit(c) || "_$.:-".indexOf(c) >= 0))
				return -1;
		}
		return -1;
	}

	/** Plain text that does not parse is an error only when it holds a variable or a call. */
	private boolean looksLikeExpression(String text) {
		if (VARIABLE_TOKEN.matcher(text).find())
			return true;
		// Only functions known to hasFunction count, so "Mr(s)" stays plain text.
		Matcher m = CALL.matcher(text);
		while (m.find())
			if (hasFunction(m.group(1)))
				return true;
		return false;
	}

	/** Recursive-descent parser building a tree of {@link Node}s over the tokens of one text. */
	private final class Parser
	{
		final String m_text;
		final List<Token> m_tokens;
		int m_pos;
		Node m_root;
		/** Set by a variable, function call or quoted string: the text is an expression. */
		boolean m_isCode;

		Parser(String text, List<Token> tokens) {
			m_text = text;
			m_tokens = tokens;
		}

		Token peek() {
			return m_tokens.get(m_pos);
		}

		Token next() {
			Token t = m_tokens.get(m_pos);
			// Never moves past END, so peek always has a token to return.
			if (t.m_kind != Token.END)
				m_pos++;
			return t;
		}

		boolean accept(String op) {
			Token t = peek();
			// Word operators (and, or, not) match NAME tokens ignoring case; symbols must match
			// exactly.
			boolean word = Character.isLetter(op.charAt(0));
			if (word ? t.m_kind == Token.NAME && t.m_text.equalsIgnoreCase(op) : t.m_kind == Token.OPERATOR && t.m_text.equals(op)) {
				m_pos++;
				return true;
			}
			return false;
		}

		void expect(String op) throws ParseException {
			if (!accept(op))
				throw error(m_text, peek().m_start, "'" + op + "' expected");
		}

		Node parseOr() throws ParseException {
			Node left = parseAnd();
			while (accept("or") || accept("||")) {
				final Node a = left, b = parseAnd();
				// The right side is evaluated only when the left gives false.
				left = d -> ExpressionUtils.convertToBool(a.eval(d)) || ExpressionUtils.convertToBool(b.eval(d));
			}
			return left;
		}

		Node parseAnd() throws ParseException {
			Node left = parseNot();
			while (accept("and") || accept("&&")) {
				final Node a = left, b = parseNot();
				// The right side is evaluated only when the left gives true.
				left = d -> ExpressionUtils.convertToBool(a.eval(d)) && ExpressionUtils.convertToBool(b.eval(d));
			}
			return left;
		}

		Node parseNot() throws ParseException {
			if (accept("not")) {
				final Node a = parseNot();
				return d -> !ExpressionUtils.convertToBool(a.eval(d));
			}
			return parseComparison();
		}

		Node parseComparison() throws ParseException {
			final Node a = parseAdditive();
			Token t = peek();
			// One comparison per operand pair: in "a = b = c" the second "=" is left over and
			// parse reports it.
			if (t.m_kind == Token.OPERATOR && COMPARISONS.contains(t.m_text)) {
				next();
				final Node b = parseAdditive();
				final String op = t.m_text;
				return d -> compare(op, a.eval(d), b.eval(d));
			}
			return a;
		}

		Node parseAdditive() throws ParseException {
			Node left = parseMultiplicative();
			// Left to right: 10 - 2 - 3 gives 5.
			for (Token t = peek(); t.m_kind == Token.OPERATOR && (t.m_text.equals("+") || t.m_text.equals("-")); t = peek()) {
				next();
				final Node a = left, b = parseMultiplicative();
				final String op = t.m_text;
				left = d -> arithmetic(op, a.eval(d), b.eval(d));
			}
			return left;
		}

		Node parseMultiplicative() throws ParseException {
			Node left = parseUnary();
			for (Token t = peek(); t.m_kind == Token.OPERATOR && "*/%".contains(t.m_text); t = peek()) {
				next();
				final Node a = left, b = parseUnary();
				final String op = t.m_text;
				left = d -> arithmetic(op, a.eval(d), b.eval(d));
			}
			return left;
		}

		Node parseUnary() throws ParseException {
			if (accept("-")) {
				final Node a = parseUnary();
				// 0 - a, so text that converts is accepted: -'5' gives -5.
				return d -> arithmetic("-", 0, a.eval(d));
			}
			return parsePrimary();
		}

		Node parsePrimary() throws ParseException {
			Token t = next();
			switch (t.m_kind) {
			case Token.NUMBER: {
				final Object v;
				try {
					// Long.parseLong fails above the long range, e.g. on 99999999999999999999.
					v = number(t.m_text);
				}
				catch (NumberFormatException ex) {
					throw error(m_text, t.m_start, "number too large '" + t.m_text + "'");
				}
				return d -> v;
			}
			case Token.STRING: {
				// A quoted string alone, such as 'abc', makes the text an expression.
				m_isCode = true;
				final String v = t.m_text;
				return d -> v;
			}
			case Token.VARIABLE: {
				m_isCode = true;
				final String name = t.m_text;
				return d -> getVariable(name, d);
			}
			case Token.FUNCTION:
				return parseCall(t);
			case Token.NAME: {
				String w = t.m_text.toLowerCase();
				// These words and numbers leave m_isCode unset, so "true" alone stays plain text.
				if (w.equals("true") || w.equals("false")) {
					final Boolean v = Boolean.valueOf(w);
					return d -> v;
				}
				if (w.equals("null"))
					return d -> null;
				throw error(m_text, t.m_start, "unexpected word '" + t.m_text + "'");
			}
			case Token.OPERATOR:
				if (t.m_text.equals("(")) {
					// Parentheses do not set m_isCode: "(1+2)" stays plain text.
					Node inner = parseOr();
					expect(")");
					return inner;
				}
				throw error(m_text, t.m_start, "unexpected '" + t.m_text + "'");
			default:
				throw error(m_text, t.m_start, "expression ends too early");
			}
		}

		Node parseCall(Token t) throws ParseException {
			final String name = t.m_text.toUpperCase();
			// hasFunction may be overridden, so a subclass's functions parse here too.
			if (!hasFunction(name))
				throw error(m_text, t.m_start, "unknown function '" + t.m_text + "'");
			expect("(");
			List<Node> args = new ArrayList<Node>();
			if (!accept(")")) {
				do
					args.add(parseOr());
				while (accept(","));
				expect(")");
			}
			// Null for functions a subclass adds; their counts are checked in its callFunction.
			int[] count = FUNCTIONS.get(name);
			if (count != null && (args.size() < count[0] || args.size() > count[1]))
				throw error(m_text, t.m_start, name + " takes " + (count[0] == count[1] ? "" + count[0] : count[0] + " to " + count[1]) + " arguments, not " + args.size());
			// Set for every call, so NOW() alone is an expression.
			m_isCode = true;
			final Node[] a = args.toArray(new Node[0]);
			if (name.equals("IF"))
				return d -> ExpressionUtils.convertToBool(a[0].eval(d)) ? a[1].eval(d) : a[2].eval(d);
			return d -> {
				Object[] values = new Object[a.length];
				for (int i = 0; i < a.length; i++)
					values[i] = a[i].eval(d);
				return callFunction(name, values);
			};
		}
	}

	// ---- evaluation helpers --------------------------------------------------------------------

	private static String str(Object o) {
		String s = ExpressionUtils.convertToString(o);
		// Null becomes empty text.
		return s == null ? "" : s;
	}

	private static Object number(String text) {
		if (text.indexOf('.') >= 0)
			return Double.valueOf(text);
		long l = Long.parseLong(text);
		// Integer when the value fits, else Long: "12" gives Integer, "2147483648" Long.
		return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
	}

	/** The value as Number: numbers themselves, text that converts; else null. */
	private static Number toNumber(Object o) {
		if (o instanceof Number)
			return (Number) o;
		// Dates and booleans never count as numbers.
		if (o == null || o instanceof Date || o instanceof Boolean)
			return null;
		String s = str(o).trim();
		// At most 18 characters cannot overflow a long; longer integer text is read as a double.
		if (INTEGER.matcher(s).matches() && s.length() < 19)
			return (Number) number(s);
		return ExpressionUtils.convertToDouble(s);
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static int intArg(String fn, Object o) {
		Integer i = ExpressionUtils.convertToInt(o);
		if (i == null)
			throw new IllegalArgumentException(fn + ": '" + str(o) + "' is no number");
		return i;
	}

	private static Object arithmetic(String op, Object a, Object b) {
		// "+" joins text unless both are already numbers: '1' + 2 gives "12", null + 1 gives "1".
		if (op.equals("+") && !(a instanceof Number && b instanceof Number))
			return str(a) + str(b);
		Number x = toNumber(a), y = toNumber(b);
		if (x == null || y == null)
			throw new IllegalArgumentException("Operator '" + op + "' needs numbers, not '" + str(x == null ? a : b) + "'");
		if (isIntegral(x) && isIntegral(y)) {
			// Integer "/" cuts toward zero (-7 / 2 gives -3); a zero divisor throws
			// ArithmeticException, while the double branch gives Infinity or NaN.
			long l = x.longValue(), r = y.longValue(), v;
			switch (op) {
			case "+": v = l + r; break;
			case "-": v = l - r; break;
			case "*": v = l * r; break;
			case "/": v = l / r; break;
			default: v = l % r; break;
			}
			// Narrowed back when it fits: 2147483647 + 1 gives Long 2147483648.
			return v == (int) v ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
		}
		double l = x.doubleValue(), r = y.doubleValue();
		switch (op) {
		case "+": return l + r;
		case "-": return l - r;
		case "*": return l * r;
		case "/": return l / r;
		default: return l % r;
		}
	}

	private static Boolean compare(String op, Object a, Object b) {
		int c;
		Number x, y;
		if (a instanceof Date && b instanceof Date)
			c = ((Date) a).compareTo((Date) b);
		else if ((a instanceof Number || b instanceof Number) && (x = toNumber(a)) != null && (y = toNumber(b)) != null)
			c = isIntegral(x) && isIntegral(y) ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
		else
			c = str(a).compareToIgnoreCase(str(b));
		switch (op) {
		case "<": return c < 0;
		case "<=": return c <= 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		case "<>":
		case "!=": return c != 0;
		// Covers "=" and "==".
		default: return c == 0;
		}
	}

	/** The items of an array or collection; a single value is one item, null none. */
	private static List<Object> items(Object o) {
		if (o == null)
			return Collections.emptyList();
		// String[] is an Object[]; a primitive array such as int[] counts as one item.
		if (o instanceof Object[])
			return Arrays.asList((Object[]) o);
		if (o instanceof Collection)
			return new ArrayList<Object>((Collection<?>) o);
		return Collections.singletonList(o);
	}

	private static Date toDate(Object value, String pattern) {
		if (value instanceof Date)
			return (Date) value;
		String s = str(value).trim();
		if (s.isEmpty())
			return null;
		for (String p : pattern != null ? new String[] { pattern } : DATE_PATTERNS) {
			// A new instance per call, as SimpleDateFormat instances must not be shared between
			// threads.
			SimpleDateFormat fmt = new SimpleDateFormat(p);
			// Strict, so "31.02.2024" is rejected instead of rolling over into March.
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(s, pos);
			// The whole text must be read: "20240131120000" fails yyyyMMdd and matches
			// yyyyMMddHHmmss.
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		throw new IllegalArgumentException("DATE: '" + s + "' is no date" + (pattern != null ? " of the form '" + pattern + "'" : ""));
	}
}
