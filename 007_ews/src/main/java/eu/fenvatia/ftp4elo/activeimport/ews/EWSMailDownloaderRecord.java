/*
 * Holds one mailbox list entry as a name-to-value map and copies it onto a download configuration.
 * applyToConfig uses reflection to match each field name to a public setter of the config and
 * passes it the string value. Fields with no matching setter go into the config's meta fields
 * instead.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class EWSMailDownloaderRecord {
    private HashMap<String, String> fields = new HashMap<>();
    public EWSMailDownloaderRecord() {
    }
    public EWSMailDownloaderRecord(String mailboxAddress) {
        setMailboxAddress(mailboxAddress);
    }
    public HashMap<String, String> getFields() {
        return fields;
    }    

    public String getMailboxAddress() {
        return fields.get("mailboxAddress");
    }

    public void setMailboxAddress(String mailboxAddress) {
        fields.put("mailboxAddress", mailboxAddress);
    }

    public void applyToConfig(EWSMailDownloaderConfig config) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method[] mtds = config.getClass().getMethods();
        // HashMap iteration order is unspecified, so the setters run in no fixed order.
        for(Map.Entry<String, String> entry : fields.entrySet()) {
            String key = entry.getKey();
            // Capitalising the first letter turns mailboxAddress into setMailboxAddress. An empty
            // key makes substring throw StringIndexOutOfBoundsException here.
            key = key.substring(0, 1).toUpperCase() + key.substring(1);
            String setName = "set" + key;
            boolean methodFound = false;
            for(Method mtd : mtds) {
                if (mtd.getName().equalsIgnoreCase(setName)) {
                    // The first method whose name matches case-insensitively is invoked with one
                    // String argument. If that method takes another parameter type or count,
                    // invoke throws IllegalArgumentException.
                    mtd.invoke(config, entry.getValue());
                    methodFound = true;
                    break;
                }
            }
            if (!methodFound) {
                config.getMetaFields().put(entry.getKey(), entry.getValue());
            }
        }
    }
    
    
}
