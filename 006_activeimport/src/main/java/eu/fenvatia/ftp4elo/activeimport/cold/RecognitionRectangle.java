/*
 * Recognition container that also carries a full text string, null until set; @XMLIgnore keeps it
 * out of XML serialization.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLIgnore;

public class RecognitionRectangle extends RecognitionContainer
{

	protected String fulltext = null;
	
	public RecognitionRectangle()
	{
		
	}

	@XMLIgnore
	public String getFulltext()
	{
		return fulltext;
	}

	@XMLIgnore
	public void setFulltext(String fulltext)
	{
		this.fulltext = fulltext;
	}
	
	

}
