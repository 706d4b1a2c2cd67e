/*
 * Builds an equality search over aspect fields of one doc mask. The mask is either passed in or
 * checked out by id in init. addFilter turns each field path and value into a typed condition
 * stored under a ¶-separated key. findByIndex combines those filters with an optional parent
 * folder and short name and runs one findFirstSords call. It returns the GUIDs of the hits and
 * closes the search afterwards.
 */
package eu.fenvatia.elo.easyapi;

import byps.RemoteException;

import de.elo.ix.client.Aspect;
import de.elo.ix.client.AspectAssoc;
import de.elo.ix.client.AspectC;
import de.elo.ix.client.AspectLine;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.FindByAspectValue;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IndexSearchDoubleValue;
import de.elo.ix.client.IndexSearchIntegerValue;
import de.elo.ix.client.IndexSearchOperator;
import de.elo.ix.client.IndexSearchStringValue;
import de.elo.ix.client.IndexSearchValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;

import eu.fenvatia.elo.easyapi.utils.AspectUtils;
import eu.fenvatia.parsers.ExpressionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ELOSordAspectSearch {
    
    private ELOIXWrapper ixWrapper;
    private DocMask docMask;
    /**
     * Keyed by the ¶-joined field path. Adding a filter for the same path replaces the earlier
     * one, and filters stay in place across findByIndex calls.
     */
    private HashMap<String, FindByAspectValue> filters = new HashMap<>();
    private String shortName;
    private String parentId;
    /**
     * Upper bound passed to findFirstSords; only that first batch is read.
     */
    private int maxResults = 1000;
    
    /**
     * Used only by init, when no DocMask was passed to the constructor.
     */
    private String maskId;

    public ELOSordAspectSearch(ELOIXWrapper ixWrapper, DocMask docMask){
        this.ixWrapper = ixWrapper;
        this.docMask = docMask;
    }
    
    public ELOSordAspectSearch(ELOIXWrapper ixWrapper, String maskId) throws RemoteException {
        this.ixWrapper = ixWrapper;
        this.maskId = maskId;
        init();
    }
    
    protected void init() throws RemoteException {
        if(docMask == null){
            docMask = ixWrapper.getIx().ix().checkoutDocMask(maskId, DocMaskC.mbAll, LockC.NO);
        }    
    }    

    /**
     * The value's type follows the aspect line: 3113 lines turn val into an Integer, 3116 lines
     * into a Double, and other lines keep val as given. If the normalized name is "ASP.*.AMOUNT"
     * and the aspect id is 7, the "*" is replaced and the key becomes "ASP¶7¶AMOUNT". Any
     * remaining dots are then turned into ¶.
     */
    public void addFilter(String fieldName, Object val) throws RemoteException {
        String[] parts;
        fieldName = AspectUtils.getSearchFilterName(fieldName);
        parts = fieldName.split(Pattern.quote("."));
        /**
         * Der Feldtyp aus der Aspect-Definition hat Priorität, nicht der
         * Typ aus dem Maskenaspekt
         */
        AspectAssoc assoc = docMask.getAspectAssocs().get(parts[0]);
        if(assoc != null){
            Aspect a = ixWrapper.getIx().ix().checkoutAspect(Integer.toString(assoc.getAspectId()), AspectC.mbAll, LockC.NO);
            for (Map.Entry<String, AspectLine> line : a.getLines().entrySet()) {
                if(line.getKey().equalsIgnoreCase(parts[parts.length-1])){
                    AspectLine l = line.getValue();
                    if(l.getType() == 3113){
                        val = Integer.valueOf(ExpressionUtils.convertToInt(val));
                    }else if(l.getType() == 3116){
                        val = Double.valueOf(ExpressionUtils.convertToDouble(val));
                    }
                }
            }
            if(parts[1].equalsIgnoreCase("*")){
                parts[1] = Integer.toString(assoc.getAspectId());
                fieldName = String.join("¶", parts);
            }
        }
        fieldName = fieldName.replace(".", "¶");
        FindByAspectValue fbav = new FindByAspectValue();
        IndexSearchValue isv = new IndexSearchValue();
        // Each filter is an EQUALS comparison on a string, int or double operand, chosen by val's
        // runtime type.
        if(val instanceof String){
            IndexSearchStringValue sv = new IndexSearchStringValue();
            isv.setStringValue(sv);
            sv.setOperator(IndexSearchOperator.EQUALS);
            sv.setOperand((String)val);
        }else if(val instanceof Integer){
            IndexSearchIntegerValue iv = new IndexSearchIntegerValue();
            isv.setIntValue(iv);
            iv.setOperator(IndexSearchOperator.EQUALS);
            iv.setOperand(((Integer)val).intValue());
        }else if(val instanceof Double){
            IndexSearchDoubleValue iv = new IndexSearchDoubleValue();
            isv.setDoubleValue(iv);
            iv.setOperator(IndexSearchOperator.EQUALS);
            iv.setOperand(((Double)val).doubleValue());
        }
        fbav.setCondition(isv);
        filters.put(fieldName, fbav);
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * A non-null field and value are added as one more filter before the search runs, and the
     * short name and parent narrow the results further. Returns the GUIDs of at most maxResults
     * hits, or an empty array when there are none.
     */
    public String[] findByIndex(String fieldName, Object val) throws RemoteException {
        FindByIndex fbi = new FindByIndex();
        if(fieldName != null && val != null){
            addFilter(fieldName, val);
        }
        FindInfo fi = new FindInfo();
        if(parentId != null && parentId.length() > 0){
            FindChildren fc = new FindChildren();
            fc.setMainParent(false);
            fc.setParentId(parentId);
            fi.setFindChildren(fc);
        }
        if(shortName != null && shortName.length() > 0){
            fbi.setName(shortName);
        }
        fbi.setMaskId(Integer.toString(docMask.getId()));
        fi.setFindByIndex(fbi);
        if(filters.size() > 0) fbi.setAspects(filters);
        FindResult fr = null;
        ArrayList<String> ret = new ArrayList<>();
        try{
            // The finally block closes the search id whenever findFirstSords returned a result,
            // even if reading the GUIDs throws.
            fr= ixWrapper.getIx().ix().findFirstSords(fi, maxResults, SordC.mbLean);
            if(fr.getSords() != null){
                for (Sord sord : fr.getSords()) {
                    ret.add(sord.getGuid());
                }
            }
        }finally{
            if(fr != null) ixWrapper.getIx().ix().findClose(fr.getSearchId());
        }
        return ret.toArray(new String[0]);
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
}
