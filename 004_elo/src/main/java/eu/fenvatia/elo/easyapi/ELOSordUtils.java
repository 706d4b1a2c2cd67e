/*
 * Static helpers that find an ObjKey on a Sord by case-insensitive name and set its data as
 * strings, appending a new key when none exists. Values pass through encodeValue, which formats a
 * Date as yyyyMMdd and uses toString for everything else.
 */
package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ELOSordUtils {


    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Null stays null, so a null array element becomes a null entry in the key's data.
     */
    private static String encodeValue(Object obj){
        String ret = null;
        if(obj != null){
            if(obj instanceof Date){
                Date dat = (Date)obj;
                ret = ISO_DATE_FORMAT.format(dat);
            }else{
                ret = obj.toString();
            }
        }
        return ret;
    }

    public static ObjKey getObjKey(Sord sord, String keyName){
        ObjKey ret = null;
        if(sord.getObjKeys() != null){
            for (ObjKey k : sord.getObjKeys()) {
                if(k.getName().equalsIgnoreCase(keyName)){
                    ret = k;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Null data leaves the key's data unchanged, though a missing key is still appended first. An
     * Object array becomes one encoded string per element, in the same order.
     */
    public static void setObjKey(Sord sord, String keyName, Object data){
        ObjKey objKey = getObjKey(sord, keyName);
        if(objKey == null){
            objKey = new ObjKey();
            objKey.setName(keyName);
            ArrayList<ObjKey> newKeys = new ArrayList();
            if(sord.getObjKeys() != null) newKeys.addAll(Arrays.asList(sord.getObjKeys()));
            newKeys.add(objKey);
            sord.setObjKeys(newKeys.toArray(new ObjKey[0]));
        }
        if(data != null){
            if(data.getClass().isArray()){
                Object[] arr = (Object[])data;
                String[] values = new String[arr.length];
                for(int i=0;i<arr.length;i++){
                    values[i] = encodeValue(arr[i]);
                }
                objKey.setData(values);
                return;
            }else{
                objKey.setData(new String[]{ encodeValue(data) });
            }
        }
    }


}
