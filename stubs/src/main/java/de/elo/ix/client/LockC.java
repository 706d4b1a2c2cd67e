/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Lock options. */
public class LockC {

    public static final LockZ NO = new LockZ(0L);
    public static final LockZ YES = new LockZ(1L);

    public LockZ getYES() { return YES; }
}
