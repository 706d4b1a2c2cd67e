package at.elo.remoting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EloMapUtils {

    /**
     * Convert an instance of EloMap to a Map&lt;String, String&gt;
     * 
     * @param emap EloMap to convert
     * @return The converted Map&lt;String, String&gt;
     */
    public static Map<String,String> eloMap2Map(EloMap emap) {
        Map<String,String> map = new HashMap<String, String>();
        
        // With duplicate keys, the last element in list order wins.
        for (EloMapElement e : emap.getMapData()) {
            map.put(e.getKey(), e.getValue());
        }
        
        return map;
    }
    
    /**
     * Convert an instance of a Map&lt;String,String&gt; to an EloMap
     * 
     * @param map Map&lt;String,String&gt; to convert
     * @return  The converted EloMap
     */
    public static EloMap map2EloMap(Map<String,String> map) {
        // Element order follows the HashMap iteration order of the input, which is unspecified.
        EloMap emap = new EloMap();
        Set<Map.Entry<String, String>> eset = map.entrySet();
        
        for (Map.Entry<String, String> e : eset) {
            emap.getMapData().add(new EloMapElement(e));
        }
        
        return emap;
    }
    
}
