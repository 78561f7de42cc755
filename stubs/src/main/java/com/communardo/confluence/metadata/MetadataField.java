// Stand-in for the metadata add-on's API: a field of a metadata set.
package com.communardo.confluence.metadata;

import java.util.Objects;

public class MetadataField {
    private final String key;

    public MetadataField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetadataField && Objects.equals(key, ((MetadataField) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
