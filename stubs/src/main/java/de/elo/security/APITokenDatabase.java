/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.security;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

/** API tokens read from a JSON file: [ { "token": "...", "userName": "..." }, ... ]. */
public class APITokenDatabase {

    private final List<APIToken> tokens;

    private APITokenDatabase(List<APIToken> tokens) { this.tokens = tokens; }

    public static APITokenDatabase fromFile(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            APIToken[] read = new Gson().fromJson(reader, APIToken[].class);
            return new APITokenDatabase(read == null ? List.of() : Arrays.asList(read));
        }
    }

    public boolean verifyToken(String token) {
        return getToken(token) != null;
    }

    /** The entry of a token, null for an unknown, null or empty token. */
    public APIToken getToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (APIToken t : tokens) {
            if (token.equals(t.getToken())) return t;
        }
        return null;
    }
}
