/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.io.InputStream;

/** Binary value. */
public class FileData {

    private String contentType;
    private byte[] data;
    private InputStream stream;

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public InputStream getStream() { return stream; }
    public void setStream(InputStream stream) { this.stream = stream; }
}
