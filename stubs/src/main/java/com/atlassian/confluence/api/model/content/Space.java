// Stand-in for the host's API: a space as the REST-style API gives it.
package com.atlassian.confluence.api.model.content;

/**
 * This stub holds only a key and a name, while the host's Space also carries an id, a type and a
 * status.
 */
public class Space {
    private final String key;
    private final String name;

    private Space(Builder builder) {
        this.key = builder.key;
        this.name = builder.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return key;
    }

    public static class Builder {
        private String key;
        private String name;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Space build() {
            return new Space(this);
        }
    }
}
