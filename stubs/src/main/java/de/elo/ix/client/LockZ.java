/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Lock option of a call: 0 = leave the lock as it is, 1 = take (checkout) or release (checkin) it. */
public class LockZ {

    private long bset;

    public LockZ(long bset) { this.bset = bset; }

    public long getBset() { return bset; }
}
