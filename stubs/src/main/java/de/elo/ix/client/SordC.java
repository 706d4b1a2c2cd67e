/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Sord member sets. The objects are shared and mutable: callers OR bits into them. */
public class SordC {

    public static final SordZ mbOnlyId = new SordZ(0x3L);
    public static final SordZ mbLean = new SordZ(0x1FFFFFL);
    /** Empty member set: checkinSord writes nothing and only releases the lock. */
    public static final SordZ mbOnlyUnlock = new SordZ(0L);
    static final SordZ mbAll = new SordZ(-1L);

    public SordZ getMbLean() { return mbLean; }
}
