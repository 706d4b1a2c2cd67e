package eu.fenvatia.datagateway;

import java.util.ArrayList;

/**
 * The ConfigArrayList class provides an ArrayList for Config objects
 */
public class ConfigArrayList extends ArrayList<Config> {

	/**
	 * Plain typed list of Config objects with no extra behaviour.
	 */
	private static final long serialVersionUID = -8576829331179898635L;

}
