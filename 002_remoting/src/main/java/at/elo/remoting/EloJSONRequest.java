/*
 * Turns one HTTP request into a reflective call on a service object and writes the result as JSON.
 * The last segment of the URL path chooses a public method whose first parameter is a
 * SOAPCallCookie. The request fields of an EloJSONRequest are filled either from a POST JSON body
 * or from underscore-pathed query parameters. Each parameter of the method is then fed by calling
 * the getter that matches its name. The properties of this class therefore form the vocabulary of
 * parameter names that service methods can use.
 */
package at.elo.remoting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.fenvatia.net.soap.SOAPCallCookie;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EloJSONRequest {

	private String userName = null;
	private String methodName = null;
	private EloObject eloObject = null;
	private HttpServletRequest request = null;
	private EloSearchDataHolder searchResultQuery = null;
	private EloAction eloAction = null;
	private EloSchemaInfo schemaInfo = null;
	private EloUserInfoHolder userInfo = null;
	private String password = null;

	protected static Logger log = LoggerFactory.getLogger(EloJSONRequest.class);

	public static void handleFromRequest(HttpServletRequest request, HttpServletResponse resp,
			EloServiceObject servObject) throws ServletException, IOException {
		// Date parameters choose a format by length: a value longer than 8 characters uses
		// yyyyMMddHHmmss, and any other uses yyyyMMdd.
		ArrayList<DateFormat> alDateFormat = new ArrayList<DateFormat>();
		alDateFormat.add(new SimpleDateFormat("yyyyMMddHHmmss"));
		alDateFormat.add(new SimpleDateFormat("yyyyMMdd"));
		String method = request.getMethod();
		String requestURI = request.getRequestURL().toString();
		// For ".../json/getObject" the text after the last slash, "getObject", is the method name;
		// the query string is not part of getRequestURL.
		String serviceMethod = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		Method mtd = null;
		resp.setHeader("Access-Control-Allow-Origin", "*");
		resp.setHeader("Content-Type", "application/json");
		for (Method m : servObject.getClass().getMethods()) {
			// The first public method with the same name ignoring case and a SOAPCallCookie first
			// parameter is used, and the order in which getMethods returns them is unspecified.
			if (m.getName().equalsIgnoreCase(serviceMethod) && m.getParameterCount() > 0 && m.getParameterTypes()[0] == SOAPCallCookie.class) {
				mtd = m;
				break;
			}
		}
		if (mtd == null) {
			throw new ServletException("Unknown method " + serviceMethod);
		}
		EloJSONRequest jsonRequest = null;
		if (method.equalsIgnoreCase("POST")) {
			// everything gets deserialized from the post data
			StringBuilder sb = new StringBuilder();
			String line = null;
			BufferedReader reader = request.getReader();
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with newlines only so that the whole body can be parsed as a
				// single JSON text.
				sb.append(line + "\n");
			}
			reader.close();
			try {
				JSONDeserializer<EloJSONRequest> ser = new JSONDeserializer<EloJSONRequest>();
				DateTransformer DATE_TRANSFORMER = new DateTransformer("yyyyMMddHHmmss");
				JsonElement tree = new JsonParser().parse(sb.toString());
				// The "class" keys are stripped at every depth before flexjson binds the tree onto
				// EloJSONRequest, using the yyyyMMddHHmmss pattern for dates.
				removeClassAttributes(tree);
				jsonRequest = ser.use(null, EloJSONRequest.class).use(Date.class, DATE_TRANSFORMER)
						.deserialize(tree.toString());
			} catch (Exception ex) {
				// The raw body is logged before the parse failure propagates.
				log.error("Error parsing incoming JSON: " + sb.toString(), ex);
				throw ex;
			}

		} else {

			jsonRequest = new EloJSONRequest();
			try {
				Map<String, String[]> paraMap = request.getParameterMap();
				for (Map.Entry<String, String[]> entry : paraMap.entrySet()) {
					Object targetObj = jsonRequest;
					// parameter names like "a_b_c" address nested properties
					String[] path = entry.getKey().split("_");
					// Only the first value of a repeated parameter is used.
					String val = entry.getValue()[0];
					for (int i = 0; i < path.length; i++) {
						Method getterMethod = getGetterMethod(path[i], targetObj.getClass());
						Method setterMethod = getSetterMethod(path[i], targetObj.getClass());
						Class retType = null;
						// A segment that lacks a getter or setter is skipped, so the next segment
						// applies to the same object; getClass is excluded because it is declared
						// by Object.
						if (getterMethod != null && setterMethod != null && getterMethod.getDeclaringClass() != Object.class) {
							retType = getterMethod.getReturnType();
							// Enums, dates, int, boolean and long are converted; String and other
							// primitives receive the raw string, which Method.invoke rejects with
							// IllegalArgumentException for a non-String type.
							if (retType.isPrimitive() || retType.equals(String.class) || retType.isEnum() || retType.equals(Date.class)) {
								Object oval = val;
								if (retType.isEnum()) {
									oval = Enum.valueOf(retType, val);
								} else if (retType.equals(Date.class)) {
									oval = alDateFormat.get(val.length() > 8 ? 0 : 1).parse(val);
								} else if (retType.equals(int.class)) {
									oval = Integer.parseInt(val);
								} else if (retType.equals(boolean.class)) {
									oval = Boolean.parseBoolean(val);
								} else if (retType.equals(long.class)) {
									oval = Long.parseLong(val);
								}
								setterMethod.invoke(targetObj, oval);
							} else {
								Object tmp = getterMethod.invoke(targetObj);
								if (tmp == null) {
									// Intermediate objects are built through their no-argument
									// constructors so that deeper path segments have an object to
									// set on.
									tmp = retType.newInstance();
									setterMethod.invoke(targetObj, tmp);
								}
								targetObj = tmp;
							}
						}
					}
				}
			} catch (IllegalAccessException | IllegalArgumentException | ParseException
					| InvocationTargetException | InstantiationException e) {
				throw new ServletException(e);
			}
		}

		// The request must be attached before the parameter getters run, because getCallCookie
		// wraps it.
		jsonRequest.request = request;
		Object[] parameters = new Object[mtd.getParameterCount()];
		int idx = 0;
		for (Parameter p : mtd.getParameters()) {
			// A parameter named callCookie maps to getCallCookie, and the matching ignores case;
			// this relies on reflection returning real parameter names.
			String getterName = "get" + p.getName();
			Method getterMethod = null;
			for (Method m : jsonRequest.getClass().getMethods()) {
				if (m.getName().equalsIgnoreCase(getterName)) {
					getterMethod = m;
					break;
				}
			}
			try {
				if (getterMethod == null) {
					// A parameter without a matching getter rejects the whole call.
					throw new ServletException(
							"Invalid request parameter " + p.getName());
				}
				parameters[idx] = getterMethod.invoke(jsonRequest);
				idx++;
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				throw new ServletException(e);
			}
		}
		try {
			Object data = mtd.invoke(servObject, parameters);
			JSONSerializer ser = new JSONSerializer();
			// The "class" properties are excluded from the output, and dates use the same
			// yyyyMMddHHmmss pattern as the input.
			ser.exclude("*.class").transform(new DateTransformer("yyyyMMddHHmmss"), Date.class)
					.deepSerialize(data, resp.getWriter());
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new ServletException(e);
		}

	}

	/**
	 * Removes the key before recursing, so nested objects and arrays are cleaned as well, while
	 * primitive elements are left untouched.
	 */
	private static void removeClassAttributes(JsonElement element) {
		if (element == null) {
			return;
		}
		if (element.isJsonObject()) {
			JsonObject obj = element.getAsJsonObject();
			obj.remove("class");
			for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
				removeClassAttributes(e.getValue());
			}
		} else if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				removeClassAttributes(child);
			}
		}
	}

	/**
	 * Returns the first public method, inherited ones included, whose name equals "get" plus the
	 * property ignoring case, or null when there is none.
	 */
	public static Method getGetterMethod(String propertyName, Class clazz) {
		String getterName = "get" + propertyName;
		Method getterMethod = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equalsIgnoreCase(getterName)) {
				getterMethod = m;
				break;
			}
		}
		return getterMethod;
	}

	/**
	 * Works like getGetterMethod but with the "set" prefix, so "actiontype" finds setActionType.
	 */
	public static Method getSetterMethod(String propertyName, Class clazz) {
		String setterName = "set" + propertyName;
		Method setterMethod = null;
		for (Method m : clazz.getMethods()) {
			if (m.getName().equalsIgnoreCase(setterName)) {
				setterMethod = m;
				break;
			}
		}
		return setterMethod;
	}

	/**
	 * Builds a new cookie on each call that wraps the request attached in handleFromRequest.
	 */
	public SOAPCallCookie getCallCookie() {
		return new SOAPCallCookie(null, null, this.request);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public EloObject getEloObject() {
		return eloObject;
	}

	public void setEloObject(EloObject eloObject) {
		this.eloObject = eloObject;
	}

	public EloSearchDataHolder getSearchResultQuery() {
		return searchResultQuery;
	}

	public void setSearchResultQuery(EloSearchDataHolder searchResultQuery) {
		this.searchResultQuery = searchResultQuery;
	}

	public EloAction getEloAction() {
		return eloAction;
	}

	public void setEloAction(EloAction eloAction) {
		this.eloAction = eloAction;
	}

	public EloSchemaInfo getSchemaInfo() {
		return schemaInfo;
	}

	public void setSchemaInfo(EloSchemaInfo schemaInfo) {
		this.schemaInfo = schemaInfo;
	}

	public EloUserInfoHolder getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(EloUserInfoHolder userInfo) {
		this.userInfo = userInfo;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
