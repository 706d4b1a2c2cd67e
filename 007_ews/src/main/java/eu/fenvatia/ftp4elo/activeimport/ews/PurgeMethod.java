/*
 * Purge strategies with bit-flag values; hasValue checks whether all bits of another strategy are
 * set in this one's value.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

public enum PurgeMethod {
    /**
     * Purge messages by adding a tag.
     */
    Tag(1);

    private final int value;

    private PurgeMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean hasValue(PurgeMethod pm) {
        // For Tag, whose value is 1, Tag.hasValue(Tag) computes (1 & 1) == 1, which is true.
        return (getValue() & pm.getValue()) == pm.getValue();
    }
}
