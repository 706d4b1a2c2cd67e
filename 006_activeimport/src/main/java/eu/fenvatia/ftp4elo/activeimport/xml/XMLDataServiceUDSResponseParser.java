/*
 * Maps a data-service response, held as org.json values, into the import context. An optional
 * slash-separated data path picks a nested object or array. Its flat keys go into ctx.Dic, the
 * simulation graph and the meta document. When the source is an array, keys of the form
 * "table::column" turn each element into rows of named meta tables.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XMLDataServiceUDSResponseParser {

    public void parseResponse(XMLImportContext ctx, Object udsService,XMLDataServiceSettings dsSettings) throws Exception {        
        JSONObject srcObject=null;
        JSONArray srcArray=null;        
        boolean hasDataPath=false;                
        SimulationObject responseSimObject = null;
                                                
        if(dsSettings!=null)
            hasDataPath=(dsSettings.getDataPath()!=null && dsSettings.getDataPath().length()>0);
        
        // The data path is followed only when udsService is a JSONObject; a JSONArray is taken as
        // it is.
        if((udsService instanceof JSONObject) && hasDataPath) {
            Object tmp=udsService;
            
            // Each segment is either a key or "key[n]". For "data/items[2]/detail" the walk reads
            // data, then element 2 of its items array, then detail; "items[]" selects element 0.
            String[] parts=dsSettings.getDataPath().split("\\/");
            for(int i=0;i<parts.length;i++) {
                String part=parts[i];
                if(part.endsWith("]")) {
                    String idx=part.substring(part.indexOf("[")+1,part.indexOf("]"));
                    part=part.substring(0,part.indexOf("["));
                    JSONArray arr =((JSONObject)tmp).getJSONArray(part);                    
                    if(idx==null || idx.isEmpty())
                        idx="0";
                    
                    tmp=arr.get(Integer.parseInt(idx));                    
                } else {
                    tmp=((JSONObject)tmp).get(part);
                }
            }
            
            // The path must end on an object or an array; a string, number or other leaf raises an
            // exception.
            if(tmp instanceof JSONObject)
                srcObject=(JSONObject) tmp;
            else if(tmp instanceof JSONArray)
                srcArray=(JSONArray)tmp;
            else
                throw new Exception("Invalid data path "+dsSettings.getDataPath()+" on JSON object");
        } else if(udsService instanceof JSONArray) {
            srcArray=(JSONArray)udsService;            
        } else if(udsService instanceof JSONObject) {
            srcObject=(JSONObject)udsService;
        }
                        
        // For an array source, only its first element supplies the flat key/value pairs; all
        // elements are used later for table rows.
        if(srcArray!=null)
            srcObject=srcArray.getJSONObject(0);        
                        
        if(ctx.hasSimGraph()) {
            responseSimObject = ctx.SimulationStep.addObject("response");
        }
        
        Iterator<?> itKeys=srcObject.keys();
        
        boolean hasTableFields=false;
        String tableDelimiter="::";
        
        while(itKeys.hasNext()) {
            String keyName=(String) itKeys.next();
            
            // "::" keys count as table fields only for an array source; on a plain object they are
            // stored as ordinary keys.
            if(keyName.contains(tableDelimiter) && srcArray!=null)
                hasTableFields=true;
            
            Object keyValue=srcObject.get(keyName);
                                    
            // JSON null becomes an empty string and every other value its toString text, so the
            // dictionary and meta keys always get a String.
            if(keyValue==null || (JSONObject.NULL.equals(keyValue)))
                keyValue="";
            else
                keyValue=keyValue.toString();
            
            // STORE KEY/VALUE IN DICTIONARY AS {'key'} = 'value' 
            if(keyValue!=null) {                
                // Keys are lower-cased and wrapped in braces, e.g. "OrderNo" is stored as
                // "{orderno}".
                ctx.Dic.put("{"+keyName.toLowerCase()+"}",keyValue);                                    
        
                SimulationItem responseExp=null;
                if(responseSimObject!=null)
                    responseExp=responseSimObject.addData(keyName);
                            
                if(responseExp!=null) {
                    responseExp.setValue(keyValue);
                }
            }
            
            // Flat keys reach the meta document only if the context already has one; it is created
            // further down, and only for table fields.
            if(ctx.MetaDocument!=null) {
                ctx.MetaDocument.setMetaKey(keyName, (String)keyValue);
            }
            
            
        }
        
        if(hasTableFields) {        
            if(ctx.MetaDocument==null)
                ctx.MetaDocument=new XMLMetaDocument();
                                        
            for(int i=0;i<srcArray.length();i++) {
                JSONObject lineObj=srcArray.getJSONObject(i);
                // The case-insensitive map gives one row per table for each array element:
                // "Pos::qty" and "pos::price" in the same element fill the same row of table
                // "Pos".
                TreeMap<String,XMLMetaTableRow> rowMap=new TreeMap<String, XMLMetaTableRow>(String.CASE_INSENSITIVE_ORDER);
                
                itKeys=lineObj.keys();
                while(itKeys.hasNext()) {
                    String keyName=(String) itKeys.next();
                    Object keyValue=lineObj.get(keyName);
            
                    // The key is split at the first "::" only, so "a::b::c" gives table "a" and
                    // column "b::c"; keys without the delimiter are skipped.
                    String[] parts=keyName.split(Pattern.quote(tableDelimiter),2);
            
                    if(parts.length==1)
                        continue;
                
                    XMLMetaTableRow row=null;
            
                    String tableName=parts[0];
                    if(rowMap.containsKey(tableName))
                        row=rowMap.get(tableName);
                    else {
                        XMLMetaTable table=ctx.MetaDocument.tables().newOrExisting(tableName);                            
                        row=table.rows().newRow();
                        rowMap.put(tableName,row);
                    }
                
                    // Unlike the flat keys, non-null table values are passed on in their JSON
                    // type, not converted to text.
                    if(keyValue==null || (JSONObject.NULL.equals(keyValue)))
                        keyValue="";
                
                    if(keyValue!=null) {
                        row.setValue(parts[1], keyValue);
                    }
                } 
            }
            
            // collectFields runs on every table of the meta document, including tables this
            // response did not fill.
            for(Map.Entry<String,XMLMetaTable> entry:ctx.MetaDocument.tables().entrySet()) {
                entry.getValue().collectFields();
            }     
        
        }
         
    }    
}
