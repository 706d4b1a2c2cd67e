/*
 * Four password kinds: any form, clear text, encrypted or digest.
 */
package eu.fenvatia.ftp4elo.security;

public enum PasswordType {
	Any,
	ClearText,
	Encrypted,
	Digest
}
