/*
 * Holds named configuration variables loaded from sysEnvironment.json and turns them into
 * dictionaries for expanding placeholders. fromFile deserializes the list with Gson and appends
 * config and home directory entries. getCompiledVariables merges the process environment,
 * expression evaluation and stage-specific overrides into a dictionary keyed by bare name or as
 * {Environment.NAME}. compileParameters caches that dictionary, and expandEnvironment uses it for
 * strings or for the String fields of a copied object. Stage names are matched against the host
 * name, and the last listed stage counts as production.
 */
package eu.fenvatia.ftp4elo.environment;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.elo.security.Utils;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysEnvironment
{
	/**
	 * Compiled keys take the form {Environment.NAME}, e.g. {Environment.Path} for a variable named
	 * Path.
	 */
	public final String SYS_ENV_PREFIX =  "{Environment.";

	protected Logger log = LoggerFactory.getLogger(SysEnvironment.class);

	private static final long serialVersionUID = -3026579275752564564L;

	/**
	 * getCompiledVariables sorts this list in place by rank and then name. That reordering also
	 * changes which duplicate get finds first.
	 */
	private ArrayList<SysEnvironmentVariable> parameters = new ArrayList<SysEnvironmentVariable>();
	/**
	 * Filled by the first compileParameters call and reused after that.
	 */
	private ExpressionDictionary compiledParameters = null;
	
	public static SysEnvironment fromConfDir(File confDir) throws IOException
	{
		File confFile = new File(confDir,"sysEnvironment.json");
		return fromFile(confFile);
	}

	public static SysEnvironment fromFile(File confFile) throws IOException
	{
		SysEnvironment se = null;
		
		if (confFile.isFile())
		{
			GsonBuilder gb = new GsonBuilder();
			// UPPER_CAMEL_CASE means the JSON uses keys such as Parameters, Name, Value,
			// AsVariable and Rank.
			gb.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			Gson gson = gb.create();
			
			byte[] encoded;
			encoded = Files.readAllBytes(confFile.toPath());
			String json = new String(encoded, "UTF-8");
			se = gson.fromJson(json, SysEnvironment.class);
		}
		else
			se = new SysEnvironment();

		// These entries are appended after loading, so same-named entries from the file are kept
		// alongside them, not replaced.
		if (ELOFtpGlobals.ConfigDir!=null)
			se.put(SysEnvironmentVariable.DDI_CONFIGDIR_VAR, ELOFtpGlobals.ConfigDir.toString());

		if (ELOFtpGlobals.HomeDir!=null)
			se.put(SysEnvironmentVariable.DDI_HOMEDIR_VAR, ELOFtpGlobals.HomeDir.toString());
		
		return se;
		
	}


	public ExpressionDictionary compileParameters()
	{
		if (compiledParameters==null)
		{
			compiledParameters = this.getCompiledVariables();
		}
		return compiledParameters;	
	}

	/**
	 * Reads the static field theCaseInsensitiveEnvironment of the JDK's internal
	 * ProcessEnvironment class by reflection. Any lookup or access failure is thrown to the
	 * caller.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> getModifiableEnvironment() throws Exception
	{
		Class<?> pe = Class.forName("java.lang.ProcessEnvironment");
		Method getenv = pe.getDeclaredMethod("getenv", String.class);
		getenv.setAccessible(true);
		Field props = pe.getDeclaredField("theCaseInsensitiveEnvironment");
		props.setAccessible(true);
		return (Map<String, String>) props.get(null);
	}

	public String getCurrentStageName()
	{
		// Entries are not trimmed, so "DEV, TEST" yields " TEST" with a leading space.
		String[] stageNames = getStringArray(SysEnvironmentVariable.DDI_STAGENAMES_VAR,",");

		// A configured DDI.StageName wins. Otherwise the OS environment variable of the same name
		// is the default.
		String currentStageName = getString(SysEnvironmentVariable.DDI_CURRENT_STAGE_VAR,System.getenv(SysEnvironmentVariable.DDI_CURRENT_STAGE_VAR));
		if (currentStageName == null || currentStageName.length()==0)
		{		
			String hostName = getHostName();
			
			if (hostName!=null && hostName.length() > 0)
			{
				// Example: with stages DEV,TEST,PROD, host srv-test-01 gives TEST. Host srv01
				// matches none and falls back to the first stage, DEV.
				for (String sn : stageNames)
				{
					if (hostName.toUpperCase().contains(sn.toUpperCase()))
					{
						currentStageName = sn;
						break;
					}
				}
				
				if (currentStageName==null && stageNames.length > 0)
					currentStageName = stageNames[0];
				
			}
			else 
			{
				if (log.isWarnEnabled())
					log.warn("Cannot determine host name. Therefore stage name can not be determined");
			}
		}

		return currentStageName;
	}
	
	public int getJavaVersion() 
	{
		// 1.8.0_292 yields 8, the character after "1.". 17.0.2 yields 17, the text before the
		// first dot, and 21 stays 21. Any leftover non-digit text makes parseInt throw
		// NumberFormatException.
		String version = System.getProperty("java.version");
		if(version.startsWith("1.")) 
		{
			version = version.substring(2, 3);
		} 
		else 
		{
			int dot = version.indexOf(".");
			if(dot != -1) { version = version.substring(0, dot); }
		} 
		return Integer.parseInt(version);
	}
	
	public String getHostName()
	{
		// A failed lookup is swallowed so the COMPUTERNAME and HOSTNAME fallbacks run. The method
		// returns null only when all three sources give nothing.
		try {
			String result = InetAddress.getLocalHost().getHostName();
			if (result!=null && result.length()>0)
				return result;            
		} catch (UnknownHostException e) {
			//ignore
		}
		
		// Windows:
		String host = System.getenv("COMPUTERNAME");
		if (host!=null) return host;
		
		// Unix, Linux, Darwin/Mac OS X, Solaris:
		host = System.getenv("HOSTNAME");
		if (host!=null) return host;
		
		return null;
	}
	
	public boolean isProductionEnvironment()
	{
		// With no stage names, every environment counts as production. Otherwise the current stage
		// must equal the last listed name, ignoring case, e.g. PROD in DEV,TEST,PROD.
		boolean ret = true;

		String[] stageNames = getStringArray(SysEnvironmentVariable.DDI_STAGENAMES_VAR,",");	
		if (stageNames==null || stageNames.length<=0)
		{
			ret = true;
		}
		else
		{
			ret = false;
			String prodStageName = stageNames[stageNames.length - 1];
			String currentStageName = getCurrentStageName();
			if (currentStageName!=null && currentStageName.length()>0)
			{
				if (prodStageName.equalsIgnoreCase(currentStageName))
					ret = true;
			}
		}
		
		return ret;
	}
	
	public String getString(String name, String def)
	{
		Object tmp = get(name);
		String ret = null;
		
		// Non-String values go through ExpressionUtils.convertToString. The default replaces an
		// empty result only when the default is non-null, and a missing name returns the default
		// as is, possibly null.
		if (tmp!=null)
		{
			if (tmp instanceof String)
				ret = (String)tmp;
			else
				ret = ExpressionUtils.convertToString(tmp);
			
			if (ret==null || ret.length()==0)
				if (def!=null)
					ret = def;
		}
		else
		{
			ret = def;
		}
			
		return ret;
	}
	
	public String[] getStringArray(String name, String delimiter)
	{
		// A missing or non-String value yields an empty array, never null. Pattern.quote makes the
		// delimiter literal, so | or . split as plain characters.
		String[] ret = new String[0];
		
		Object tmp = get(name);
		
		if (tmp instanceof String)
			ret = ((String)tmp).split(Pattern.quote(delimiter));
		
		return ret;
	}
	
	public Object get(String name)
	{
		Object ret = null;
		// Linear scan ignoring case that returns the first match in current list order, or null.
		for (SysEnvironmentVariable var : parameters)
		{
			if (name.equalsIgnoreCase(var.getName()))
			{
				ret = var.getValue();
				break;
			}
				
		}
		
		return ret;
	}
	
	public void put(String name,Object val)
	{
		// Appends without checking for an existing name. With equal ranks, get returns the earlier
		// entry, while getCompiledVariables lets the later one overwrite it.
		SysEnvironmentVariable var = new SysEnvironmentVariable();
		var.setName(name);
		var.setValue(val);
		parameters.add(var);
	}
	
	public void applyToEnvironment()
	{
		try
		{
			// Failures here, including the reflective lookup, are only logged and not rethrown.
			Map<String, String> currentEnv = getModifiableEnvironment();

			// true yields bare names and only variables that are registered as environment
			// variables.
			ExpressionDictionary compiledVars = this.getCompiledVariables(true);
			
			for (Map.Entry<String,Object> entry : compiledVars.entrySet()) 
			{
				currentEnv.put(entry.getKey(), ExpressionUtils.convertToString(entry.getValue()));
			}
		}
		catch (Exception ex)
		{
			if (log.isErrorEnabled())
				log.error("Cannot apply environment variables to environment: ",ex);
		}
	}
	
	public ExpressionDictionary getCompiledVariables()
	{
		return getCompiledVariables(false);
	}
	
	public synchronized ExpressionDictionary getCompiledVariables(boolean onlyEnv)
	{
		// dic holds only OS environment variables keyed as {NAME}. It is the only source for
		// evaluating expressions below, so a value cannot refer to another configured variable.
		ExpressionDictionary dic = new ExpressionDictionary();
		ExpressionDictionary ret = new ExpressionDictionary();
		
		Map<String, String> env = System.getenv();
		
		String currentStageName = getCurrentStageName();

		for (Map.Entry<String, String> entry : env.entrySet()) 
		{
			dic.put("{" + entry.getKey() + "}" , entry.getValue());
		}
	    
	    // Eigene Umgebungsvariablen:
	    String key;
	    
	    // Sorts by rank, then by name ignoring case. Later entries overwrite earlier ones in ret,
	    // so on a key collision the higher rank wins.
	    parameters.sort(null);

	    for (SysEnvironmentVariable var : parameters)
	    {
	    	Boolean register = var.getAsVariable();
	    	
			Object val = var.getValue();
			
			if (val==null) continue;
			// Gson reads JSON numbers into the Object value as Double, so 5 becomes the string 5.0
			// here.
			String valString = val.toString();
	    	
	    	// Without an explicit AsVariable flag, a variable is registered unless it is marked
	    	// encrypted or its value starts with [Encrypted:.
	    	if (register == null)
	    	{
	    		register = false;
	    		Boolean enc = var.getEncrypted();
	    		if (enc!=null && enc==true)
	    			register = false;
	    		else if (valString.startsWith("[Encrypted:"))
	    			register = false;
	    		else
	    			register = true;
	    			
	    	}
	    	
	    	// When onlyEnv is false, every variable with a non-null value is included regardless
	    	// of registration.
	    	if (register || !onlyEnv) 
	    	{
	    		if (val==null) continue;
				
				if (ExpressionParser.isExpression(valString))
				{
					// If evaluation fails, the exception is swallowed and the raw string is kept.
					try
					{
						valString = ExpressionParser.Eval(valString,dic).toString();
					}
					catch (Exception ex)
					{
					}
				}
				
				key = var.getName();
				
				String suffix = "." + currentStageName;
				
				if (!onlyEnv)
					key = SYS_ENV_PREFIX + key + "}";
				
				ret.put(key,valString);	
				
				// Example with stage TEST: DbHost.TEST is also stored under DbHost. At equal rank,
				// DbHost sorts before DbHost.TEST, so the stage value overwrites the generic one.
				if (var.getName().toLowerCase().endsWith(suffix.toLowerCase()))
				{
					key = var.getName().substring(0, var.getName().length() - suffix.length());
					if (!onlyEnv)
						key = SYS_ENV_PREFIX + key + "}";
					ret.put(key,valString);	
				}
	    	}
	    }
	    
	    return ret;

	}

	public ArrayList<SysEnvironmentVariable> getParameters()
	{
		return parameters;
	}

	public void setParameters(ArrayList<SysEnvironmentVariable> parameters)
	{
		this.parameters = parameters;
	}
	
	/**
	 * Empties the cached dictionary in place, so a reference returned earlier by compileParameters
	 * sees it empty too.
	 */
	public void resetParameters()
	{
		if (compiledParameters!=null)
			compiledParameters.clear();
	}

	public String expandEnvironment(String v) throws Exception
	{
		return expandEnvironment(v,null);
	}

	public String expandEnvironment(String v, ExpressionDictionary dic) throws Exception
	{
		// With no dictionary given, the cached compileParameters result is used, so placeholders
		// take the {Environment.NAME} form. A null v is returned unchanged.
		if (dic==null)
			dic = compileParameters();
		
		if (v!=null)
		{
			if (ExpressionParser.isExpression(v))
			{
				Object o = ExpressionParser.Eval(v,dic);
				v = ExpressionUtils.convertToString(o);
			}
			else
				v = ExpressionParser.replaceVariables(v,dic);
		}
			
		return v;
	}
	
	public boolean hasEnvironmentVars(String v)
	{
		boolean ret = false;
		
		// Matching ignores case, so path={environment.Root}/x returns true.
		if (v!=null && v.length()>0)
			if (v.toLowerCase().contains(this.SYS_ENV_PREFIX.toLowerCase()))
				ret = true;
		
		return ret;
	}

	/**
	 * Builds a fresh instance through the no-argument constructor, then walks the class and every
	 * superclass, copying each non-final declared field from obj. A String field containing
	 * {Environment. is expanded, then decrypted if Utils.isEncrypted1 accepts the result. An error
	 * during either step keeps the original string. Other values are copied by reference, and
	 * final fields keep what the constructor set.
	 */
	public Object expandEnvironment(Object obj) throws Exception
	{
		Object ret = obj.getClass().newInstance();
		Class<?> clazz = ret.getClass();
		
		do
		{
		  for (Field fld : clazz.getDeclaredFields())
		  {
			  if (Modifier.isFinal(fld.getModifiers()))
				  continue;
			  
			  Modifier.isProtected(fld.getModifiers());
			  
			  if (!fld.isAccessible())
				  fld.setAccessible(true);
			  
			  Object tmp = fld.get(obj);
			  
			  if (tmp instanceof String)
			  {
				 String str = (String)tmp;
				 if (hasEnvironmentVars(str))
				 {
					try 
					{
						str = expandEnvironment(str);
						if (str!=null && str.length()>0 && Utils.isEncrypted1(str))
						{
							str = Utils.decryptPassword1(str);
						}
						tmp = str;
					}
					catch (Exception ex)
					{
						
					}
				 }
			  }
			  fld.set(ret, tmp);
		  }
		  clazz = clazz.getSuperclass();
		} while (clazz!=null);
		
		return ret;
	}

}
