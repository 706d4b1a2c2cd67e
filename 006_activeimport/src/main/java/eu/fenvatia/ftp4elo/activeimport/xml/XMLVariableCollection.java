package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

public class XMLVariableCollection extends ArrayList<XMLVariable> {
	private static final long serialVersionUID = 1L;

	/**
	 * The variables bound to the event (name compared ignoring case); for null, the variables
	 * bound to no event.
	 */
	public XMLVariableCollection filter(String eventName) {
		XMLVariableCollection ret = new XMLVariableCollection();
		for (XMLVariable var : this) {
			String ev = var.getEventName();
			// A blank or whitespace-only event name counts as no event.
			boolean unbound = ev == null || ev.trim().isEmpty();
			// Only the stored name is trimmed, not the eventName argument.
			if (eventName == null ? unbound : (!unbound && ev.trim().equalsIgnoreCase(eventName)))
				ret.add(var);
		}
		return ret;
	}
}
