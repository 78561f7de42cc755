// Stand-in for the host's API: the sub-properties of an expansion.
package com.atlassian.confluence.api.model;

import java.util.Arrays;

public class Expansions {
    private final Expansion[] expansions;

    public Expansions(Expansion[] expansions) {
        this.expansions = expansions.clone();
    }

    @Override
    public String toString() {
        return expansions.length == 0 ? "" : Arrays.toString(expansions);
    }
}
