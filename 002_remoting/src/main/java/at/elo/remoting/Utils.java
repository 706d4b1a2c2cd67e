package at.elo.remoting;

/**
 * Small helpers of the service implementation.
 */
public class Utils {

	/**
	 * True when the array holds an element equal to o; a null array holds nothing.
	 */
	public static boolean containsObject(Object[] arr, Object o) {
		if (arr == null)
			return false;
		for (Object item : arr) {
			// A null element matches only a null o. Other elements are compared with their own
			// equals.
			if (item == null ? o == null : item.equals(o))
				return true;
		}
		return false;
	}
}
