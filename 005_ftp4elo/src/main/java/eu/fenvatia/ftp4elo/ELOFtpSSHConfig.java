package eu.fenvatia.ftp4elo;

/**
 * SSH settings of the daemon's configuration (no element of server.xml fills them).
 */
public class ELOFtpSSHConfig
{
}
