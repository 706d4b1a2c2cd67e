/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import byps.RemoteException;

/** A logged-in connection to a local repository (see IXConnFactory). */
public class IXConnection {

    private final LocalRepository repo;
    private final LoginResult loginResult = new LoginResult();
    private final LocalIXService service;
    private final IXServicePortC constants = new IXServicePortC();

    IXConnection(LocalRepository repo, UserInfo user, ClientInfo clientInfo) {
        this.repo = repo;
        this.loginResult.setUser(user);
        this.loginResult.setClientInfo(clientInfo);
        this.service = new LocalIXService(repo, user);
    }

    public IXConnIXServicePortIF_2 ix() {
        return service;
    }

    public IXServicePortC getCONST() {
        return constants;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }

    /** Stores the stream for an upload URL of checkinDocBegin; returns the upload result for DocVersion.uploadResult. The whole stream is read, len is not needed. */
    public String upload(String url, InputStream stream, long len, String contentType) throws RemoteException {
        synchronized (repo) {
            return repo.storeUpload(url, stream);
        }
    }

    public String upload(String url, File file) throws RemoteException {
        try (InputStream in = new FileInputStream(file)) {
            return upload(url, in, file.length(), null);
        } catch (IOException e) {
            throw new RemoteException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** Copies the file of a document URL (DocVersion.url) to a local file. */
    public void download(String url, File file) throws RemoteException {
        try {
            Files.copy(fileOf(url).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new RemoteException("Cannot download " + url + ": " + ex.getMessage(), ex);
        }
    }

    /** The file of a document URL as a stream, from offset on, length bytes (-1 = to the end). */
    public InputStream download(String url, long offset, long length) throws RemoteException {
        try {
            InputStream in = new FileInputStream(fileOf(url));
            in.skipNBytes(Math.max(offset, 0));
            if (length < 0) return in;
            try (in) {
                return new ByteArrayInputStream(in.readNBytes((int) Math.min(length, Integer.MAX_VALUE)));
            }
        } catch (IOException ex) {
            throw new RemoteException("Cannot download " + url + ": " + ex.getMessage(), ex);
        }
    }

    private File fileOf(String url) throws RemoteException {
        File src = repo.fileOfDoc(repo.docIdOf(url));
        if (src == null) throw new RemoteException("Not a document URL of this repository: " + url);
        return src;
    }

    /** Ends the connection; the searches it left open are closed. */
    public void close() {
        // The login ticket stays valid, unlike the ELO client, which logs out on close.
        service.closeSearches();
    }
}
