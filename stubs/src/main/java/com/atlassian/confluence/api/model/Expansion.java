// Stand-in for the host's API: one property a find should fill in, with its own sub-properties.
package com.atlassian.confluence.api.model;

public class Expansion {
    private final String propertyName;
    private final Expansions subExpansions;

    public Expansion(String propertyName) {
        this(propertyName, new Expansions(new Expansion[0]));
    }

    public Expansion(String propertyName, Expansions subExpansions) {
        this.propertyName = propertyName;
        this.subExpansions = subExpansions;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Expansions getSubExpansions() {
        return subExpansions;
    }

    @Override
    public String toString() {
        return propertyName + subExpansions;
    }
}
