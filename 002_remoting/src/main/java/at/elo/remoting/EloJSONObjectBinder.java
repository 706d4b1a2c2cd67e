/*
 * A flexjson object factory whose instantiate method returns null for every value and every type.
 */
package at.elo.remoting;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;

public class EloJSONObjectBinder implements ObjectFactory {

	@Override
	public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
		return null;
	}

}
