/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Selection of checkoutUsers. */
public class CheckoutUsersZ {

    private long bset;

    public CheckoutUsersZ(long bset) { this.bset = bset; }

}
