/*
 * Runs an external program from binarypath and arguments, in an environment made of the compiled
 * global variables plus DDI.* entries. When the arguments contain $filename, the program runs once
 * per file matching the action's filters or the filter/extensions parameter. Depending on the exit
 * code and the filter's flags, each such file is then renamed with an error suffix, deleted, or
 * passed to sub-actions. Otherwise the program runs once. Every return from execute returns true.
 */
package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Runs an arbitrary program
 */
public class RunProgramAction extends ActionBase {
  /**
   * Raised by destroy and checked before each file, in $filename mode only.
   */
  private boolean shutdownFlag= false;

  public void destroy() {
    this.shutdownFlag= true;
  } // destroy

  @Override
  public boolean checkExclusiveAccess(File file) {
    return FileLockChecker.checkExclusiveAccess(file);

   } // checkExclusiveAccess


  /**
   * Import data
   * @param importDir
   * @param ia
   * @return
   */
  @Override
  public boolean execute(ImportDir importDir, ImportAction ia) {
    this.initLogger(importDir);
    boolean ret= true;
    String filter= ia.getString("filter");
    String binPath= ia.getString("binarypath");
    String arguments= ia.getString("arguments");
    String sResultCode= ia.getString("resultcode");
    String sDeleteSucc= ia.getString("deleteonsuccess");
    String sErrSuffix= ia.getString("errsuffix");
    String sTimeout= ia.getString("timeout");
    File dir;
    

    dir= new File(importDir.getPath());
    // The defaults are timeout -1 and expected exit code 0; a non-numeric value makes parseInt
    // throw out of execute, since no try surrounds these lines.
    int timeout= -1;
    int resultCode= 0;

    if ((sTimeout != null) && (sTimeout.length() > 0))
      timeout= Integer.parseInt(sTimeout);

    if ((sResultCode != null) && (sResultCode.length() > 0))
      resultCode= Integer.parseInt(sResultCode);


    // extensions, when present, replaces the filter parameter.
    if (ia.hasParameter("extensions"))
      filter= ia.getString("extensions");

    // A filter of "?", in any case, runs nothing and reports success.
    if ((filter != null) && (filter.compareToIgnoreCase("?") == 0)) {
      if (logger.isDebugEnabled()) logger.debug("Special loopback action for next import action. Skipping ...");
      return true;
    } // if special filter

    Map<String, String> environment= ELOFtpGlobals.Environment.getCompiledVariables(true).toStringMap();

    if (ELOFtpGlobals.HomeDir != null) environment.put("DDI.HomeDir", ELOFtpGlobals.HomeDir.toString());
    if (ELOFtpGlobals.ConfigDir != null) environment.put("DDI.ConfigDir", ELOFtpGlobals.ConfigDir.toString());
    if (ELOFtpGlobals.LogDir != null) environment.put("DDI.LogDir", ELOFtpGlobals.LogDir.toString());
    if ((importDir.getPath() != null) && (importDir.getPath().length() > 0))
      environment.put("DDI.ImportDir.Path", importDir.getPath());
    environment.put("DDI.ImportDir.Alias", importDir.getAlias());

    if ((arguments != null) && (arguments.contains("$filename"))) {
    // The error suffix defaults to .err and gets a leading dot if it lacks one, e.g. "bad" becomes
    // ".bad".
    if ((sErrSuffix == null) || (sErrSuffix.length() ==  0)) sErrSuffix= ".err";
      if (!sErrSuffix.startsWith(".")) sErrSuffix= "." + sErrSuffix;

      boolean includeFilter= ((filter != null) && (filter.length() > 0)) ? true : false;

      // Sized one slot larger when a filter parameter is given: the configured filters fill the
      // front, and the extra filter, flagged runaction and runsubactions, goes last.
      ImportFilter[] filters= new ImportFilter[ia.filters().size() + (includeFilter ? 1 : 0)];
      ia.filters().toArray(filters);

      if (includeFilter) {
        ImportFilter ifilter= new ImportFilter();
        ifilter.setFlags("runsubactions|runaction");
        ifilter.setFileName(filter);

        filters[filters.length-1]= ifilter;
      } // if

      // extensions runs parallel to filters, so the index checkFilter returns picks the matching
      // filter, e.g. with two configured filters plus the extra one, index 2 means the extra
      // filter.
      String[] extensions= new String[0];
      int filterIndex= 0;

      if (filters.length > 0) {
        extensions= new String[filters.length];

        for (ImportFilter ifilter: filters) {
          extensions[filterIndex++]= ifilter.getFileName();
        } // for
      } // if

      ImportFilter currentFilter;
      boolean deleteOnSucc= false;
      // Only the exact lowercase string "true" enables deletion.
      if ((sDeleteSucc != null) && (sDeleteSucc.compareTo("true") == 0)) deleteOnSucc= true;

      File[] fileArray= dir.listFiles();

      for (File file: fileArray) {
        if (shutdownFlag) break;

        filterIndex= ExtensionFilter.checkFilter(dir, file.getName(), extensions, true);

        if (filterIndex != -1) {
          currentFilter= filters[filterIndex];

          try {
            if (logger.isInfoEnabled()) logger.info("Processing file " + file.getPath());

            // Files without exclusive access are skipped untouched and picked up on a later run.
            if (!this.checkExclusiveAccess(file)) {
              if (logger.isInfoEnabled()) logger.info("No exclusive file access on " + file.getPath() + ". Skipping.");
              continue;
            }


            boolean actionSuccess= false;
            if (currentFilter.supportsFlag("runaction")) {
              // Backslashes in the path are doubled because replaceAll treats them as escapes in
              // the replacement, so C:\in\a.txt is inserted literally as C:\in\a.txt; a filter
              // without runaction counts as success.
              String runArgs= arguments.replaceAll("\\$filename", file.getPath().replaceAll("\\\\", "\\\\\\\\"));

              String command= binPath + " " + runArgs;


              if (logger.isInfoEnabled()) {
                logger.info("Running program " + binPath);
                logger.info("Arguments --> " + runArgs);
              } // if

              // The import directory is the working directory, and success means the exit code
              // equals resultcode exactly.
              ExecResult execResult= ExecHelper.execCommand(command, null, dir, timeout, environment);

              if (execResult.getExitCode() == resultCode) {
                actionSuccess= true;
                if (logger.isInfoEnabled()) logger.info("Execution of program successful. ResultCode --> " + execResult.getExitCode());
              } else {
                if (logger.isErrorEnabled()) logger.error("Execution of program failed. ResultCode --> " + execResult.getExitCode());
                // The suffix is never empty here because of the default above, so a failed a.txt
                // becomes a.txt.err.
                if (sErrSuffix.length()>0) {
                  File errFile= new File(file.getParent(), file.getName() + sErrSuffix);
                  logger.info("Renaming file to " + errFile.getPath());
                  file.renameTo(errFile);
                } // if
              } // else
            } else actionSuccess= true;

            if (deleteOnSucc && actionSuccess) {
              boolean deleted= file.delete();
              if (logger.isInfoEnabled())
                logger.info("Preparing to delete input file. Result --> " + deleted);
            } // if

            // Sub-actions run for each matched file, even after a failed program run, each as a
            // new instance made by reflection through its no-argument constructor; their results
            // are ignored.
            if ((ia.getSubActions().size() > 0) && currentFilter.supportsFlag("runsubactions")) {
              Class<?> clazz;
              Action action;

              for (ImportAction subAction: ia.getSubActions()) {
                clazz= Class.forName(subAction.getClassName());
                Object objInstance= clazz.getConstructor().newInstance();
                action= (Action) objInstance;

                action.execute(importDir, subAction);
              } // for each sub-action
            } // if sub-actions
          } catch (Exception ex) {
            // Any exception, including one from a sub-action, renames the file with the suffix
            // plus the current time in milliseconds.
            if (logger.isErrorEnabled())
            logger.error("RunProgramAction::execute() error occured: ", ex);

            if (sErrSuffix.length()>0) {
              Date dat= new Date();
              String errSuffix= sErrSuffix + dat.getTime();

              File errFile= new File(file.getParent(), file.getName() + errSuffix);
              if (logger.isInfoEnabled()) logger.info("Renaming file to " + errFile.getPath());
              file.renameTo(errFile);
            } // if
          } // except
        } // if
      } // for each file
    } else {
      // Direct mode runs once and passes the logger to ExecHelper; a wrong exit code or an
      // exception is only logged, and no files are touched.
      String runArgs= arguments;


      String command= binPath + " " + runArgs;


      if (logger.isInfoEnabled()) {
        logger.info("Running program directly. No $filename specified in arguments");
        logger.info("Running program " + binPath);
        logger.info("Arguments --> " + runArgs);
      } // if

      try {
        ExecResult execResult= ExecHelper.execCommand(command, null, dir, timeout, environment, logger);

        if (execResult.getExitCode() == resultCode) {
          if (logger.isInfoEnabled()) logger.info("Execution of program successful. ResultCode --> " + execResult.getExitCode());
        } else {
          if (logger.isErrorEnabled()) logger.error("Execution of program failed. ResultCode --> " + execResult.getExitCode());
        } // else          
      } catch (Exception ex) {
        if (logger.isErrorEnabled())
          logger.error("RunProgramAction::execute() error occured: ", ex);
      } // except
    } // else

    return ret;
   } // execute
} // RunProgramAction
