// Stand-in for the host's API: the id of a content.
package com.atlassian.confluence.api.model.content.id;

public final class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    /** Throws NumberFormatException when the text is not a number. */
    public static ContentId valueOf(String id) {
        return new ContentId(Long.parseLong(id.trim()));
    }

    public long asLong() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && id == ((ContentId) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
