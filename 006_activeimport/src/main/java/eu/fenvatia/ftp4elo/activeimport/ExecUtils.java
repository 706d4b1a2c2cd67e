/*
 * Checks whether a named executable exists and is runnable in any directory listed in the PATH
 * environment variable, returning true at the first match.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ExecUtils {
	
	/**
	 * PATH is read once when the class loads, so later changes to the environment are not seen.
	 */
	private static final String ENVIRONMENT_VARIABLES_TEXT = System.getenv("PATH");
	
	public static boolean isCommandAvailable(String executableFileName) {
		String[] environmentVariables = ENVIRONMENT_VARIABLES_TEXT.split(File.pathSeparator);
		
		for(String environmentVariable : environmentVariables) {
			try {				
				Path environmentVariablePath = Paths.get(environmentVariable);
				if(!Files.exists(environmentVariablePath)) {
					continue;	
				}
			
				// The name is resolved exactly as given, with no extension added; PATH elements
				// that are not valid paths are skipped through the catch below.
				Path resolvedEnvironmentVariableFilePath = environmentVariablePath.resolve(executableFileName);
				if(!Files.isExecutable(resolvedEnvironmentVariableFilePath)) {
					continue;
				}
			
				return true;
			} catch(InvalidPathException e) {
				// Ignored
			}
		}
		
		return false;
	}
}
