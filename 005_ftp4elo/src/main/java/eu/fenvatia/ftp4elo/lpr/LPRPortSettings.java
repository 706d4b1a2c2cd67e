/*
 * Holds the settings of one port as a plain mutable bean with a getter and setter per field;
 * nothing is validated or derived.
 */
package eu.fenvatia.ftp4elo.lpr;

import java.io.File;

public class LPRPortSettings {
	private String aliasName = null;
	private boolean enabled = false;
	private File outputDir = null;
	/**
	 * Boxed Integer, so the port can stay unset; it is null until setPort is called.
	 */
	private Integer port = null;
	/**
	 * Defaults to Raw, so settings whose mode is never set report Raw rather than null.
	 */
	private LPRPortMode portMode = LPRPortMode.Raw;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(
			boolean enabled) {
		this.enabled = enabled;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(
			Integer port) {
		this.port = port;
	}
	public LPRPortMode getPortMode() {
		return portMode;
	}
	public void setPortMode(
			LPRPortMode portMode) {
		this.portMode = portMode;
	}
	public File getOutputDir() {
		return outputDir;
	}
	public void setOutputDir(
			File outputDir) {
		this.outputDir = outputDir;
	}
	public String getAliasName() {
		return aliasName;
	}
	public void setAliasName(
			String aliasName) {
		this.aliasName = aliasName;
	}
}
