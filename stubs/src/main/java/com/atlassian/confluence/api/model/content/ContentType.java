// Stand-in for the host's API: the type of a content (page, blog post, comment, attachment).
package com.atlassian.confluence.api.model.content;

/**
 * Unlike the host's ContentType, this stub has no valueOf, so no type can be made from a string.
 */
public final class ContentType {
    public static final ContentType PAGE = new ContentType("page");
    public static final ContentType BLOG_POST = new ContentType("blogpost");
    public static final ContentType COMMENT = new ContentType("comment");
    public static final ContentType ATTACHMENT = new ContentType("attachment");

    private final String type;

    private ContentType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentType && type.equals(((ContentType) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
