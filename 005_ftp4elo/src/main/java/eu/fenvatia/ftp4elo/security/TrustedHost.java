package eu.fenvatia.ftp4elo.security;

/**
 * A trusted host entry of credentials.json (kept in the store; nothing reads its members).
 */
public class TrustedHost {
}
