/*
 * Exercises ExpressionParser through its static Eval, EvalAsString and isExpression, through
 * instance eval, and through a subclass. Dictionaries come from dic, whose keys keep their
 * delimiters. The tests cover variable lookup, plain text returned unchanged, forced evaluation
 * with "!", operators and comparison rules, date functions, and splitting an array function into a
 * per-row inner part and an outer part. They also check token replacement in text, and
 * ParseException offsets and messages for broken input.
 */
package eu.fenvatia.parsers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ExpressionParserTest {

	/**
	 * Reads alternating key and value arguments; keys must be Strings, and an odd count runs past
	 * the end of the array.
	 */
	private static ExpressionDictionary dic(Object... keysAndValues) {
		ExpressionDictionary d = new ExpressionDictionary();
		for (int i = 0; i < keysAndValues.length; i += 2)
			d.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return d;
	}

	/**
	 * Formats a java.util.Date result as yyyy-MM-dd; any other result type fails the cast.
	 */
	private static String ymd(Object date) {
		return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
	}

	/** A subclass adds a function through the protected hooks. */
	static class TwiceParser extends ExpressionParser {
		/**
		 * The name check ignores case, and all base functions stay known.
		 */
		@Override
		protected boolean hasFunction(String name) {
			return name.equalsIgnoreCase("TWICE") || super.hasFunction(name);
		}

		@Override
		protected Object callFunction(String name, Object[] args) throws Exception {
			if (name.equalsIgnoreCase("TWICE"))
				return ExpressionUtils.convertToString(args[0]) + ExpressionUtils.convertToString(args[0]);
			return super.callFunction(name, args);
		}
	}

	@Test
	public void variablesKeepDelimitersAndCase() throws Exception {
		String[] multi = { "a", "b" };
		// Each key includes its delimiters: {} and [] and <>.
		ExpressionDictionary d = dic("{Invoice_No}", "R-1", "[DEST]", "mapped", "<MyVar>", "var", "{$MetaFileName}", "x.xml",
				"{Environment.Db}", "jdbc:x", "{multi}", multi);
		assertEquals("R-1", ExpressionParser.Eval("{Invoice_No}", d));
		assertEquals("mapped", ExpressionParser.Eval("[DEST]", d));
		assertEquals("var", ExpressionParser.Eval("<MyVar>", d));
		assertEquals("jdbc:x", ExpressionParser.Eval("{Environment.Db}", d));
		// the delimiters belong to the key: {DEST} is not [DEST]
		assertNull(ExpressionParser.Eval("{DEST}", d));
		// An array value comes back as the very same instance, not a copy.
		assertTrue(ExpressionParser.Eval("{multi}", d) == multi);
		// a stored object's key [dest] (put lower-case) does not replace the mapped [DEST]
		d.put("[dest]", "stored");
		assertEquals("mapped", ExpressionParser.Eval("[DEST]", d));
		assertEquals("stored", ExpressionParser.Eval("[dest]", d));
		// A clone compares equal to its source.
		assertEquals(d, ((ExpressionDictionary) d.clone()));
		// as a process environment: values as text, null values left out
		d.put("{none}", null);
		// Array values become text joined with "¶".
		assertEquals("a¶b", d.toStringMap().get("{multi}"));
		assertFalse(d.toStringMap().containsKey("{none}"));
	}

	@Test
	public void plainTextComesBackAsItself() throws Exception {
		// None of these counts as an expression. Each one comes back unchanged from all three
		// entry points, even though some contain operators, quotes, parentheses or dates.
		String[] plain = { "order_head.order_class_cd=WABS", "#yyyy/#MM", "Invoices 2024", "2024-01", "01", "1.10", "true",
				"Bob's files", "Invoices (2024)", "*.pdf", "" };
		for (String p : plain) {
			assertFalse(p, ExpressionParser.isExpression(p));
			assertEquals(p, ExpressionParser.Eval(p, dic()));
			assertEquals(p, new ExpressionParser().eval(p, dic()));
			assertEquals(p, ExpressionParser.EvalAsString(p, dic()));
		}
		assertNull(ExpressionParser.Eval(null, dic()));
		// A variable, a function call, a quoted literal, a comparison and a variable with
		// arithmetic each count as an expression.
		for (String e : new String[] { "{a}", "NOW()", "'x'", "[a] = 'b'", "<v> + 1" })
			assertTrue(e, ExpressionParser.isExpression(e));
	}

	@Test
	public void exclamationForcesEvaluation() throws Exception {
		// With "!" the text is evaluated and gives the Integer 3; without it, "1+2" stays plain
		// text.
		assertEquals(3, ExpressionParser.Eval("!1+2", dic()));
		assertEquals("1+2", ExpressionParser.Eval("1+2", dic()));
		// a function only the subclass knows is no expression for the static check; "!" evaluates it
		ExpressionParser twice = new TwiceParser();
		assertFalse(ExpressionParser.isExpression("TWICE({a})"));
		assertEquals("xx", twice.eval("!TWICE({a})", dic("{a}", "x")));
		// UPPER makes the whole text an expression, so TWICE is evaluated inside it without "!".
		assertEquals("XX", twice.eval("UPPER(TWICE({a}))", dic("{a}", "x")));
		try {
			// Forced evaluation of a bare word is a syntax error.
			ExpressionParser.Eval("!Invoices", dic());
			fail("forced plain text must be an error");
		} catch (ParseException expected) {
		}
	}

	@Test
	public void operatorsAndTypes() throws Exception {
		// All values are text except {$Index}, which is the Integer 3.
		ExpressionDictionary d = dic("{nr}", "42", "{qty}", "5", "{class}", "WABS", "{n}", "10", "{$Index}", 3);
		// Single and double quotes both delimit string literals.
		assertEquals("Invoice_42.pdf", ExpressionParser.Eval("'Invoice_' + {nr} + \".pdf\"", d));
		// A doubled single quote stands for one quote inside a literal.
		assertEquals("it's", ExpressionParser.Eval("'it''s'", d));
		// text + number concatenates, INT makes a number
		assertEquals("51", ExpressionParser.Eval("{qty} + 1", d));
		assertEquals(6, ExpressionParser.Eval("INT({qty}) + 1", d));
		// An Integer variable takes part in arithmetic: 3 + 1 = 4.
		assertEquals(4, ExpressionParser.Eval("{$Index} + 1", d));
		// * binds tighter than +: 1 + 2 * 3 = 7, while the parentheses on the next line give 9.
		assertEquals(7, ExpressionParser.Eval("1 + 2 * INT('3')", d));
		assertEquals(9, ExpressionParser.Eval("(1 + 2) * INT('3')", d));
		// Integer division truncates (7 / 2 = 3), while a double operand gives 3.5.
		assertEquals(3, ExpressionParser.Eval("INT('7') / 2", d));
		assertEquals(3.5, ExpressionParser.Eval("INT('7') / 2.0", d));
		// -42 / 20 = -2.1 truncates toward zero, giving -2.
		assertEquals(-2, ExpressionParser.Eval("-INT({nr}) / 20", d));
		// comparisons: text ignores case, numbers compare as numbers, null is empty text
		assertEquals(Boolean.TRUE, ExpressionParser.Eval("{class} = 'wabs'", d));
		assertEquals(Boolean.FALSE, ExpressionParser.Eval("{class} <> 'WABS'", d));
		assertEquals(Boolean.TRUE, ExpressionParser.Eval("{n} > 5", d));
		// '5' is text, so the values compare as text, and "10" sorts before "5".
		assertEquals(Boolean.FALSE, ExpressionParser.Eval("{n} > '5'", d));
		assertEquals(Boolean.TRUE, ExpressionParser.Eval("{missing} = ''", d));
		// boolean operators and precedence: not > and > or
		assertEquals(Boolean.TRUE, ExpressionParser.Eval("{nr} = 42 or {class} = 'x' and not {qty} = 5", d));
		// Read as (not {class} = 'WABS') || false, which gives false || false.
		assertEquals(Boolean.FALSE, ExpressionParser.Eval("not {class} = 'WABS' || false", d));
		// Both {a} and {b} are missing; && and || work like and and or, and OR ignores case.
		assertEquals(Boolean.TRUE, ExpressionParser.Eval("{a} = '' && ({b} = 'x' OR true)", d));
		// A missing variable equals null.
		assertTrue(ExpressionUtils.convertToBool(ExpressionParser.Eval("[x] = null", d)));
		// integer results (ObjectType), IF evaluates only its branch
		assertEquals(254, ExpressionUtils.convertToInt(ExpressionParser.Eval("IF({class} = 'WABS', 254, INT('bad'))", d)).intValue());
		try {
			// Valid syntax with text operands fails at run time with IllegalArgumentException
			// rather than ParseException.
			ExpressionParser.Eval("{class} - 1", d);
			fail("arithmetic on text must fail");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("42¶43", ExpressionUtils.convertToString(new String[] { "42", "43" }));
		// Traced: 'r_' + 42 gives "r_42", UPPER gives "R_42", and REPLACE gives "R-42".
		assertEquals("R-42", ExpressionParser.EvalAsString("REPLACE(UPPER('r_' + {nr}), '_', '-')", d));
	}

	@Test
	public void datesAreJavaUtilDates() throws Exception {
		// {$XDate} is 2024-03-05, held as a Date rather than text.
		Date xdate = new SimpleDateFormat("yyyyMMdd").parse("20240305");
		ExpressionDictionary d = dic("{de}", "31.12.2024", "{us}", "12/31/2024", "{iso}", "20240229", "{$XDate}", xdate);
		assertEquals("2024-12-31", ymd(ExpressionParser.Eval("DATE({de}, 'dd.MM.yyyy')", d)));
		assertEquals("2024-12-31", ymd(ExpressionParser.Eval("DATE({us}, 'MM/dd/yyyy')", d)));
		// Without a pattern, "20240229" is read as yyyyMMdd.
		assertEquals("2024-02-29", ymd(ExpressionParser.Eval("DATE({iso})", d)));
		assertEquals("2034-03-05", ymd(ExpressionParser.Eval("ADDYEARS({$XDate}, 10)", d)));
		// 2024-12-31 plus 30 days is 2025-01-30.
		assertEquals("2025-01-30", ymd(ExpressionParser.Eval("ADDDAYS(DATE({de}, 'dd.MM.yyyy'), 30)", d)));
		// Takes text directly: 2024-02-29 plus one month is 2024-03-29.
		assertEquals("2024-03-29", ymd(ExpressionParser.Eval("ADDMONTHS({iso}, 1)", d)));
		assertEquals("2024/03", ExpressionParser.EvalAsString("FORMAT({$XDate}, 'yyyy/MM')", d));
		assertTrue(ExpressionParser.Eval("NOW()", d) instanceof Date);
		assertEquals(Boolean.TRUE, ExpressionParser.Eval("{$XDate} < TODAY()", d));
		// A missing variable gives a null date, not an error.
		assertNull(ExpressionParser.Eval("DATE({missing})", d));
		try {
			// Text that fits no pattern fails with IllegalArgumentException.
			ExpressionParser.Eval("DATE({de})", dic("{de}", "31/12/2024"));
			fail("a text that is no date must fail");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void arrayFunctionsOverTableRows() throws Exception {
		// The argument of the array function becomes the per-row inner part, and the outer part
		// gets the placeholder in its place.
		ExpressionSplitResult res = ExpressionParser.splitExpression("JOIN(UPPER({pos::art}), '; ')", ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");
		assertEquals("UPPER({pos::art})", res.InnerExpression);
		assertEquals("JOIN({InnerValue}, '; ')", res.OuterExpression);
		// rows are bound lower-case, as the XML import does
		ExpressionParser parser = new ExpressionParser();
		// The inner part is evaluated once per row, and the results are bound as one array under
		// the placeholder.
		Object[] rows = new Object[3];
		String[] arts = { "a", "b", "a" };
		for (int i = 0; i < arts.length; i++)
			rows[i] = parser.eval(res.InnerExpression, dic("{pos::art}", arts[i]));
		ExpressionDictionary inner = dic("{InnerValue}", rows);
		assertEquals("A; B; A", parser.eval(res.OuterExpression, inner));
		// Duplicates are dropped in order of first appearance: A, B, A gives A, B.
		assertArrayEquals(new String[] { "A", "B" }, (String[]) parser.eval("DISTINCT({InnerValue})", inner));
		assertEquals(2, parser.eval("COUNT(DISTINCT({InnerValue}))", inner));
		// "1" + 2.5 gives 3.5, and the empty text adds nothing.
		assertEquals(3.5, parser.eval("SUM({InnerValue})", dic("{InnerValue}", new Object[] { "1", 2.5, "" })));
		// Integer and numeric text give the Integer 3.
		assertEquals(3, parser.eval("SUM({InnerValue})", dic("{InnerValue}", new Object[] { 1, "2" })));
		// Without a separator, JOIN uses ", ".
		assertEquals("A, B", parser.eval("JOIN({InnerValue})", dic("{InnerValue}", new String[] { "A", "B" })));
		// the innermost array function takes the rows; without one there is no outer part
		res = ExpressionParser.splitExpression("'n=' + COUNT(DISTINCT({p::a}))", ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");
		assertEquals("{p::a}", res.InnerExpression);
		assertEquals("'n=' + COUNT(DISTINCT({InnerValue}))", res.OuterExpression);
		// With no array function the inner part is the whole text and the outer part is null.
		res = ExpressionParser.splitExpression("UPPER({p::a})", ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");
		assertNull(res.OuterExpression);
		assertEquals("UPPER({p::a})", res.InnerExpression);
		assertArrayEquals(new Object[] { "x", "y" }, ExpressionUtils.distinct(new String[] { "x", "y", "x" }));
	}

	@Test
	public void replaceVariablesReplacesKnownTokensOnly() {
		// <v> is bound to null.
		ExpressionDictionary d = dic("{Id}", 7, "[Y]", "b", "{Environment.Db}", "prod", "<v>", null);
		// Only known variables are replaced; {unknown} and the lone < and >= stay as they are.
		assertEquals("where id = 7 and y = 'b' and z = {unknown} and a < c >= d",
				ExpressionParser.replaceVariables("where id = {Id} and y = '[Y]' and z = {unknown} and a < c >= d", d));
		// Backslashes around a token are left alone.
		assertEquals("C:\\prod\\in", ExpressionParser.replaceVariables("C:\\{Environment.Db}\\in", d));
		// A null value is replaced by nothing.
		assertEquals("()", ExpressionParser.replaceVariables("(<v>)", d));
	}

	@Test
	public void malformedExpressionsGiveParseException() throws Exception {
		// Each case holds the input, the expected error offset and the message. For example,
		// "UPPER({a}" is 9 characters long, so the missing ')' is reported at 9. The unclosed
		// quote in "{a} + 'b" and the brace in "{a} = {b" are both at 6.
		String[][] cases = { { "UPPER({a}", "9", "')' expected" }, { "{a} +", "5", "expression ends too early" },
				{ "Invoice {nr}", "0", "unexpected word 'Invoice'" }, { "!NOSUCH({a})", "0", "unknown function 'NOSUCH'" },
				{ "{a} + 'b", "6", "string not closed" }, { "UPPER({a}, 'x')", "0", "UPPER takes 1 arguments, not 2" },
				{ "{a} = {b", "6", "variable not closed with '}'" } };
		for (String[] c : cases) {
			// isExpression reports malformed text as no expression rather than throwing.
			assertFalse(c[0], ExpressionParser.isExpression(c[0]));
			try {
				new ExpressionParser().eval(c[0], dic());
				fail(c[0]);
			} catch (ParseException ex) {
				assertEquals(c[0], Integer.parseInt(c[1]), ex.getErrorOffset());
				// Messages read "Malformed expression at position <offset>: <reason> in \"..."."
				assertTrue(ex.getMessage(), ex.getMessage().startsWith("Malformed expression at position " + c[1] + ": " + c[2] + " in \""));
			}
		}
	}
}
