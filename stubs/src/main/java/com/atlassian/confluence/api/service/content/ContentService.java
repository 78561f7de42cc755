// Stand-in for the host's API: finds and updates the stand-in site's content through the REST-style API model.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageResponse;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.Site;

public class ContentService {
    private final Site site;
    private final ContentConverter converter;

    public ContentService(Site site, XhtmlContent xhtmlContent) {
        this.site = site;
        this.converter = new ContentConverter(site, xhtmlContent);
    }

    public ContentFinder find(Expansion... expansions) {
        return new ContentFinder(expansions);
    }

    /**
     * Saves the content's storage body, version number and version message as a new version of the
     * site's content, by the version's user. The version number must be the current one plus one.
     */
    public Content update(Content content) {
        ContentEntityObject ceo = content.getId() == null ? null : site.current(content.getId().asLong());
        if (ceo == null) {
            // A missing content throws IllegalArgumentException in this stub, whereas the host's
            // content service reports it through its own service exceptions.
            throw new IllegalArgumentException("No current content with id " + content.getId());
        }
        Version version = content.getVersion();
        if (version == null) {
            throw new IllegalArgumentException("The update of " + ceo + " gives no version");
        }
        synchronized (ceo) {
            if (version.getNumber() != ceo.getVersion() + 1) {
                throw new IllegalStateException("Version conflict: " + ceo + " cannot be updated to version "
                        + version.getNumber() + ", only to " + (ceo.getVersion() + 1));
            }
            // Only the storage body, version number, message and modifier are saved in this stub,
            // so a new title on the given content is dropped, whereas the host's update applies
            // it.
            ContentBody storage = content.getBody().get(ContentRepresentation.STORAGE);
            if (storage != null) {
                ceo.setBodyAsString(storage.getValue());
            }
            ceo.setVersion(version.getNumber());
            ceo.setVersionComment(version.getMessage() == null ? "" : version.getMessage());
            ConfluenceUser modifier = userOf(version.getBy());
            if (modifier != null) {
                ceo.setLastModifier(modifier);
            }
            ceo.setLastModificationDate(new Date());
        }
        return converter.toContent(ceo);
    }

    private ConfluenceUser userOf(User user) {
        if (user == null) {
            return null;
        }
        if (user.getUsername() != null) {
            return site.users.get(user.getUsername());
        }
        return site.users.values().stream().filter(u -> u.getKey().equals(user.getUserKey())).findFirst().orElse(null);
    }

    /** Finds contents matching every criterion given; current ones unless a status is given. */
    public class ContentFinder {
        private final Expansion[] expansions;
        private ContentId id;
        private ContentStatus status = ContentStatus.CURRENT;
        private String spaceKey;
        private String title;
        private ContentType type;
        private LocalDate createdDate;
        private ContentId containerId;

        private ContentFinder(Expansion[] expansions) {
            this.expansions = expansions;
        }

        public ContentFinder withId(ContentId id) {
            this.id = id;
            return this;
        }

        public ContentFinder withStatus(ContentStatus status) {
            this.status = status;
            return this;
        }

        public ContentFinder withSpace(Space space) {
            this.spaceKey = space.getKey();
            return this;
        }

        public ContentFinder withTitle(String title) {
            this.title = title;
            return this;
        }

        public ContentFinder withType(ContentType type) {
            this.type = type;
            return this;
        }

        /** Contents created on that day (in the default time zone). */
        public ContentFinder withCreatedDate(LocalDate createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        /** The comments and attachments of that content. */
        public ContentFinder withContainer(Content container) {
            this.containerId = container.getId();
            return this;
        }

        public Content fetchOrNull() {
            List<ContentEntityObject> found = matching(null);
            return found.isEmpty() ? null : converter.toContent(found.get(0), expansions);
        }

        public PageResponse<Content> fetchMany(ContentType type, PageRequest request) {
            List<ContentEntityObject> found = matching(type);
            return new SimplePageResponse<>(converter.slice(found, request, expansions),
                    ContentConverter.hasMore(found.size(), request), request);
        }

        private List<ContentEntityObject> matching(ContentType fetchType) {
            List<ContentEntityObject> found = new ArrayList<>();
            for (ContentEntityObject ceo : site.contents.values()) {
                ContentEntityObject container = ContentConverter.containerOf(ceo);
                if ((id == null || id.asLong() == ceo.getId())
                        && (status == null || status == ContentConverter.statusOf(ceo))
                        && (spaceKey == null || spaceKey.equals(site.spaceKeyOf(ceo)))
                        && (title == null || title.equals(ceo.getTitle()))
                        && (type == null || type.equals(ContentConverter.typeOf(ceo)))
                        && (fetchType == null || fetchType.equals(ContentConverter.typeOf(ceo)))
                        && (createdDate == null || createdDate.equals(ContentConverter.creationDay(ceo)))
                        && (containerId == null || container != null && containerId.asLong() == container.getId())) {
                    found.add(ceo);
                }
            }
            return found;
        }
    }
}
