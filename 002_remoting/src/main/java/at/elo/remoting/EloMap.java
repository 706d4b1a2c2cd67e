package at.elo.remoting;

import java.util.ArrayList;

public class EloMap {
    private ArrayList<EloMapElement> mapData = new ArrayList<EloMapElement>();

    public EloMap() {
    }

    /**
     * Copies the element list, but both maps share the same element objects.
     */
    public EloMap(EloMap metamap) {
        super();
        
        for (EloMapElement e : metamap.getMapData()) {
            this.mapData.add(e);
        }
        
    }

    /**
     * @return A list of {@link EloMapElement} {@link java.util.ArrayList}
     */
    public ArrayList<EloMapElement> getMapData() {
        // Returns the live list, so changes made through it change this map.
        return mapData;
    }

    /**
     * @param mapData the {@link java.util.ArrayList} of the map data
     */
    public void setMapData(ArrayList<EloMapElement> mapData) {
        this.mapData = mapData;
    }
    
    /**
     * Put a key value pair into the map
     * @param key Key
     * @param value Value
     */
    public void put(String key, String value) {
        // Keys are not checked for uniqueness; the same key can be added more than once.
        this.mapData.add(new EloMapElement(key, value));
    }
        
}
