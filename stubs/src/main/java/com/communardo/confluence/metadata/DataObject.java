// Stand-in for the metadata add-on's API: the value of a metadata field.
package com.communardo.confluence.metadata;

public class DataObject {
    private final String value;

    public DataObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
