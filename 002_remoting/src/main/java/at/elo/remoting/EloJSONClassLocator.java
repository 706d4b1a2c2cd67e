/*
 * A flexjson class locator that takes the binder's current source as a string key and returns the
 * type of the first parameter of the given method whose name matches it case-insensitively.
 */
package at.elo.remoting;

import flexjson.ClassLocator;
import flexjson.ObjectBinder;
import flexjson.Path;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class EloJSONClassLocator implements ClassLocator {

	private Method method;

	public EloJSONClassLocator() {
		super();
	}

	public EloJSONClassLocator(Method mtd) {
		this.method = mtd;
	}

	@Override
	public Class locate(ObjectBinder context, Path currentPath) throws ClassNotFoundException {
		// The result stays null when no method was supplied or when no parameter name matches.
		Class ret = null;
		String key = (String) context.getSource();
		if (method != null) {
			for (Parameter p : method.getParameters()) {
				String paramName = p.getName();
				if (paramName.equalsIgnoreCase(key)) {
					ret = p.getType();
					break;
				}
			}
		}

		return ret;
	}

}
