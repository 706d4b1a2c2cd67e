package eu.fenvatia.ftp4elo.activeimport.cold;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an address block into its parts. The last line that starts with a postal code (4 or 5
 * digits, optionally after a country prefix such as "D-") gives zip code and city, the line
 * before it the street, the lines before that the name (first line) and the additional name
 * lines; a line after the city is the country. Every getter returns a String (empty when not
 * found): Processor reads them all by reflection.
 */
public class AddressInformation
{
	/**
	 * Group 1 is the 4 or 5 digit code, group 2 the rest of the line; a prefix of 1 to 3 capitals
	 * plus "-" or space is dropped. Example: "D-12345 Berlin" gives "12345" and "Berlin".
	 */
	private static final Pattern ZIP_CITY = Pattern.compile("^(?:[A-Z]{1,3}[- ])?(\\d{4,5})\\s+(.+)$");

	private String name = "";
	private String name2 = "";
	private String street = "";
	private String zipCode = "";
	private String city = "";
	private String country = "";

	public AddressInformation(String text)
	{
		ArrayList<String> lines = new ArrayList<String>();

		if (text != null)
		{
			for (String line : text.split("\\r?\\n|\\r"))
			{
				// The filters separate the words of a line by tabs.
				line = line.replace('\t', ' ').replaceAll(" {2,}", " ").trim();
				if (line.length() > 0)
					lines.add(line);
			}
		}

		int zipLine = -1;
		// The last matching line wins, so a line further up that also starts with digits does not
		// become the city line.
		for (int i = 0; i < lines.size(); i++)
		{
			if (ZIP_CITY.matcher(lines.get(i)).matches())
				zipLine = i;
		}

		// Without a zip line, every line counts as a name line.
		int nameLines = lines.size();
		if (zipLine >= 0)
		{
			Matcher m = ZIP_CITY.matcher(lines.get(zipLine));
			// Cannot fail because this line matched in the loop above, but matches() must run
			// before group() can be read.
			m.matches();
			zipCode = m.group(1);
			city = m.group(2);
			if (zipLine + 1 < lines.size())
				country = lines.get(zipLine + 1);
			if (zipLine > 0)
				street = lines.get(zipLine - 1);
			nameLines = Math.max(zipLine - 1, 0);
		}

		if (nameLines > 0)
			name = lines.get(0);
		if (nameLines > 1)
			name2 = String.join(" ", lines.subList(1, nameLines));
	}

	public String getName()
	{
		return name;
	}

	public String getName2()
	{
		return name2;
	}

	public String getStreet()
	{
		return street;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public String getCountry()
	{
		return country;
	}
}
