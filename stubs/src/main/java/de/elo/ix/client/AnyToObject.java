/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Converts between Java objects and Any. */
public class AnyToObject {

    public static Any fromObject(Object obj) {
        Any any = new Any();
        any.setObjectValue(obj);
        return any;
    }

    public static Object toObject(Any any) {
        return (any == null) ? null : any.getObjectValue();
    }
}
