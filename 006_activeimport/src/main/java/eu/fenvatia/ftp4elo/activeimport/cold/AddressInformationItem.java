package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * Reads the text of its rectangle as a postal address; the parts become the meta keys
 * "name.Name", "name.Street", "name.ZipCode" ... (see AddressInformation).
 */
public class AddressInformationItem extends RecognitionItem
{
	/**
	 * Prefix of the meta keys: "name" gives "name.Street".
	 */
	protected String name = "";

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
