/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.Map;

/** Map (key/value) data of an object in one domain. */
public class MapData {

    private String domainName;
    private String id;
    private String guid;
    private KeyValue[] items;
    private Map<String, MapValue> mapItems;

    public String getDomainName() { return domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setGuid(String guid) { this.guid = guid; }
    public KeyValue[] getItems() { return items; }
    public void setItems(KeyValue[] items) { this.items = items; }
    public Map<String, MapValue> getMapItems() { return mapItems; }
    public void setMapItems(Map<String, MapValue> mapItems) { this.mapItems = mapItems; }
}
