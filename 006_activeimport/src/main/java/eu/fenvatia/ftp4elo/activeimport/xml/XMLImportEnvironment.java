/*
 * Keeps one expression parser per import rule and rule definitions by name. destroy closes every
 * parser and empties that map; the definitions are left in place.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;

import java.util.HashMap;

public class XMLImportEnvironment
{
    public HashMap<XMLImportRule, ELOIXExpressionParser> ixExpressionParserMap = new HashMap<XMLImportRule, ELOIXExpressionParser>();
    public HashMap<String, XMLImportRuleDefinition> ruleDefinitionMap = new HashMap<String, XMLImportRuleDefinition>();

    public void destroy()
    {
        for (ELOIXExpressionParser expressionParser : ixExpressionParserMap.values().toArray(
                new ELOIXExpressionParser[0]))
        {
            expressionParser.close();
        }
        ixExpressionParserMap.clear();
    }

}
