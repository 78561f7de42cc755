// Stand-in for the host's API: a content (page, blog post, comment, attachment) as the REST-style API gives it.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.PageResponse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This stub keeps fewer properties than the host's Content, which also carries history, ancestors
 * and a container.
 */
public class Content {
    private final ContentId id;
    private final ContentType type;
    private final String title;
    private final Space space;
    private final ContentStatus status;
    private final Map<ContentRepresentation, ContentBody> body;
    private final Version version;
    private final Map<String, Object> metadata;
    private final Map<ContentType, PageResponse<Content>> children;
    private final Map<LinkType, Link> links;

    private Content(Builder builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.title = builder.title;
        this.space = builder.space;
        this.status = builder.status;
        this.body = Collections.unmodifiableMap(new LinkedHashMap<>(builder.body));
        this.version = builder.version;
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(builder.children));
        this.links = Collections.unmodifiableMap(new LinkedHashMap<>(builder.links));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding everything the content holds, to change some of it. */
    public static Builder builder(Content content) {
        Builder builder = new Builder();
        builder.id = content.id;
        builder.type = content.type;
        builder.title = content.title;
        builder.space = content.space;
        builder.status = content.status;
        builder.body.putAll(content.body);
        builder.version = content.version;
        builder.metadata.putAll(content.metadata);
        builder.children.putAll(content.children);
        builder.links.putAll(content.links);
        return builder;
    }

    public ContentId getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Space getSpace() {
        return space;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public Map<ContentRepresentation, ContentBody> getBody() {
        return body;
    }

    public Version getVersion() {
        return version;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Map<ContentType, PageResponse<Content>> getChildren() {
        return children;
    }

    public Map<LinkType, Link> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return type + ": " + title + " (" + id + ")";
    }

    public static class Builder {
        private ContentId id;
        private ContentType type;
        private String title;
        private Space space;
        private ContentStatus status = ContentStatus.CURRENT;
        private final Map<ContentRepresentation, ContentBody> body = new LinkedHashMap<>();
        private Version version;
        private final Map<String, Object> metadata = new LinkedHashMap<>();
        private final Map<ContentType, PageResponse<Content>> children = new LinkedHashMap<>();
        private final Map<LinkType, Link> links = new LinkedHashMap<>();

        public Builder id(ContentId id) {
            this.id = id;
            return this;
        }

        public Builder type(ContentType type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder space(Space space) {
            this.space = space;
            return this;
        }

        public Builder status(ContentStatus status) {
            this.status = status;
            return this;
        }

        /** The body in this one representation; bodies in other representations are dropped. */
        public Builder body(String value, ContentRepresentation representation) {
            body.clear();
            return addBody(value, representation);
        }

        /** Adds the body in one more representation. */
        public Builder addBody(String value, ContentRepresentation representation) {
            body.put(representation, new ContentBody(value, representation));
            return this;
        }

        public Builder version(Version version) {
            this.version = version;
            return this;
        }

        public Builder metadata(String key, Object value) {
            metadata.put(key, value);
            return this;
        }

        public Builder children(ContentType type, PageResponse<Content> contents) {
            children.put(type, contents);
            return this;
        }

        public Builder link(LinkType type, Link link) {
            links.put(type, link);
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
