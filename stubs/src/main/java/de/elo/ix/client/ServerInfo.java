/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Server information. */
public class ServerInfo {

    private License license;

    public License getLicense() { return license; }
    public void setLicense(License license) { this.license = license; }
}
