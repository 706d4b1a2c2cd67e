/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Selections of checkoutUsers. */
public class CheckoutUsersC {

    public static final CheckoutUsersZ BY_IDS = new CheckoutUsersZ(0L);
}
