/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** EditInfo member sets (bit 1 = mask names); shared, mutable objects. */
public class EditInfoC {

    public static final EditInfoZ mbOnlyId = new EditInfoZ(0L, SordC.mbOnlyId);
    public static final EditInfoZ mbSord = new EditInfoZ(0L, new SordZ(SordC.mbAll.getBset()));
    /**
     * These three are equal here, unlike the ELO API, where they differ.
     */
    public static final EditInfoZ mbSordDoc = new EditInfoZ(0L, new SordZ(SordC.mbAll.getBset()));
    public static final EditInfoZ mbSordDocAtt = new EditInfoZ(0L, new SordZ(SordC.mbAll.getBset()));
    public static final EditInfoZ mbAll = new EditInfoZ(1L, new SordZ(SordC.mbAll.getBset()));

    public EditInfoZ getMbAll() { return mbAll; }
}
