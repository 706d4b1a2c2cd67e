package eu.fenvatia.ftp4elo.activeimport.tests;

//THIS IS FOR DEBUG ONLY

public class TestMetaFile {

	/**
	 * No-argument constructor with no setup.
	 */
	public TestMetaFile() {
	}

	/**
	 * Entry point with an empty body; running it does nothing.
	 */
	public static void main(String[] args) {
	}

}
