/*
 * Holds the state of one document's pass through an XML import and the helpers that act on it. The
 * Sord under construction, its DocMask, and the ExpressionDictionary Dic sit in public fields, and
 * most helpers dereference them, so they must be set before use. Dic holds meta keys as "{name}"
 * (update copies them in from MetaDocument) and variables as "<name>". getObjKey, setObjKey,
 * appendToObjKey and removeFromObjKey edit the Sord's ObjKeys in place. Other helpers reach
 * outside: HTTP calls (callELOAS routes through callHttp), IX registered functions and dynamic
 * keyword lookups. close releases the JDBC connections collected in DataSourceConnectionList.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.KeywordsDynamicInfo;
import de.elo.ix.client.KeywordsDynamicResult;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.utils.net.RemoteException;

import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationGraph;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationStep;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;

public class XMLImportContext
{
    public XMLImportEvents Events = new XMLImportEvents();
    public XMLImportAutomationRule AutomationRule = null;
    public String DataServiceURL = "";

    public String PrimaryKeyVal = "";
    /**
     * Holds the primary key split into parts, with PrimaryKeyNames naming them; PrimaryKeyVal
     * keeps the single string form.
     */
    public String[] PrimaryKeyValues = null;

    public String[] PrimaryKeyNames = null;
    public String PrimaryKeyShortName = null;

    public String MetaMD5 = "";

    public XMLIndexCollection IndexVals = new XMLIndexCollection();
    public XMLIndexCollection MapVals = new XMLIndexCollection();
    public ArrayList<String> ArcPathList = new ArrayList<String>();
    public ELOIXExpressionParser ExpressionParser;
    public Integer MaxFileAge = null;
    public XMLImportFileHandle ImportFileHandle;
    public XMLImportRule ImportRule;
    public ImportDir ImportDir;
    public XMLMetaDocument MetaDocument;
    public ExpressionDictionary Dic;
    public Sord Sord;
    public boolean NewDocument = false;
    public boolean NewFolder = false;
    public String CheckoutID = null;
    public DocMask DocMask = null;
    public Date IDate = null;
    public EditInfo EditInfo;
    public String MaskName;
    public ELOIXWrapper IXWrapper;
    public boolean SkipDocument = false;
    public boolean SkipStep = false;

    public File PreviewFile = null;
    public File SigFile = null;
    public ArrayList<String> ReferenceIds = new ArrayList<String>();
    /**
     * "0" is the starting parent GUID until a real parent is assigned.
     */
    public String ParentGuid = "0";
    public File Dir = null;
    public boolean IgnoreDocGuid = false;
    public String DocumentGuid = "";
    public boolean SimulationMode = false;

    public SimulationGraph SimulationGraph;

    public SimulationStep SimulationStep;

    public boolean CSVOnly = false;

    /**
     * Set when the context is built, so it records when processing of this document began.
     */
    public Date XDate = new Date();

    public String VersionComment = "";

    public String VersionNumber = "";
    public Date ExpiryDate = null;

    public BusinessObjectMapping BusinessObjectMapping = null;

    public ELOFtpIXConfig SAPRepository = null;

    public ArrayList<XMLWorkflowInstance> WorkflowList = new ArrayList<XMLWorkflowInstance>();
    public boolean IsObjectLocked = false;
    /**
     * Connections opened per data source name; close() closes each one and empties the map.
     */
    public HashMap<String, ELOJdbcBase> DataSourceConnectionList = new HashMap<String, ELOJdbcBase>();

    public ArrayList<String> ChildDocIdList = new ArrayList<String>();

    public SAPKeywordingBuilder SAPKeywording = null;

    public XMLImportContext()
    {
        // The builder gets this context, so it works on the same state as the caller.
        this.SAPKeywording = new SAPKeywordingBuilder(this);
    }

    /**
     * Sends a GET or POST and returns the response body as text; the client is closed by
     * try-with-resources once the body is read.
     */
    public String callHttp(String url, String method, String userName, String password, Map<String, String> parameters)
            throws UnsupportedEncodingException, IOException, URISyntaxException
    {

        UsernamePasswordCredentials credentials = null;
        CredentialsProvider credentialsProvider = null;
        org.apache.http.impl.client.HttpClientBuilder clientBuilder;
        // Credentials are only configured when a user name is given, and AuthScope.ANY offers them
        // to any host and realm the request meets.
        if (userName != null && userName.length() > 0)
        {
            credentials = new UsernamePasswordCredentials(userName, password);
            credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            clientBuilder = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider);
        }
        else
        {
            clientBuilder = HttpClientBuilder.create();
        }
        try (CloseableHttpClient httpclient = clientBuilder.build())
        {
            HttpPost post = null;
            HttpGet get = null;
            // The method name is matched ignoring case, so "post" and "Get" both work.
            if (method.equalsIgnoreCase("POST"))
            {
                post = new HttpPost(url);
                if (parameters != null)
                {

                    List<NameValuePair> urlParameters = new ArrayList<>();
                    for (Map.Entry<String, String> entry : parameters.entrySet())
                    {
                        urlParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }

                    // POST parameters go in the body as a form-encoded entity, not in the URL.
                    post.setEntity(new UrlEncodedFormEntity(urlParameters));
                }
            }
            else if (method.equalsIgnoreCase("GET"))
            {
                get = new HttpGet(url);
                if (parameters != null)
                {
                    // URIBuilder starts from the URL's existing query, so given parameters are
                    // added after any already in the URL.
                    URIBuilder ub = new URIBuilder(get.getURI());
                    for (Map.Entry<String, String> entry : parameters.entrySet())
                    {
                        ub.addParameter(entry.getKey(), entry.getValue());
                    }
                    get.setURI(ub.build());
                }
            }

            HttpResponse response = httpclient.execute(post != null ? (HttpUriRequest) post : get);

            // InputStreamReader without a charset uses the platform default encoding.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder result2 = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                // readLine strips line breaks and none are added back, so a body "a\nb" comes back
                // as "ab".
                result2.append(line);
            }

            return result2.toString();
        }
    }

    /**
     * Releases every collected data source connection; calling it again does nothing because the
     * map is emptied.
     */
    public void close()
    {

        for (Map.Entry<String, ELOJdbcBase> entry : DataSourceConnectionList.entrySet())
        {
            try
            {
                // A failure closing one connection is swallowed so the remaining connections are
                // still closed.
                entry.getValue().close();
            }
            catch (Exception ex)
            {

            }

        }
        DataSourceConnectionList.clear();
    }

    public java.io.File getConfigDir()
    {
        return ELOFtpGlobals.ConfigDir;
    }

    public String getMaskGuid()
    {
        if (this.DocMask != null)
        {
            return this.DocMask.getGuid();
        }
        return null;
    }

    /**
     * Lists every dictionary key, brackets included, joined by commas in the dictionary's
     * iteration order, e.g. "{invoice},<total>"; variables appear too.
     */
    public String getMetaKeyNames()
    {
        ArrayList<String> ret = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : this.Dic.entrySet())
        {
            ret.add(entry.getKey());
        }
        return String.join(",", ret);

    }

    public Object getMetaKey(String varName)
    {
        return getMetaKey(varName, null);
    }

    /**
     * A name starting with "{" or "[" is taken as the full key and lower-cased; any other name is
     * tried as "{name}" then "[name]", both lower-cased. "Invoice" looks up "{invoice}", then
     * "[invoice]", then yields def. A key present with a null value returns null, not def.
     */
    public Object getMetaKey(String varName, Object def)
    {
        Object ret = def;
        if (varName.startsWith("{") || varName.startsWith("["))
        {
            if (this.Dic.containsKey(varName.toLowerCase()))
            {
                ret = this.Dic.get(varName.toLowerCase());
            }

        }
        else
        {

            if (this.Dic.containsKey("{" + varName.toLowerCase() + "}"))
            {
                ret = this.Dic.get("{" + varName.toLowerCase() + "}");
            }
            else if (this.Dic.containsKey("[" + varName.toLowerCase() + "]"))
            {
                ret = this.Dic.get("[" + varName.toLowerCase() + "]");
            }

        }

        return ret;
    }

    /**
     * The name keeps its case here, while getMetaKey only looks up lower-cased names.
     */
    public void setMetaKey(String varName, Object var)
    {
        Dic.put("{" + varName + "}", var);
    }

    /**
     * Adds value to every ObjKey named keyName (ignoring case) unless one of its entries already
     * equals it ignoring case. With data ["A"], appending "a" leaves ["A"]. If no key has that
     * name, the Sord is left unchanged; setObjKey is the method that creates keys.
     */
    public void appendToObjKey(String keyName, String value)
    {

        for (ObjKey objKey : this.Sord.getObjKeys())
        {
            if (objKey.getName().equalsIgnoreCase(keyName))
            {

                ArrayList<String> data = new ArrayList<>();
                if (objKey.getData() != null)
                {
                    data.addAll(Arrays.asList(objKey.getData()));

                }

                boolean found = false;
                for (int i = 0; i < data.size(); i++)
                {
                    String s = data.get(i);
                    if (s != null)
                    {
                        if (s.equalsIgnoreCase(value))
                        {
                            found = true;
                            break;
                        }

                    }
                }
                if (found == true)
                {
                    // nothing
                }
                else
                {
                    data.add(value);
                }

                // The array is rebuilt even when nothing was added, since setData takes a whole
                // array.
                objKey.setData(data.toArray(new String[0]));

            }
        }
    }

    /**
     * Replaces the data of every ObjKey named keyName (ignoring case) with the single value. A key
     * not yet on the Sord is appended. Setting an existing key to null or "" removes it from the
     * Sord. For a new key, though, the empty value is stored as-is.
     */
    public void setObjKey(String keyName, String value)
    {
        boolean found = false;
        ArrayList<ObjKey> alKeys = new ArrayList<>();
        ObjKey targetKey = null;
        alKeys.addAll(Arrays.asList(this.Sord.getObjKeys()));

        for (ObjKey objKey : alKeys)
        {
            if (objKey.getName().equalsIgnoreCase(keyName))
            {

                // This edits the ObjKey object held in the Sord's array, so only adding or
                // removing a key needs setObjKeys.
                objKey.setData(new String[] { value });

                found = true;
                targetKey = objKey;
            }
        }

        if (found == false)
        {
            ObjKey objKey = new ObjKey();
            objKey.setName(keyName);
            objKey.setData(new String[] { value });
            alKeys.add(objKey);
            this.Sord.setObjKeys(alKeys.toArray(new ObjKey[0]));
        }
        else if (value == null || value.length() == 0)
        {
            // Only targetKey is removed, the last key that matched; earlier matches keep the empty
            // value.
            alKeys.remove(targetKey);
            this.Sord.setObjKeys(alKeys.toArray(new ObjKey[0]));
        }
    }

    /**
     * Runs an AS rule through an HTTP GET with cmd=run, or cmd=get when direct is true, plus name
     * and any non-empty params. Example: direct=true, rule "r", param1 "x" sends cmd=get, name=r
     * and param1=x as query parameters. No credentials are sent.
     */
    public String callELOAS(String asURLBase, String ruleName, boolean direct, String param1, String param2,
            String param3) throws UnsupportedEncodingException, IOException, URISyntaxException
    {

        String ret = null;
        String url = asURLBase;

        String cmd = "run";

        if (asURLBase == null || asURLBase.length() == 0)
        {
            throw new IllegalArgumentException("AS-URL is empty. Specify parameter or assign value to repository");
        }

        if (direct)
        {
            cmd = "get";

        }

        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("cmd", cmd);
        parameters.put("name", ruleName);

        if (param1 != null && param1.length() > 0)
        {
            parameters.put("param1", param1);
        }
        if (param2 != null && param2.length() > 0)
        {
            parameters.put("param2", param2);
        }
        if (param3 != null && param3.length() > 0)
        {
            parameters.put("param3", param3);
        }

        ret = callHttp(url, "GET", null, null, parameters);
        return ret;
    }

    /**
     * The parameter is converted to an Any, passed to the named registered function on the IX
     * connection, and the returned Any is converted back to a plain object.
     */
    public Object callRegisteredFunction(String rfName, Object param) throws RemoteException
    {
        Object ret = null;
        Any any = this.IXWrapper.getIx().ix().executeRegisteredFunction(rfName, AnyToObject.fromObject(param));
        ret = AnyToObject.toObject(any);
        return ret;
    }

    /**
     * Removes from every ObjKey named keyName only the first entry equal to value ignoring case.
     * With ["A","a"], removing "a" leaves ["a"]. The loop stops right after the removal, so the
     * changed list is never iterated further.
     */
    public void removeFromObjKey(String keyName, String value)
    {
        for (ObjKey objKey : this.Sord.getObjKeys())
        {
            if (objKey.getName().equalsIgnoreCase(keyName))
            {

                ArrayList<String> data = new ArrayList<>();
                if (objKey.getData() != null)
                {
                    data.addAll(Arrays.asList(objKey.getData()));

                }

                boolean found = false;
                for (int i = 0; i < data.size(); i++)
                {
                    String s = data.get(i);
                    if (s != null)
                    {
                        if (s.equalsIgnoreCase(value))
                        {
                            data.remove(s);
                            break;
                        }

                    }
                }

                objKey.setData(data.toArray(new String[0]));

            }
        }
    }

    /**
     * Asks the IX server for dynamic keywords with the mask line of keyName as focus and the
     * current Sord as input. Exactly one result row is required; otherwise an exception naming the
     * key and its current value is thrown. The row's values are returned by column key name.
     */
    public HashMap<String, String> queryDynamicKeywords(String keyName, boolean fillSord) throws Exception
    {
        HashMap<String, String> ret = new HashMap<>();
        KeywordsDynamicInfo dynInfo = new KeywordsDynamicInfo();
        DocMaskLine dml = null;

        String okeyVal = this.getObjKey(keyName, "");
        String keyDisplay = keyName + " := " + okeyVal;

        for (DocMaskLine line : this.DocMask.getLines())
        {
            if (line.getKey().equalsIgnoreCase(keyName))
            {
                dml = line;
                break;
            }
        }
        // If the mask has no line for keyName, the focus stays null and the request is still sent.
        dynInfo.setMaskLineFocus(dml);
        dynInfo.setSord(this.Sord);
        KeywordsDynamicResult res = this.IXWrapper.getIx().ix().checkoutKeywordsDynamic(dynInfo);

        List<String> keyNames = res.getKeyNames();

        if (res.getTable() == null || res.getTable().size() <= 0)
        {
            throw new Exception("No dynamic keyword results for " + keyDisplay);
        }
        if (res.getTable().size() > 1)
        {
            throw new Exception("Result is not unique for " + keyDisplay + ". Got " + res.getTable().size()
                    + " results");
        }

        List<String> l = res.getTable().get(0);
        for (int i = 0; i < keyNames.size(); i++)
        {
            // Column i of the row pairs with key name i, so a row ["4711","Acme"] with names
            // ["NR","NAME"] gives NR=4711 and NAME=Acme.
            ret.put(keyNames.get(i), l.get(i));
        }

        if (fillSord)
        {

            for (Map.Entry<String, String> entry : ret.entrySet())
            {

                for (DocMaskLine line : this.DocMask.getLines())
                {
                    // Only columns that match a line of the current mask are written to the Sord.
                    // Columns without a mask line are returned but not stored. An empty value
                    // removes the key through setObjKey.
                    if (line.getKey().equalsIgnoreCase(entry.getKey()))
                    {
                        this.setObjKey(entry.getKey(), entry.getValue());
                        break;
                    }
                }

            }

        }

        return ret;
    }

    public String getObjKey(String keyName)
    {
        return getObjKey(keyName, null);
    }

    /**
     * Uses the first ObjKey whose name matches ignoring case and joins its entries with "¶", so
     * ["A","B"] gives "A¶B". A key with no data, or no matching key, yields def.
     */
    public String getObjKey(String keyName, String def)
    {
        String ret = null;

        for (ObjKey objKey : this.Sord.getObjKeys())
        {
            if (objKey.getName().equalsIgnoreCase(keyName))
            {
                if (objKey.getData() != null && objKey.getData().length > 0)
                {
                    ret = ExpressionUtils.join(objKey.getData(), "¶");
                }
                break;
            }
        }
        if (ret == null)
        {
            ret = def;
        }
        return ret;
    }

    public ELOSord getELOObject()
    {
        // A new ELOSord wrapper is built on each call around the current Sord and IX wrapper.
        return new ELOSord(this.Sord, this.IXWrapper);
    }

    public Object getVariable(String varName)
    {
        return getVariable(varName, null);
    }

    /**
     * Variables are stored as "<name>", with the case setVariable was given. The name is looked
     * up as given first, then lower-cased, the same case rule as getMetaKey.
     */
    public Object getVariable(String varName, Object def)
    {
        Object ret = def;
        if (this.Dic.containsKey("<" + varName + ">"))
        {
            ret = this.Dic.get("<" + varName + ">");
        }
        else if (this.Dic.containsKey("<" + varName.toLowerCase() + ">"))
        {
            ret = this.Dic.get("<" + varName.toLowerCase() + ">");
        }
        return ret;
    }

    /**
     * The name is stored exactly as given, so "Total" becomes the key "<Total>".
     */
    public void setVariable(String varName, Object var)
    {
        Dic.put("<" + varName + ">", var);
    }

    /**
     * Overwrites the value of the first MapVals entry whose name matches ignoring case, or appends
     * a new entry when none matches.
     */
    public void setMapValue(String mapKeyName, String val)
    {
        XMLIndex targetVal = null;
        for (XMLIndex idx : this.MapVals)
        {
            if (idx.getName().equalsIgnoreCase(mapKeyName))
            {
                targetVal = idx;
                break;
            }
        }
        if (targetVal == null)
        {
            targetVal = new XMLIndex();
            targetVal.setName(mapKeyName);
            this.MapVals.add(targetVal);
        }
        targetVal.setValue(val);
    }

    public boolean hasSimGraph()
    {
        if (this.SimulationGraph != null)
        {
            return true;
        }
        return false;
    }

    /**
     * A key stored with a null value counts as absent, since the check is on getMetaKey's result.
     */
    public boolean hasMetaKey(String keyName)
    {
        Object mk = this.getMetaKey(keyName);
        if (mk != null)
        {
            return true;
        }
        return false;
    }

    @Deprecated
    public Object queryJSON(String url, String userName, String password)
    {
        return null;

    }

    /**
     * Copies every metadata entry of MetaDocument into Dic as "{keyName}", overwriting earlier
     * values. Key names keep the case the metadata gives them. Keys must be Strings or the cast
     * fails.
     */
    public void update()
    {
        Set<?> keyNameSet = this.MetaDocument.metadata().keySet();
        Iterator<?> itKey = keyNameSet.iterator();

        while (itKey.hasNext())
        {
            String keyName = (String) itKey.next();
            Object keyVal = MetaDocument.metadata().get(keyName);
            Dic.put("{" + keyName + "}", keyVal);
        }
    }

    public boolean hasCheckoutId()
    {
        if (this.CheckoutID != null && this.CheckoutID.length() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true when there is no mask or the mask has no lines, so every key is then accepted.
     * Otherwise a line's key must match keyName ignoring case.
     */
    public boolean hasMaskLine(String keyName)
    {
        boolean ret = false;
        if (this.DocMask == null || this.DocMask.getLines() == null)
        {
            ret = true;
            return ret;
        }

        for (DocMaskLine dml : DocMask.getLines())
        {
            if (dml.getKey().equalsIgnoreCase(keyName))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean hasSord()
    {
        if (this.Sord != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Searches the configured SAP repositories for one whose alias equals repName ignoring case,
     * or whose comma-separated repository list contains it. Returns null when none matches. List
     * entries are not trimmed, so in "a, b" the second name is " b" and does not match "b".
     */
    public ELOFtpIXConfig getSAPRepository(String repName)
    {
        ELOFtpIXConfig url = null;
        for (ELOFtpIXConfig config : ELOFtpConfig.getSingleton().repositories().getSAPRepositories())
        {
            if (repName.equalsIgnoreCase(config.getAliasName()))
            {

                url = config;
                break;
            }

            String sr = config.getSapRepositories();
            if (TextUtils.isEmpty(sr) == false)
            {
                String[] repNames = sr.split(",");
                for (int i = 0; i < repNames.length; i++)
                {
                    if (repNames[i].equalsIgnoreCase(repName))
                    {
                        url = config;
                        break;
                    }
                }

            }
        }

        return url;
    }

    /**
     * Uses the import file handle's file, falling back to the meta document's file, and returns
     * whole seconds since its last modification. 2500 ms gives 2. With no file, the result is 0.
     */
    public long getMetaFileAgeInSeconds()
    {
        long ret = 0L;
        File f = null;
        if (this.ImportFileHandle != null)
        {
            f = ImportFileHandle.getFile();
        }
        if (f == null && this.MetaDocument != null)
        {
            f = this.MetaDocument.getFile();
        }
        if (f != null)
        {
            long ageInMsecs = System.currentTimeMillis() - f.lastModified();
            ret = ageInMsecs / 1000L;

        }
        return ret;

    }

}
