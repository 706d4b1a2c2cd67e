/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Server licence: number of server licences and licensee name, as set in config.json. */
public class License {

    private int nbOfServerLicenses;
    private String licenseeName;

    public int getNbOfServerLicenses() { return nbOfServerLicenses; }
    public void setNbOfServerLicenses(int nbOfServerLicenses) { this.nbOfServerLicenses = nbOfServerLicenses; }
    public String getLicenseeName() { return licenseeName; }
    public void setLicenseeName(String licenseeName) { this.licenseeName = licenseeName; }
}
