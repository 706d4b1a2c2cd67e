/*
 * Downloads each non-directory entry of one remote SFTP directory into the local import directory
 * and then removes it from the server. execute reads the connection settings from the import
 * action, builds a JSch session with strict host key checking, opens an SFTP channel, lists the
 * remote directory and copies the files one by one. Each file is written to a temporary name first
 * and renamed when complete. The channel and session are closed whatever the outcome.
 */
package eu.fenvatia.ftp4elo.activeimport.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Downloads all files of a remote SFTP directory into the import directory
 * and removes them from the server afterwards.
 */
@FileBasedAction public class SSHDownloadAction extends ActionBase {
		
	/** Sole constructor.
	 * 
	 */
	public SSHDownloadAction() {
	}

	public void destroy() {
	}
		
	/**
	 * Per file, the order is: copy to the .tmp file, remove it remotely, count it, then rename it
	 * locally. Failures are only logged, and the method returns true in every case.
	 */
	@Override public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret=true;
		initLogger(importDir);
		
		SSHDownloadConfig dlDefinition=SSHDownloadConfig.fromImportAction(action);
		
		int grabCount=0;
		
		JSch jsch = new JSch();
		Session session=null;
		Channel channel=null;
		ChannelSftp sftpChannel=null;
		// Never changed here, so every successfully copied file is removed from the server.
		boolean delete=true;
		File outputDir=new File(importDir.getPath());
		
		try {
			
			// With a key file, a non-empty password serves as the key's passphrase; without one,
			// it becomes the session password instead.
			if(dlDefinition.hasPrivateKeyFile()) {
				if(dlDefinition.getPassword()!=null && dlDefinition.getPassword().length()>0)
					jsch.addIdentity(dlDefinition.getPrivateKeyFile(), dlDefinition.getPassword());
				else
					jsch.addIdentity(dlDefinition.getPrivateKeyFile());
			}
			
			session = jsch.getSession(dlDefinition.getUserName(), dlDefinition.getServerName(), dlDefinition.getPort());
			
			// the server's host key must stand in the known_hosts file of OpenSSH, as for the rsync backup
			jsch.setKnownHosts("~/.ssh/known_hosts");
			session.setConfig("StrictHostKeyChecking", "yes");
			// Public key authentication is offered before password authentication.
			session.setConfig("PreferredAuthentications", "publickey,password");
			
			
			if(!dlDefinition.hasPrivateKeyFile())
				session.setPassword(dlDefinition.getPassword());
			
			if(log.isInfoEnabled())
				log.info("Try connecting to SFTP server "+dlDefinition.getServerName());
			session.connect();
			
			if(log.isInfoEnabled())
				log.info("Trying to open SFTP channel");
			channel = session.openChannel("sftp");
			channel.connect();
			
			sftpChannel = (ChannelSftp)channel;
			// A null or empty remote directory leaves the channel in the login directory.
			if(dlDefinition.getRemoteDirectory()!=null && dlDefinition.getRemoteDirectory().length()>0)
				sftpChannel.cd(dlDefinition.getRemoteDirectory());
			
			
			
			if(log.isInfoEnabled())
				log.info("Remote directory is set to "+sftpChannel.pwd());
			
			Vector<ChannelSftp.LsEntry> list;
			list = sftpChannel.ls(".");

			if(log.isInfoEnabled())
				log.info("Got "+list.size()+" entries from LS");
			
			// Directory entries, including the "." and ".." entries an SFTP listing returns, are
			// skipped by the isDir test.
			for(ChannelSftp.LsEntry oListItem: list) {
				// Only non-directories..
				if(!oListItem.getAttrs().isDir()) {
					
					if(log.isInfoEnabled())
						log.info("Downloading "+oListItem.toString());
					
					File localFile=new File(outputDir,oListItem.getFilename());
					// For example, report.pdf is first written as report.pdf.tmp in the same
					// directory, so a partly written file never carries the final name.
					File localFileTemp=new File(localFile.getParentFile(), localFile.getName()+".tmp");
					boolean errorOccured=false;
					try {
						try(BufferedInputStream bis=new BufferedInputStream(sftpChannel.get(oListItem.getFilename()))) {
							try(BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(localFileTemp))) {
								byte[] buf=new byte[32768];
								int readCount;
								// read returns -1 at end of stream, which ends the loop.
								while((readCount=bis.read(buf,0,buf.length))>0) {
									bos.write(buf,0,readCount);
								}
							}
							// Runs only after the local stream has closed without an IOException.
							// An SftpException from get or rm is not caught below; it leaves the
							// loop through the outer catch.
							if(delete)
								sftpChannel.rm(oListItem.getFilename());
							grabCount++;
						}
					}
					catch(IOException ex) {
						errorOccured=true;
						if(this.log.isErrorEnabled())
							log.error("Error downloading file "+oListItem.toString()+": ", ex);
					}
					finally {
						// On an error the partial temp file is dropped. Otherwise it replaces any
						// existing local file of the same name.
						if(errorOccured) {
							if(localFileTemp.isFile()) localFileTemp.delete();
						}
						else {
							if(localFile.isFile() && !localFile.delete())
								log.error("Error deleting existing local file "+localFile.toString());
						
							if(!localFileTemp.renameTo(localFile))
								log.error("Error renaming tmp file "+localFileTemp.toString());
						}
					}
					
				}
			}
			if(grabCount==0) 
				log.info("Found no new files to grab.");
			else 
				log.info("Retrieved "+grabCount+" new files.");
		}

		catch(SftpException | JSchException sex) {
			if(log.isErrorEnabled())
				log.error("General error while processing SFTP action: ", sex);
		}
		finally {
			// The null checks cover a failure before the channel or the session was created.
			if(sftpChannel!=null) sftpChannel.exit();
			if(session!=null) session.disconnect();
		}
		

		return ret;
	}

}
