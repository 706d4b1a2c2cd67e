/*
 * Describes one repository search and turns it into the request objects of the de.elo.ix.client
 * library. A query is filled either from an XML parameters element by fromParameters or through
 * the setters. getFindInfo then picks the workflow form when a workflow template id is set, and
 * the object form otherwise. The object form puts every part that is set onto one FindInfo: mask,
 * name and index criteria, a parent folder, a registered function, and a date window built from
 * the min and max day counts.
 */
package eu.fenvatia.ftp4elo.activeimport;

import com.google.gson.Gson;

import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindByRegisteredFunction;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindWorkflowInfo;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.WFTypeC;

import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchQuery
{
    /**
     * Folder the search is limited to; any non-empty value is passed unchanged to FindChildren as
     * the parent id.
     */
    private String parentId;
    /**
     * One or more mask ids; fromParameters always sets a single-element array, while setMask can
     * set several, which getObjectFindInfo then sends as mask ids instead of one mask id.
     */
    private String mask[];
    private String remoteFunction;
    /**
     * Maps an index field name to its search values; fromParameters stores one string per key, and
     * a later element with the same name replaces the earlier one.
     */
    private Map<String, Object[]> criteria = new HashMap<String, Object[]>();
    /**
     * Passed to FindChildren only when parentId is set; fromParameters never sets it, so it stays
     * false unless setMainParent is called.
     */
    private boolean mainParent;
    private String name;
    private String workflowTemplateId = null;
    /**
     * Day counts kept as text; getMinAge and getMaxAge parse them when the date window is built.
     */
    private String minDate = null;
    private String maxDate = null;
    private String sumFieldName = null;
    private String[] groupFieldNames;

    protected static Logger log = LoggerFactory.getLogger(SearchQuery.class);

    /**
     * Reads each child element whose name matches a known key, ignoring case, and uses its text
     * content as the value; unknown names and non-element nodes such as text or comments are
     * skipped. A null element yields an empty query, which getFindInfo turns into a FindInfo with
     * no parts set.
     */
    public static SearchQuery fromParameters(Element ele)
    {
        SearchQuery sq = new SearchQuery();

        if(ele == null)
        {
            if(log.isWarnEnabled()) log.warn("SearchQuery from Parameters element is null");
        }
        else
        {
            NodeList nlConfig=ele.getChildNodes();
            for(int i = 0; i < nlConfig.getLength(); i++)
            {
                if(nlConfig.item(i) instanceof Element)
                {
                    Element ce=(Element)nlConfig.item(i);
                    String name=ce.getNodeName();
                    String value=ce.getTextContent();
                    if(name != null)
                    {
                        if(name.equalsIgnoreCase("parentfolderid")) sq.parentId=value;
                        else if(name.equalsIgnoreCase("maskname")) sq.mask=new String[]{value};
                        else if(name.equalsIgnoreCase("remotefunction")) sq.remoteFunction=value;
                        else if(name.equalsIgnoreCase("workflowtemplateid")) sq.setWorkflowTemplateId(value);
                        else if(name.equalsIgnoreCase("name")) sq.setName(value);
                        else if(name.equalsIgnoreCase("mindate")) sq.setMinDate(value);
                        else if(name.equalsIgnoreCase("maxdate")) sq.setMaxDate(value);
                        else if((name.equalsIgnoreCase("metadata"))||(name.equalsIgnoreCase("criteria")))
                        {
                            // For metadata or criteria, each child element supplies its name and
                            // value attributes instead of text content, e.g. an element with
                            // name="INVOICE_NO" value="42" becomes key INVOICE_NO with data
                            // {"42"}.
                            NodeList nlMetaData=ce.getChildNodes();
                            for(int j = 0; j < nlMetaData.getLength(); j++)
                            {
                                if(nlMetaData.item(j) instanceof Element)
                                {
                                    Element me=(Element)nlMetaData.item(j);
                                    String keyName=me.getAttribute("name");
                                    String keyValue=me.getAttribute("value");
                                    sq.criteria.put(keyName, new Object[]{keyValue});
                                }
                            }
                        }
                    }
                    else if(log.isWarnEnabled()) log.warn("getNodeName() returned null");
                }
            }
        }
        return sq;
    }

    /**
     * Returns FindWorkflowInfo when isWorkflow is true and FindInfo otherwise, so callers must
     * check the type or call isWorkflow first.
     */
    public Object getFindInfo()
    {
        if(this.isWorkflow()) return getWorkflowFindInfo();
        else return getObjectFindInfo();
    }

    /**
     * Searches active workflows by name and template id only; parent, mask, criteria and dates
     * play no part in this form.
     */
    public FindWorkflowInfo getWorkflowFindInfo()
    {
        FindWorkflowInfo fwi = new FindWorkflowInfo();
        fwi.setName(this.getName());
        fwi.setTemplateId(this.getWorkflowTemplateId());
        fwi.setType(WFTypeC.ACTIVE);
        return fwi;
    }

    /**
     * Adds each part only when its field is set, so an empty query yields an empty FindInfo.
     */
    public FindInfo getObjectFindInfo()
    {
        FindInfo fi = new FindInfo();
        boolean isMask = false;
        FindByIndex fbi=null;
        ExpressionDictionary dic=new ExpressionDictionary();
        new ExpressionParser();

        // An index search is needed when there is a mask, any criterion or a non-empty name; only
        // then is fbi created, and the date window below depends on it.
        isMask = ((mask!=null)&&(mask.length>0))||(!this.getCriteria().isEmpty())||((name!=null)&&(name.length()>0));

        if(isMask)
        {
            if(log.isDebugEnabled() && isMask && mask!=null) log.debug("Setting search mask name to: " + String.join(", ", mask));
            fi.setFindByIndex(fbi=new FindByIndex());
            // Several masks go through setMaskIds, exactly one through setMaskId; an empty array
            // sets neither.
            if(mask!=null && mask.length>1) fi.getFindByIndex().setMaskIds(mask); else if(mask!=null && mask.length>0) fi.getFindByIndex().setMaskId(mask[0]);
            fi.getFindByIndex().setName(name);
            if(!criteria.isEmpty())
            {
                ArrayList<ObjKey> l=new ArrayList<ObjKey>();
                for(Map.Entry<String, Object[]> entry : criteria.entrySet())
                {
                    ObjKey objKey=new ObjKey();
                    // A null value array gives the key an empty data array; the key is still sent.
                    String data[]=new String[0];
                    if(entry.getValue()!=null)
                    {
                        data=new String[entry.getValue().length];
                        for(int i=0; i<entry.getValue().length; i++)
                        {
                            String val=entry.getValue()[i].toString();
                            // Values the parser recognises as expressions are evaluated against a
                            // fresh dictionary; a non-null result becomes the key's whole data as
                            // one string, and an exception from the evaluation is ignored.
                            if(ExpressionParser.isExpression(val))
                            {
                                try
                                {
                                    Object oval=ExpressionParser.Eval(val, dic);
                                    if(oval!=null) data=new String[]{oval.toString()};
                                }
                                catch(Exception e){}
                            }
                            else data[i]=val;
                        }
                    }
                    objKey.setName(entry.getKey());
                    objKey.setData(data);
                    l.add(objKey);
                }
                fi.getFindByIndex().setObjKeys(l.toArray(new ObjKey[]{}));
            }
        }
        if(this.parentId!=null && this.parentId.length()>0)
        {
            if(log.isDebugEnabled()) log.debug("Setting parent folder/arcpath to: "+this.parentId);
            fi.setFindChildren(new FindChildren());
            boolean isGuid=(this.parentId.startsWith("(")&&this.parentId.endsWith(")"));
            boolean isNumeric=isInteger(this.parentId);
            if(isGuid||isNumeric) fi.getFindChildren().setParentId(this.parentId);
            else fi.getFindChildren().setParentId(this.parentId);
            fi.getFindChildren().setMainParent(mainParent);
        }
        // A registered function name is added alongside any index or parent parts rather than
        // replacing them.
        if(this.remoteFunction!=null && this.remoteFunction.length()>0)
        {
            if(log.isDebugEnabled()) log.debug("Setting registered function to: "+this.remoteFunction);
            fi.setFindByRegisteredFunction(new FindByRegisteredFunction());
            fi.getFindByRegisteredFunction().setFunctionName(this.remoteFunction);
        }

        Integer minAge=this.getMinAge();
        Integer maxAge=this.getMaxAge();

        // The date window is applied only when at least one age parsed and an index search exists;
        // with only parentId or remoteFunction set, the ages have no effect.
        if(((minAge!=null)||(maxAge!=null))&&(fbi!=null))
        {
            Date dat=new Date();
            Calendar c=Calendar.getInstance();
            String sminAge="";
            // Lower bound used when no maxAge is given, which leaves the window open toward the
            // past.
            String smaxAge="18991230000000";
            SimpleDateFormat sdfIso=new SimpleDateFormat("yyyyMMddHHmmss");
            // Without minAge the upper bound is the current moment.
            if(minAge!=null)
            {
                c.setTime(dat);
                // Math.abs makes -3 and 3 equal, both meaning three days back; the time is then
                // moved to 23:59:59 of that day, e.g. minAge 1 gives the end of yesterday.
                c.add(Calendar.DATE, -1*Math.abs(minAge));
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                sminAge=sdfIso.format(c.getTime());
            }
            else sminAge=sdfIso.format(dat);

            if(maxAge!=null)
            {
                c.setTime(dat);
                c.add(Calendar.DATE, -1*Math.abs(maxAge));
                // The lower bound is the start of the day maxAge days back, e.g. maxAge 7 with
                // minAge 1 covers seven days ago from 00:00:00 through yesterday 23:59:59.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                smaxAge=sdfIso.format(c.getTime());
            }
            // The bounds are joined as older bound, three dots, newer bound, both in
            // yyyyMMddHHmmss.
            fbi.setIDateIso(smaxAge+"..."+sminAge);
        }
        return fi;
    }

    /**
     * True only for a non-empty template id; this decides which form getFindInfo returns.
     */
    public boolean isWorkflow()
    {
        boolean ret=false;
        if ((this.workflowTemplateId!=null)&&(this.workflowTemplateId.length()>0)) ret=true;
        return ret;
    }

    private static boolean isInteger(String s)
    {
        return isInteger(s,10);
    }

    /**
     * Accepts an optional leading minus followed by at least one digit valid in the radix: "42"
     * and "-7" pass, while "", "-" and "(ABC)" fail. No length limit applies, so values too large
     * for int still pass.
     */
    private static boolean isInteger(String s, int radix)
    {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-')
            {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }



    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentFolderId)
    {
        this.parentId = parentFolderId;
    }

    public String[] getMask()
    {
        return mask;
    }

    public void setMask(String maskName[])
    {
        this.mask = maskName;
    }

    public String getRemoteFunction()
    {
        return remoteFunction;
    }

    public void setRemoteFunction(String remoteFunction)
    {
        this.remoteFunction = remoteFunction;
    }

    /**
     * Returns the live map, so changes made by the caller affect later getObjectFindInfo calls.
     */
    public Map<String, Object[]> getCriteria()
    {
        return criteria;
    }

    public void setCriteria(Map<String, Object[]> metadata)
    {
        this.criteria = metadata;
    }

    @Override
    public String toString()
    {
        // Lists only the first mask, the parent and the remote function, each followed by a
        // separator that is trimmed from the end; with none set, the result is an empty string.
        StringBuilder ret = new StringBuilder();

        if(mask!=null && mask.length>0) ret.append("MaskName := ").append(mask[0]).append(", ");
        if(parentId!=null && parentId.length()>0) ret.append("ParentFolderId := ").append(parentId).append(", ");
        if(remoteFunction!=null && remoteFunction.length()>0) ret.append("RemoteFunction := ").append(remoteFunction).append(", ");

        String tmp = ret.toString();
        if(tmp.endsWith(", ")) tmp = tmp.substring(0, tmp.length() - 2);

        return tmp;
    }

    public boolean isMainParent()
    {
        return mainParent;
    }

    public void setMainParent(boolean mainParent)
    {
        this.mainParent = mainParent;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getWorkflowTemplateId()
    {
        return workflowTemplateId;
    }

    public void setWorkflowTemplateId(String workflowTemplateId)
    {
        this.workflowTemplateId = workflowTemplateId;
    }

    public String getMinDate()
    {
        return minDate;
    }

    /**
     * The value is text that getMinAge later parses as a whole number of days.
     */
    public void setMinDate(String age)
    {
        this.minDate = age;
    }

    public String getMaxDate()
    {
        return maxDate;
    }

    public void setMaxDate(String maxAge)
    {
        this.maxDate = maxAge;
    }

    /**
     * Returns null for blank text, text that is not an int, or a magnitude above 100000, e.g. "30"
     * gives 30 and "200000" gives null.
     */
    public Integer getMinAge()
    {
        Integer ret=null;
        if(!TextUtils.isBlank(minDate))
        {
            try
            {
                ret=Integer.parseInt(minDate);
                if(Math.abs(ret)>100000)ret=null; 
            }
            catch(Exception e){}
        }
        return ret;
    }

    /**
     * Same rules as getMinAge, applied to maxDate.
     */
    public Integer getMaxAge()
    {
        Integer ret=null;
        if(!TextUtils.isBlank(maxDate))
        {
            try
            {
                ret=Integer.parseInt(maxDate);
                if(Math.abs(ret)>100000)ret=null; 
            }
            catch(Exception e){}
        }
        return ret;
    }

    /**
     * Only carried as data and included by toJson; getObjectFindInfo does not read it.
     */
    public String getSumFieldName()
    {
        return sumFieldName;
    }

    public void setSumFieldName(String sumFieldName)
    {
        this.sumFieldName = sumFieldName;
    }

    /**
     * Gson writes the instance fields, including criteria and the sum and group names; the static
     * logger is left out because Gson skips static fields by default.
     */
    public String toJson()
    {
        Gson gson=new Gson();
        return gson.toJson(this);
    }

	/**
	 * Like sumFieldName, only carried as data; no search part is built from it.
	 */
	public String[] getGroupFieldNames() 
	{
		return groupFieldNames;
	}

	public void setGroupFieldNames(String[] groupFieldNames) 
	{
		this.groupFieldNames = groupFieldNames;
	}
}
