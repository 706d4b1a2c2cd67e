/*
 * Fragment grouping a text's tokens; XPDFPage.getFulltext casts each token to XPDFToken.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

public class XPDFText extends XPDFFragment
{
	protected XPDFFragmentCollection	tokens	= new XPDFFragmentCollection();
	
	public XPDFFragmentCollection getTokens()
	{
		return tokens;
	}

	public void setTokens(XPDFFragmentCollection tokens)
	{
		this.tokens = tokens;
	}
}
