/*
 * Copies string parameters into a subclass's public setters, which are found by reflection. Both
 * constructors pass a map to init, and the servlet constructor then records the request's
 * character encoding.
 */
package eu.fenvatia.datagateway.requests;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RequestBase {
    private String characterEncoding;

    private TreeMap<String, Object> otherParameters = new TreeMap<String, Object>();

    public RequestBase(HttpServletRequest request) {
        // getParameter keeps only the first value of a multi-valued parameter.
        HashMap<String, String> map = new HashMap<String, String>();
        for (String paraName : Collections.list(request.getParameterNames())) {
            map.put(paraName, request.getParameter(paraName));
        }

        init(map);
        // This runs after init, so the request's real encoding replaces any "characterEncoding"
        // parameter that init already set.
        setCharacterEncoding(request.getCharacterEncoding());
    }

    public RequestBase(Map<String, String> data) {
        init(data);
    }

    // Passes each entry to the public setter named "set" + key (case-insensitive);
    // boolean setters get true for "1" or "true", otherwise false.
    protected void init(Map<String, String> data) {
        Method[] mtdList = this.getClass().getMethods();
        Class<?> boolClass = boolean.class;;
        Class<?> boolInstClass = Boolean.class;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // For example, the key "characterEncoding" gives "setcharacterEncoding", which matches
            // setCharacterEncoding.
            String searchName = "set" + entry.getKey();
            boolean methodFound = false;
            for(Method m: mtdList) {
                if(m.getName().equalsIgnoreCase(searchName)) {
                    try {
                        Object val = entry.getValue();
                        // A method with this name but no parameters throws here, and the error is
                        // only printed.
                        Parameter p = m.getParameters()[0];
                        Class<?> targetType = p.getType();
                        if(targetType.equals(boolInstClass) || targetType.equals(boolClass)) {
                            // Any other text, such as "yes", or a null value becomes false.
                            if("1".equalsIgnoreCase(entry.getValue()) || "true".equalsIgnoreCase(entry.getValue())) val = true;
                            else val = false;
                        }
                        // Other parameter types get the raw String, so types that cannot take a
                        // String fail here and the error is only printed.
                        m.invoke(this, val);;
                    } catch(Exception ex) {
                        System.out.println(ex.toString());
                    }
                    methodFound = true;
                    // Only the first name match is tried, even when overloads share the name.
                    break;
                }
            }
        }
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }
}
