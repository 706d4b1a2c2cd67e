/*
 * Runs net.exe from the Windows system32 directory to stop, start or restart a service named by
 * the action's "servicename" setting. A "control" value of stop or start, matched
 * case-insensitively, runs one command; any other value runs stop and then start. Each exit code
 * is logged, and exceptions inside the loop are caught and logged. When execute returns, it
 * returns true.
 */
package eu.fenvatia.ftp4elo.activeimport.win32;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExecHelper;
import eu.fenvatia.ftp4elo.activeimport.ExecResult;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.SystemBasedAction;

@SystemBasedAction
public class ServiceControlAction extends ActionBase {

	public ServiceControlAction() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		super.initLogger(importDir);
		boolean retVal = true;
		String serviceName = getString(action, "servicename", null);
		String control = getString(action, "control", null);
		String binPath = System.getenv("WINDIR") + "\\system32\\net.exe";
		
		// A name containing a space is wrapped in double quotes so that net.exe receives it as one
		// argument.
		if(serviceName.indexOf(" ")!=-1){
			serviceName="\"" + serviceName+ "\"";
		}
		
		String[] arguments = new String[0];
		try{

			//Wenn GESTOPPT, dann mach stop
			if(control.compareToIgnoreCase("stop") == 0){
				arguments = new String[] {"stop"};
			//Wenn GESTARTET, dann mach start
			} else if(control.compareToIgnoreCase("start") == 0){
				arguments = new String[] {"start"};
			} else{
				//Wenn irgendwas, dann stoppen + starten
				arguments = new String[] {"stop", "start"};
			}
			
			//entsprechend durchlaufen
			for(int i = 0; i < arguments.length; i++){
				
				// arg %1 = "stop" oder "start"
				// arg %2 = servicebezeichnung, bei Leerzeichen in anfuehrungszeichen
				String runArgs = arguments[i] + " " + serviceName;
				
				String command = binPath + " " + runArgs;
				
				if(log.isInfoEnabled()){
					log.info("Running command " + command);
					log.info("Arguments --> " + runArgs);
				}
				
				// A nonzero exit code is only logged, so in the restart case start still runs
				// after a failed stop.
				ExecResult execResult = ExecHelper.execCommand(command, null);
				if(execResult.getExitCode() == 0){
					if(log.isInfoEnabled()){
						log.info("Service control ok");
					}
				} else{
					log.warn("Service control error: " + execResult.getExitCode());
				}
					
			}
				
		} catch(Exception ex){
			if(log.isErrorEnabled()){
				log.error("ServiceControlAction::execute() error occured: ",ex);
			}
		}
		return retVal;
	}

}
