/*
 * Builds a holder for the server configuration and the credential store by scanning a directory.
 * Each file named server.xml or credentials.json, matched ignoring case, is loaded through a
 * static fromFile method found by reflection on the matching class, and the result is kept in the
 * field of its type. Other files are ignored, and a file that fails to load leaves its field null.
 */
package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.security.CredentialStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;

public class ELOFtpConfigStore
{
	private ELOFtpConfig config;
	private CredentialStore credentials;
	private File storeDir;
	/**
	 * Loads the existing config files from a given directory 
	 */
	public static ELOFtpConfigStore fromDir(File dir)
	{
		ELOFtpConfigStore ret=new ELOFtpConfigStore();
		// dir must be an existing directory, because listFiles returns null otherwise and this
		// loop then throws.
		for (File f: dir.listFiles()) {
			ret.handleConfigItem(f.getName(), f, null);
		}
		ret.storeDir=dir;
		return ret;
	}
	/**
	 * Hook for subclasses to do additional tasks
	 */
	protected void postInit()
	{
		
	}
	private void handleConfigItem(String name, File file, InputStream inputStream)
	{
		
		Class<?> configClass=null;
		boolean handled=false;
		if (name.equalsIgnoreCase("server.xml"))
			configClass=ELOFtpConfig.class;
		else
			if (name.equalsIgnoreCase("credentials.json"))
				configClass=CredentialStore.class;
		if (configClass!=null) {
			try {
				Object configInstance=null;
				if (inputStream!=null) {
					// The static factory is looked up by name and called with a null receiver. Any
					// failure, including a missing method or a failing load, is caught below and
					// discarded.
					Method mtd=configClass.getMethod("fromStream",InputStream.class);
					configInstance=mtd.invoke(null, inputStream);
				} else {
					Method mtd=configClass.getMethod("fromFile",File.class);
					configInstance=mtd.invoke(null, file);					
				}	
				if (configInstance instanceof ELOFtpConfig) {
					config=(ELOFtpConfig) configInstance;
				} else
					if (configInstance instanceof CredentialStore) {
						credentials=(CredentialStore) configInstance;
					}
				handled=true;
			} catch (Exception e) {
				
			} 
		}
	}
	/**
	 * Returns the storage directory
	 */
	public File getStoreDir()
	{
		return storeDir;
	}
	public CredentialStore getCredentials() {
		return credentials;
	}
	public void setCredentials(CredentialStore credentials) {
		this.credentials = credentials;
	}
	public ELOFtpConfig getConfig() {
		return config;
	}
	public void setConfig(ELOFtpConfig config) {
		this.config = config;
	}
}
