// Stand-in for the metadata add-on's API: metadata sets and values of content on the stand-in site.
package com.communardo.confluence.metadata.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.communardo.confluence.metadata.DataObject;
import com.communardo.confluence.metadata.MetadataField;
import com.communardo.confluence.metadata.MetadataSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Site;

public class MetadataManager {
    private final Site site;

    public MetadataManager(Site site) {
        this.site = site;
    }

    public List<MetadataSet> loadContentMetadataSets(ContentEntityObject content) {
        return new ArrayList<>(site.metadataSets.getOrDefault(content, List.of()));
    }

    public void saveContentMetadataSet(ContentEntityObject content, MetadataSet set) {
        List<MetadataSet> sets = site.metadataSets.computeIfAbsent(content, c -> new ArrayList<>());
        if (!sets.contains(set)) {
            sets.add(set);
        }
    }

    public DataObject loadContentMetadataValue(ContentEntityObject content, MetadataField field) {
        return site.metadataValues.getOrDefault(content, Map.of()).get(field);
    }

    public void saveContentMetadataValue(ContentEntityObject content, MetadataField field, DataObject value) {
        site.metadataValues.computeIfAbsent(content, c -> new LinkedHashMap<>()).put(field, value);
    }
}
