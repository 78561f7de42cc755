// Stand-in for the metadata add-on's API: a named set of metadata fields.
package com.communardo.confluence.metadata;

import java.util.List;

public class MetadataSet {
    private final String name;
    private final List<MetadataField> metadataFields;

    public MetadataSet(String name, List<MetadataField> metadataFields) {
        this.name = name;
        this.metadataFields = metadataFields;
    }

    public String getName() {
        return name;
    }

    public List<MetadataField> getMetadataFields() {
        return metadataFields;
    }

    @Override
    public String toString() {
        return name;
    }
}
