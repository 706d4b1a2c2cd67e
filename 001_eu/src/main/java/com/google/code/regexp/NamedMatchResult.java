package com.google.code.regexp;

import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;

/**
 * NamedMatchResult extends a MatchResult to allow names and lists of groups
 * in addition to index access.
 *
 */
public interface NamedMatchResult extends MatchResult {

    // new interface methods

    List<String> orderedGroups();

    /**
     * Maps each group name to the text it captured in this match.
     */
    Map<String, String> namedGroups();

    /**
     * Looks a capture group up by its name instead of its index.
     */
    String group(String name);

    int start(String name);

    int end(String name);

}
