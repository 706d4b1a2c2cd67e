/*
 * A list of IX repository configurations with case-insensitive lookups. Lookup by type returns
 * every match as an array, which is empty when nothing matches. Lookup by id or alias name returns
 * the first match or null.
 */
package eu.fenvatia.ftp4elo;

import java.util.ArrayList;

public class ELOFtpIXConfigCollection extends ArrayList<ELOFtpIXConfig>
{

    public ELOFtpIXConfigCollection()
    {
	super();
    }

    public ELOFtpIXConfig[] getByType(String type)
    {
	ArrayList<ELOFtpIXConfig> ret = new ArrayList<ELOFtpIXConfig>();
	for (ELOFtpIXConfig config : this)
	{
	    if (config.getType().compareToIgnoreCase(type) == 0)
		ret.add(config);
	}
	return ret.toArray(new ELOFtpIXConfig[0]);
    }

    public ELOFtpIXConfig getById(String id)
    {
	ELOFtpIXConfig ret = null;
	for (ELOFtpIXConfig config : this)
	{
	    // The argument is the receiver of equalsIgnoreCase, so a null id throws, while an entry
	    // with a null id simply does not match.
	    if (id.equalsIgnoreCase(config.getId()))
	    {
		ret = config;
		break;
	    }
	}
	return ret;
    }

    /**
     * The alias name is matched ignoring case.
     */
    public ELOFtpIXConfig getByAliasName(String aliasName)
    {
	ELOFtpIXConfig ret = null;
	for (ELOFtpIXConfig config : this)
	{
	    if (aliasName.equalsIgnoreCase(config.getAliasName()))
	    {
		ret = config;
		break;
	    }
	}
	return ret;
    }

    public ELOFtpIXConfig[] getELORepositories()
    {
	return getByType("ELO");
    }

    public ELOFtpIXConfig[] getSAPRepositories()
    {
	return getByType("SAP");
    }
}
