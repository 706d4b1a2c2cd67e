package at.elo.remoting;

/**
 * File content carried inside a reply, e.g. the XML descriptor of a mask.
 */
public class EloInlineFile {

	private byte[] byteArray = null;

	/**
	 * Returns the held array itself, not a copy; it is null until set.
	 */
	public byte[] getByteArray() {
		return byteArray;
	}

	public void setByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}
}
