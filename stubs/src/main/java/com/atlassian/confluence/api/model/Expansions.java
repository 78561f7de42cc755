// Stand-in for the host's API: the sub-properties of an expansion.
package com.atlassian.confluence.api.model;

import java.util.Arrays;

public class Expansions {
    private final Expansion[] expansions;

    public Expansions(Expansion[] expansions) {
        this.expansions = expansions.clone();
    }

    /** Whether one of these expansions is of that property. */
    public boolean canExpand(String propertyName) {
        return Arrays.stream(expansions).anyMatch(e -> e.getPropertyName().equals(propertyName));
    }

    @Override
    public String toString() {
        return expansions.length == 0 ? "" : Arrays.toString(expansions);
    }
}
