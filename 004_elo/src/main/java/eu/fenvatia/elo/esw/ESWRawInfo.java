package eu.fenvatia.elo.esw;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * The INI text of one entry of an ESW export archive (EXPINFO.ini or an item's .es8 file).
 * An entry that lists sub items in its ENTRIES section is a folder; the values of that section,
 * in file order (keys "1", "2", ... by convention), are the names of the sub items.
 */
public class ESWRawInfo {

	public static final String SECTION_ENTRIES = "ENTRIES";

	private final Ini ini;

	/**
	 * Reads the whole stream; it is not closed.
	 */
	public ESWRawInfo(InputStream is) throws IOException {
		if (is == null)
			throw new IOException("No ESW entry to read");
		// A clone, so the global ini4j configuration used by other readers stays as it is.
		Config cfg = Config.getGlobal().clone();
		// Export paths may hold backslashes, which must reach the caller unchanged.
		cfg.setEscape(false);
		ini = new Ini();
		ini.setConfig(cfg);
		ini.load(is);
	}

	/**
	 * Section by name, ignoring case; null when missing.
	 */
	private Profile.Section getSection(String name) {
		// Ini lookups compare with case; this loop also finds the section written as Entries or
		// entries.
		for (Map.Entry<String, Profile.Section> entry : ini.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name))
				return entry.getValue();
		}
		return null;
	}

	public boolean isFolder() {
		return getSection(SECTION_ENTRIES) != null;
	}

	/**
	 * Names of the sub items; empty for a document.
	 */
	public String[] getSubItems() {
		List<String> ret = new ArrayList<String>();
		Profile.Section section = getSection(SECTION_ENTRIES);
		if (section != null) {
			// Only the values count, in file order; the key names and gaps in their numbering are
			// ignored.
			for (String key : section.keySet()) {
				String val = section.get(key);
				// Blank values are dropped and the others trimmed.
				if (val != null && !val.trim().isEmpty())
					ret.add(val.trim());
			}
		}
		return ret.toArray(new String[0]);
	}
}
