/*
 * Turns a Sord into a flat JSON object for Gson. Fixed header properties (name, description, type,
 * kind, dates and owner) are written first. Each index key that has data then becomes a property
 * named "ObjKey." followed by the key's name. getGson returns a pretty-printing Gson with this
 * serializer registered, so a Sord serialized through it always gets this shape.
 */
package eu.fenvatia.elo.easyapi.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import java.lang.reflect.Type;

public class SordSerializer implements JsonSerializer<Sord>
{
	
	@Override
	public JsonElement serialize(Sord value, Type type, JsonSerializationContext jsonSerializationContext)
	{
		JsonObject ret = new JsonObject();
		ret.addProperty("Name", value.getName());
		ret.addProperty("Description", value.getDesc());
		ret.addProperty("Type", value.getType());
		ret.addProperty("Kind", value.getKind());
		ret.addProperty("XDate", value.getXDateIso());
		ret.addProperty("IDate", value.getIDateIso());
		ret.addProperty("OwnerName", value.getOwnerName());
		ret.addProperty("OwnerId", value.getOwnerId());
		
		// Keys with null or empty data are skipped. A single value is written as a plain string,
		// so {"a"} gives "ObjKey.X": "a". Several values become a JSON array, so {"a","b"} gives
		// ["a","b"]. If two keys share a name, the later one replaces the earlier property in the
		// JsonObject.
		if (value.getObjKeys() != null)
		{
			for (ObjKey objKey : value.getObjKeys())
			{
				String[] objKeyValues = objKey.getData();
				if (objKeyValues != null && objKeyValues.length != 0)
				{
					if (objKeyValues.length != 1)
					{
						JsonArray jsonDataArray = new JsonArray();
						for (String item : objKeyValues)
						{
							JsonPrimitive element = new JsonPrimitive(item);							
							jsonDataArray.add(element);
						}
						ret.add("ObjKey." + objKey.getName(), jsonDataArray);
					}
					else
					{
						ret.addProperty("ObjKey." + objKey.getName(), objKeyValues[0]);
					}
				}
			}
		}
		return ret;
	}
	
	
	public static Gson getGson() 
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Sord.class, new SordSerializer());
		gsonBuilder.setPrettyPrinting();
		return gsonBuilder.create();
	}

	
}
