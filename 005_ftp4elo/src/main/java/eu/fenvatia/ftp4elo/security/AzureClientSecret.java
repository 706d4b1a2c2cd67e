package eu.fenvatia.ftp4elo.security;

/**
 * An Azure client secret entry of credentials.json (kept in the store; nothing reads its members).
 */
public class AzureClientSecret {
}
