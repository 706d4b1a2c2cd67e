package eu.fenvatia.ftp4elo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ftplet of the daemon's FTP server: logs logins and the changes and downloads of the users with
 * the server's reply code.
 */
public class ELOFtplet extends DefaultFtplet {
	/**
	 * Only info-level logging is used, so when info is off for this logger, afterCommand logs
	 * nothing at all.
	 */
	protected Logger logger = LoggerFactory.getLogger(ELOFtplet.class);

	/**
	 * Commands that are logged (besides PASS, the login).
	 */
	private static final Set<String> LOGGED_COMMANDS = new HashSet<String>(Arrays.asList("STOR", "STOU", "APPE", "RETR", "DELE", "MKD", "RMD", "RNTO"));

	@Override
	public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
		// A null command becomes "" so the checks below cannot throw. Upper-casing lets a
		// lower-case "retr" from a client match LOGGED_COMMANDS.
		String command = request.getCommand() == null ? "" : request.getCommand().toUpperCase();
		// Without a reply there is no result code to log, so the command is not logged.
		if (logger.isInfoEnabled() && reply != null) {
			String client = String.valueOf(session.getClientAddress());
			if (command.equals("PASS")) {
				// the argument is the password: never logged
				if (session.isLoggedIn() && session.getUser() != null) {
					// Only a completed login names the user here; the password argument of PASS is
					// never included.
					logger.info("FTP login of " + session.getUser().getName() + " from " + client);
				} else {
					// the user name is gone by now; the user manager logs it with the reason
					logger.info("FTP login from " + client + " failed: " + reply.getCode());
				}
			} else if (LOGGED_COMMANDS.contains(command)) {
				String user = (session.getUser() == null) ? "-" : session.getUser().getName();
				// The argument is the path the command works on; for RNTO it is the new name of a
				// rename.
				logger.info("FTP " + command + " " + request.getArgument() + " by " + user + " from " + client + ": " + reply.getCode());
			}
		}
		// The super class decides the result, so logging never changes how the server goes on.
		return super.afterCommand(session, request, reply);
	}
}
