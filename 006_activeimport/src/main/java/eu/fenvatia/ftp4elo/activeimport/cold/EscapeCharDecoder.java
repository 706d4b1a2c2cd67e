package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * Turns the escape sequences of a pattern file value into the characters they stand for:
 * \t, \r, \n, \f, \s (space), \\, \xHH and \\uHHHH. Other characters, and a backslash before
 * anything else, are kept as they are.
 */
public class EscapeCharDecoder
{
	public static String decode(String value)
	{
		if (value == null)
			return null;

		StringBuilder ret = new StringBuilder();
		int i = 0;

		while (i < value.length())
		{
			char c = value.charAt(i);

			// A backslash at the very end is kept as it is.
			if ((c != '\\') || (i + 1 >= value.length()))
			{
				ret.append(c);
				i++;
				continue;
			}

			char n = value.charAt(i + 1);
			int hexLen = (n == 'x') ? 2 : ((n == 'u') ? 4 : 0);

			if (hexLen > 0)
			{
				// With too few or non-hex digits only the backslash is copied. The letter follows
				// as plain text on the next pass, so "\xZ1" stays "\xZ1".
				if ((i + 2 + hexLen <= value.length()) && value.substring(i + 2, i + 2 + hexLen).matches("[0-9A-Fa-f]+"))
				{
					ret.append((char)Integer.parseInt(value.substring(i + 2, i + 2 + hexLen), 16));
					i += 2 + hexLen;
				}
				else
				{
					ret.append(c);
					i++;
				}
				continue;
			}

			switch (n)
			{
				case 't': ret.append('\t'); break;
				case 'r': ret.append('\r'); break;
				case 'n': ret.append('\n'); break;
				case 'f': ret.append('\f'); break;
				case 's': ret.append(' '); break;
				case '\\': ret.append('\\'); break;
				// An unknown escape keeps both characters, so "\d" stays "\d". Because "\\"
				// consumes two characters, "\\n" gives a backslash and "n".
				default: ret.append(c).append(n); break;
			}
			i += 2;
		}

		return ret.toString();
	}
}
