/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.io.InputStream;

/** Binary value. */
public class FileData {

    private byte[] data;
    private InputStream stream;

    public byte[] getData() { return data; }
    public InputStream getStream() { return stream; }
}
