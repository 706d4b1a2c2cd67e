/*
 * Writes the text after a value's last dot as a quoted JSON string, so "class a.b.Foo" is written
 * as "Foo".
 */
package at.elo.remoting;

import flexjson.JSONContext;
import flexjson.transformer.Transformer;

public class EloJSONClassTransformer implements Transformer {
	@Override
	public void transform(Object value) {
		int lastDot = value.toString().lastIndexOf('.');
		if (lastDot > 0) {
			String cn = value.toString().substring(lastDot + 1);
			JSONContext.get().write("\"" + cn + "\"");
		} else {
			// When there is no dot past the first character, the raw text is written unquoted.
			JSONContext.get().write(value.toString());
		}
	}
}
