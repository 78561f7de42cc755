// Stand-in for the host's API: a label of a content, with its prefix ("global" for labels users add).
package com.atlassian.confluence.api.model.content;

public class Label {
    private final String prefix;
    private final String label;

    public Label(String prefix, String label) {
        this.prefix = prefix;
        this.label = label;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return prefix + ":" + label;
    }
}
