/*
 * Wraps one server-side Sord and reads and writes its index values. The doc mask decides whether
 * values live in aspect records or in the plain ObjKey array. getMetaValue turns stored
 * IndexValues or strings into Double, Integer, Date or String. setMetaValue writes either through
 * setIndexValue or into the ObjKey array. Every change stays in memory on the wrapped Sord until
 * save checks it in, stores the id the server returns and clears the new-object flag.
 */
package eu.fenvatia.elo.easyapi;

import byps.RemoteException;

import de.elo.ix.client.Aspect;
import de.elo.ix.client.AspectAssoc;
import de.elo.ix.client.AspectC;
import de.elo.ix.client.AspectLine;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.IndexValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.utils.DateUtils;
import eu.fenvatia.elo.easyapi.utils.MaskUtils;
import eu.fenvatia.elo.easyapi.utils.SordUtils;
import eu.fenvatia.parsers.ExpressionUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Wraps an IX Sord plus the wrapper used to reach the server; the doc mask is loaded lazily and
 * cached until the Sord's mask is changed.
 */
public class ELOSord {

    private Sord innerSord;
    private ELOIXWrapper ixWrapper;
    private DocMask docMask;
    /**
     * Looked up by aspect id in setMetaValue before an aspect definition is checked out from the
     * server.
     */
    private HashMap<Integer, Aspect> aspectCache = new HashMap<>();
    /**
     * Set by callers through setNewSord and reset to false by save.
     */
    private boolean newSord = false;

    public ELOSord(Sord sord, ELOIXWrapper ixWrapper){
        this(sord, ixWrapper, null);
    }
    public ELOSord(Sord sord, ELOIXWrapper ixWrapper, DocMask docMask){
        innerSord = sord;
        this.ixWrapper = ixWrapper;
        this.docMask = docMask;
    }


    /**
     * The server returns a converted copy of the Sord. Replacing innerSord and clearing docMask
     * makes the next ensureDocMask load the new mask instead of the old one.
     */
    public void changeSordMask(String dstMask) throws RemoteException {
        EditInfo newInfo = ixWrapper.getIx().ix().changeSordMask(innerSord, dstMask, EditInfoC.mbSordDocAtt);
        innerSord = newInfo.getSord();
        docMask = null;
    }

    /**
     * Loads the mask by the Sord's numeric mask id, without a lock, only once; a mask passed to
     * the constructor is kept until changeSordMask clears it.
     */
    protected void ensureDocMask() throws RemoteException {
        if(docMask == null){
            docMask = ixWrapper.getIx().ix().checkoutDocMask(Integer.toString(innerSord.getMask()), DocMaskC.mbAll, LockC.NO);
        }   
    }

    public void delete() throws java.rmi.RemoteException {
        delete(false);
    }

    /**
     * Deletes by GUID through the wrapper. The no-argument overload passes false for
     * deleteFinally.
     */
    public void delete(boolean deleteFinally) throws java.rmi.RemoteException {
        ixWrapper.deleteObject(getGuid(), deleteFinally);        
    }

    public Sord getSord(){
        return innerSord;
    }

    public String getAcl(){
        return innerSord.getAcl();
    }

    public ELOIXWrapper getIxWrapper(){
        return ixWrapper;
    }

    public Object getMetaValue(String fieldName) throws RemoteException{
        return getMetaValue(fieldName, null);
    }

    /**
     * Returns defValue when the Sord is null or the field is not found. A key may carry an aspect
     * prefix: "INVOICE.AMOUNT" searches only aspect INVOICE for line AMOUNT, while a bare "AMOUNT"
     * searches every aspect.
     */
    public Object getMetaValue(String keyName, Object defValue) throws RemoteException{
        ensureDocMask();
        Object ret = defValue;
        boolean valueFound = false;
        if(innerSord != null){

            // The formatters are built on each call and parse the 8- and 14-character date
            // strings, chosen by length further down.
            SimpleDateFormat sdfIso = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdfIsoLong = new SimpleDateFormat("yyyyMMddHHmmss");
            // English format uses a dot as the decimal separator, which matches the comma-to-dot
            // replacement applied to numeric lines.
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);

            // Gen2 masks keep values in aspect records. Special fields, and all fields on other
            // masks, are read from the ObjKey array.
            if( MaskUtils.isGen2Mask(docMask) && !MaskUtils.isSpecialField(keyName) ){

                /**
                 * GEN2-Aspekt
                 */
                Map<String, List<Map<String, IndexValue>>> aspects = innerSord.getAspects();
                String aspectName = null;

                // Splits at the first dot only, so "A.B.C" gives aspect "A" and line "B.C".
                if(keyName.contains(".")){
                    String[] parts = keyName.split(Pattern.quote("."), 2);
                    aspectName = parts[0];
                    keyName = parts[1];
                }                

                // Names compare case-insensitively. A later matching aspect overwrites ret from an
                // earlier one, so with several matches the result depends on the map's iteration
                // order.
                for (Map.Entry<String, List<Map<String, IndexValue>>> entry : aspects.entrySet()) {

                    String aspName = entry.getKey();
                    if(aspectName != null && !aspName.equalsIgnoreCase(aspectName)){
                        continue;
                    }

                    List<Map<String,IndexValue>> records = entry.getValue();
                    if(records.size() > 0){

                        /**
                         * Nur den ersten Eintrag dieses Aspektes
                         */
                        Map<String,IndexValue> rec = records.get(0);

                        for (Map.Entry<String, IndexValue> entryRec : rec.entrySet()) {

                            IndexValue iv = entryRec.getValue();
                            String n = entryRec.getKey();
                            if(n.equalsIgnoreCase(keyName)){
                                // The IndexValue type code picks the Java type: 2 gives Double, 1
                                // Integer, 4 and 5 a Date through DateUtils, 8 the user value, and
                                // any other code the string value.
                                if(iv.getType() == 2){
                                    ret = Double.valueOf(iv.getDoubleValue());
                                }else if(iv.getType() == 1){
                                    ret = Integer.valueOf(iv.getIntValue());
                                }else if(iv.getType() == 3 || iv.getType() == 7){
                                    ret = iv.getStringValue();
                                }else if(iv.getType() == 4){
                                    ret = DateUtils.parseDate(iv.getIsoDateOnlyValue());
                                }else if(iv.getType() == 5){
                                    ret = DateUtils.parseDate(iv.getIsoDateTimeValue());
                                }else if(iv.getType() == 8){
                                    ret = iv.getUserValue();
                                }else if(iv.getType() == 6){
                                    ret = iv.getStringValue();
                                }else{
                                    ret = iv.getStringValue();
                                }
                            }
                        }
                    }
                }
                return ret;

            }else{

                if(innerSord.getObjKeys() != null){

                    for (ObjKey objKey : innerSord.getObjKeys()) {

                        // The first ObjKey whose name matches case-insensitively decides the
                        // result, because the method returns from inside the loop.
                        if(objKey.getName().equalsIgnoreCase(keyName)){

                            String[] data = objKey.getData();

                            if(data != null){

                                String strData = null;

                                // Only a single-valued key gets its string; for any other data
                                // length strData stays null.
                                if(data.length == 1){
                                    strData = data[0];
                                }

                                /**
                                 * Verwende die Maskenzeile, um Inhalt entsprechend 
                                 * zu konvertieren
                                 */
                                DocMaskLine dml = MaskUtils.getMaskLineByKey(docMask, keyName);
                                if(dml != null){

                                    // Example: "12,50" becomes "12.50" and parses to 12.5. Any
                                    // parse failure yields 0.0 rather than defValue.
                                    if(MaskUtils.isNumericLine(dml)){
                                        try{
                                            strData = strData.replace(",", ".");
                                            ret = Double.valueOf(nf.parse(strData).doubleValue());
                                        }catch(Exception ex){
                                            ret = Double.valueOf(0);
                                        }
                                    }else if(MaskUtils.isDateLine(dml)){
                                        try{
                                            // An 8-character value uses yyyyMMdd and a
                                            // 14-character value uses yyyyMMddHHmmss. Other
                                            // lengths, or a parse error, leave ret at defValue.
                                            if(strData.length() == 8){
                                                ret = sdfIso.parse(strData);
                                            }else if(strData.length() == 14){
                                                ret = sdfIsoLong.parse(strData);
                                            }
                                        }catch(Exception ex){
                                        }
                                    }else{
                                        ret = strData;
                                    }

                                }else{
                                    // Without a matching mask line the raw string is returned
                                    // unconverted.
                                    ret = strData;
                                }

                                valueFound = true;
                                return ret;
                            }
                        }

                    }

                }

            }

        }
        return ret;
    }

    public String getGuid(){
        return innerSord.getGuid();
    }

    public int getId(){
        return innerSord.getId();
    }

    public int getParentId(){
        return innerSord.getParentId();
    }

    public String getShortName(){
        return innerSord.getName();
    }

    public boolean isNewSord(){
        return newSord;
    }

    /**
     * Uses the cached mask when one is present. Otherwise any aspect data on the Sord counts as
     * Gen2, so this check never calls the server.
     */
    public boolean isGen2Object(){
        if(docMask != null){
            return MaskUtils.isGen2Mask(docMask);
        }else{
            if(innerSord.getAspects() != null && innerSord.getAspects().size() > 0){
                return true;
            }
        }
        return false;
    }

    public boolean isDocument(){
        return SordUtils.isDocument(innerSord);
    }

    public boolean isFolder(){
        return SordUtils.isFolder(innerSord);
    }

    public boolean hasDocument(){
        boolean ret = false;
        // Only a document whose doc id is above 0 counts; folders and documents with id 0 give
        // false.
        if(isDocument() && (innerSord.getDoc() > 0)) ret = true;
        return ret;
    }

    /**
     * The item list is cleared so the new ACL string is not left paired with the previous items.
     */
    public void setAcl(String acl){
        innerSord.setAcl(acl);
        innerSord.setAclItems(null);
    }

    /**
     * Writes val according to iv's type. Types 1 and 2 convert through ExpressionUtils, with null
     * becoming 0. Types 4 and 5 keep a String unchanged or format a Date as yyyyMMdd or
     * yyyyMMddHHmmss; any other value leaves iv untouched. Every other type stores val.toString().
     */
    public void setIndexValue(IndexValue iv, Object val){
        if(iv.getType() == 1){
            iv.setIntValue((val == null) ? 0 : ExpressionUtils.convertToInt(val));
        }else if(iv.getType() == 2){
            iv.setDoubleValue((val == null) ? 0d : ExpressionUtils.convertToDouble(val));
        }else if(iv.getType() == 4){
            if(val instanceof String){
                iv.setStringValue(val.toString());
            }else if(val instanceof Date){
                Date d = (Date)val;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                iv.setStringValue(sdf.format(d));
            }
        }else if(iv.getType() == 5){
            if(val instanceof String){
                iv.setStringValue(val.toString());
            }else if(val instanceof Date){
                Date d = (Date)val;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                iv.setStringValue(sdf.format(d));
            }
        }else{
            iv.setStringValue(val.toString());
        }
    }

    public void setMetaValue(String name, Object value) throws Exception {
        setMetaValue(name, value, null);
    }

    /**
     * Writes to an aspect record when aspectName is given or derived from the key, otherwise to
     * the Sord's ObjKeys; nothing reaches the server until save. Throws when the aspect is not
     * associated with the mask or has no such line.
     */
    public void setMetaValue(String keyName, Object value, String aspectName) throws Exception{

        ensureDocMask();

        // Dotted names are split only on masks that have aspect associations, so on a plain mask
        // "A.B" is used whole as an ObjKey name.
        if(docMask.getAspectAssocs() != null && docMask.getAspectAssocs().size() > 0){
            if(aspectName == null && keyName.contains(".")){
                String[] parts = keyName.split(Pattern.quote("."), 2);
                aspectName = parts[0];
                keyName = parts[1];
            }
        }

        if(aspectName != null && aspectName.length() > 0){

            // Both names are uppercased before lookup and insertion, so the keys stored in the
            // aspect map are uppercase.
            aspectName = aspectName.toUpperCase();
            keyName = keyName.toUpperCase();

            List<Map<String,IndexValue>> aspect = null;

            if(innerSord.getAspects().containsKey(aspectName)){
                aspect = innerSord.getAspects().get(aspectName);
            }else{
                aspect = new ArrayList();
                innerSord.getAspects().put(aspectName, aspect);
            }

            Map<String,IndexValue> aspectFields = null;

            // A new or empty aspect gets one fresh record; when there is exactly one record, that
            // record is updated.
            if(aspect.size() == 0){
                aspectFields = new HashMap<>();
                aspect.add(aspectFields);
            }else if(aspect.size() == 1){
                aspectFields = aspect.get(0);
            }

            IndexValue iv = null;

            // An existing IndexValue keeps its type and only has its value overwritten.
            if(aspectFields.containsKey(keyName)){
                iv = aspectFields.get(keyName);
                setIndexValue(iv, value);
            }else{

                Aspect asp = null;

                if(!docMask.getAspectAssocs().containsKey(aspectName)){
                    throw new Exception("Unknown aspect " + aspectName + " in doc mask " + docMask.getName());
                }

                AspectAssoc aspAssoc = docMask.getAspectAssocs().get(aspectName);
                int aspectId = aspAssoc.getAspectId();

                if(aspectCache.containsKey(aspectId)){
                    asp = aspectCache.get(aspectId);
                }else{
                    // The aspect definition is checked out without a lock, only to read the line's
                    // type.
                    asp = ixWrapper.getIx().ix().checkoutAspect(Integer.toString(aspectId), AspectC.mbAll, LockC.NO);
                }

                iv = new IndexValue();

                if(asp.getLines().containsKey(keyName)){
                    AspectLine line = asp.getLines().get(keyName);
                    int type = line.getType();
                    // Line types are mapped to the codes setIndexValue handles: for example 3113
                    // becomes 1 and stores an int, and 3116 becomes 2 and stores a double.
                    // Unlisted types fall back to 3, which stores a string.
                    if(type == 3113){
                        type = 1;
                    }else if(type == 3106){
                        type = 8;
                    }else if(type == 3118){
                        type = 7;
                    }else if(type == 3132){
                        type = 6;
                    }else if(type == 3116){
                        type = 2;
                    }else if(type == 3130){
                        type = 4;
                    }else if(type == 3131){
                        type = 5;
                    }else{
                        type = 3;
                    }
                    iv.setType(type);
                    aspectFields.put(keyName, iv);
                    setIndexValue(iv, value);
                }else{
                    throw new Exception("Cannot find line key " + keyName + " in aspect " + aspectName);
                }

            }

        }else{

            ObjKey[] objKeys = innerSord.getObjKeys();

            ObjKey targetKey = null;
            int searchIndex = -1;
            String searchName = null;
            
            // A numeric key such as "12" matches an ObjKey id; any other key matches the name
            // case-insensitively. The loop stops at the first hit.
            if(ExpressionUtils.isNumeric(keyName)){
                searchIndex = Integer.parseInt(keyName);
            }else{
                searchName = keyName;
            }

            for(int i=0;i<objKeys.length && targetKey == null;i++){
                if(searchIndex != -1){
                    if(objKeys[i].getId() == searchIndex){
                        targetKey = objKeys[i];
                    }
                }else if(searchName != null){
                    if(objKeys[i].getName().compareToIgnoreCase(searchName) == 0){
                        targetKey = objKeys[i];
                    }
                }
            }
            if(targetKey == null){
                targetKey = new ObjKey();
                // For a new named key the id comes from the fixed ids for ELO_FNAME and
                // ELO_MAINSCALE or from the mask line, and stays -1 if none applies. A key given
                // by number gets that id and a null name.
                if(searchIndex == -1){
                    if(keyName.equalsIgnoreCase("ELO_FNAME")){
                        searchIndex = 51;
                    }else if(keyName.equalsIgnoreCase("ELO_MAINSCALE")){
                        searchIndex = 53;
                    }else{
                        DocMaskLine dml = MaskUtils.getMaskLineByKey(docMask, keyName);
                        if(dml != null){
                            searchIndex = dml.getId();
                        }
                    }
                }
                targetKey.setId(searchIndex);
                targetKey.setName(searchName);
                // The array is copied into one that is one slot larger and the new key is
                // appended, so existing keys keep their order.
                ObjKey[] newObjKeys = new ObjKey[objKeys.length+1];
                System.arraycopy(objKeys, 0, newObjKeys, 0, objKeys.length);
                newObjKeys[newObjKeys.length-1] = targetKey;
                innerSord.setObjKeys(newObjKeys);
            }
            String idxVal = value.toString();
            String[] data = new String[]{ value.toString() };
            boolean needsSplit = false;

            // A value starting with "¶¶" is a multi-value list. "¶¶a¶b" drops the marker to give
            // "a¶b" and splits into ["a","b"]. Any further leading ¶ are stripped first, so "¶¶¶x"
            // gives ["x"].
            if(idxVal.startsWith("¶¶")){
                needsSplit = true;
                idxVal = idxVal.substring(2);
            }    
   
            if(needsSplit){
                while(idxVal.startsWith("¶")){
                    idxVal = idxVal.substring(1);
                }                
                data = idxVal.split("\\¶");
            }        
            targetKey.setData(data);
        }

    }

    public void setParentId(int parentId){
        innerSord.setParentId(parentId);
    }

    public void setShortName(String shortName){
        innerSord.setName(shortName);
    }

    public void setNewSord(boolean newSord){
        this.newSord = newSord;
    }

    public void save() throws RemoteException{
        // Checks in the lean member set plus the bit 1<<27, without a lock. The id returned by the
        // server is written back so a newly created Sord knows its id.
        SordZ sordz = new SordZ(SordC.mbLean.getBset()|1<<27);
        int newId = ixWrapper.getIx().ix().checkinSord(innerSord, sordz, LockC.NO);
        innerSord.setId(newId);
        newSord = false;
    }
}
