/*
 * Renders templates through HandlebarsWrapper against a map of values. It checks the ifCond
 * comparison helper, including its else branch, and the formatDate helper.
 */
package eu.fenvatia.elo.handlebars;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HandlebarsWrapperTest {

	@Test
	public void templateUsesTheHelpers() throws Exception {
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("name", "ACME");
		root.put("count", 3);
		root.put("date", new Date(0));
		String template = "{{name}}: {{#ifCond count '>' 2}}many{{else}}few{{/ifCond}}"
				+ " {{#ifCond name '==' 'ACME'}}known{{/ifCond}} {{formatDate date 'yyyy'}}";
		String out = new HandlebarsWrapper(template, root).compile().toString();
		// Count 3 is above 2, giving many, and the name matches, giving known.
		assertEquals("ACME: many known " + new java.text.SimpleDateFormat("yyyy").format(new Date(0)), out);
		root.put("count", 1);
		// With count 1 the comparison fails and the else branch renders few.
		assertEquals("ACME: few", new HandlebarsWrapper("{{name}}: {{#ifCond count '>' 2}}many{{else}}few{{/ifCond}}", root).compile().toString());
	}
}
