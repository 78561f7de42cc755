// Stand-in for the host's API: a content's body in one representation.
package com.atlassian.confluence.api.model.content;

public class ContentBody {
    private final String value;
    private final ContentRepresentation representation;

    public ContentBody(String value, ContentRepresentation representation) {
        this.value = value;
        this.representation = representation;
    }

    public String getValue() {
        return value;
    }

    public ContentRepresentation getRepresentation() {
        return representation;
    }
}
