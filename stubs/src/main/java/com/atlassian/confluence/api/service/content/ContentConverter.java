// Stand-in for the host's API: turns the stand-in site's content into API content, for the stand-in services.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.pagination.SimplePageResponse;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.Site;

/**
 * Every content gets its id, type, title, space, status, storage body, version, labels (metadata
 * "labels") and links. The view body is rendered only when "body.view" is expanded, and children are
 * given only when "children" is expanded; children come without their own view body or children.
 */
public class ContentConverter {
    private static final Logger logger = LoggerFactory.getLogger(ContentConverter.class);

    private final Site site;
    private final XhtmlContent xhtmlContent;

    public ContentConverter(Site site, XhtmlContent xhtmlContent) {
        this.site = site;
        this.xhtmlContent = xhtmlContent;
    }

    /** Page for pages and drafts (a draft is a page not yet published), else by its class; null for other kinds. */
    public static ContentType typeOf(ContentEntityObject ceo) {
        if (ceo instanceof Page || ceo instanceof Draft) {
            return ContentType.PAGE;
        }
        if (ceo instanceof BlogPost) {
            return ContentType.BLOG_POST;
        }
        if (ceo instanceof Comment) {
            return ContentType.COMMENT;
        }
        if (ceo instanceof Attachment) {
            return ContentType.ATTACHMENT;
        }
        return null;
    }

    /** Trashed when the content or the content holding it is in the trash; draft for drafts and what they hold. */
    public static ContentStatus statusOf(ContentEntityObject ceo) {
        if (ceo.isDeleted()) {
            return ContentStatus.TRASHED;
        }
        if (ceo.isDraft()) {
            return ContentStatus.DRAFT;
        }
        ContentEntityObject container = containerOf(ceo);
        return container == null ? ContentStatus.CURRENT : statusOf(container);
    }

    /** The content a comment or attachment belongs to; null for others. */
    public static ContentEntityObject containerOf(ContentEntityObject ceo) {
        if (ceo instanceof Comment) {
            return ((Comment) ceo).getContainer();
        }
        if (ceo instanceof Attachment) {
            return ((Attachment) ceo).getContainer();
        }
        return null;
    }

    /** The day of the content's creation in the default time zone. */
    public static LocalDate creationDay(ContentEntityObject ceo) {
        return LocalDate.ofInstant(ceo.getCreationDate().toInstant(), ZoneId.systemDefault());
    }

    public Content toContent(ContentEntityObject ceo, Expansion... expansions) {
        Content.Builder builder = Content.builder()
                .id(ContentId.of(ceo.getId()))
                .type(typeOf(ceo))
                .title(ceo.getTitle())
                .status(statusOf(ceo))
                .addBody(ceo.getBodyAsString(), ContentRepresentation.STORAGE)
                .version(Version.builder()
                        .number(ceo.getVersion())
                        .message(ceo.getVersionComment())
                        .by(ceo.getLastModifier() == null ? null : User.fromUsername(ceo.getLastModifier().getName()))
                        .build())
                .metadata("labels", ceo.getLabels().stream()
                        .map(label -> new Label(label.getNamespace(), label.getName()))
                        .collect(Collectors.toList()))
                .link(LinkType.TINY_UI, new Link(ceo.getUrlPath()))
                .link(LinkType.WEB_UI, new Link(ceo.getUrlPath()));
        String spaceKey = site.spaceKeyOf(ceo);
        if (spaceKey != null) {
            com.atlassian.confluence.spaces.Space space = site.spaces.get(spaceKey);
            builder.space(Space.builder().key(spaceKey).name(space == null ? null : space.getName()).build());
        }
        if (expansions != null && Arrays.stream(expansions)
                .anyMatch(e -> e.getPropertyName().equals("body") && e.getSubExpansions().canExpand("view"))) {
            try {
                builder.addBody(xhtmlContent.convertStorageToView(ceo.getBodyAsString(),
                        new DefaultConversionContext(new PageContext(ceo))), ContentRepresentation.VIEW);
            } catch (Exception e) {
                logger.error("Cannot render the body of {}: {}", ceo, e.getMessage());
            }
        }
        if (expanded(expansions, "children")) {
            if (ceo instanceof Page) {
                builder.children(ContentType.PAGE, all(((Page) ceo).getChildren()));
            }
            builder.children(ContentType.COMMENT, all(ceo.getComments()));
            builder.children(ContentType.ATTACHMENT, all(site.contents.values().stream()
                    .filter(c -> c instanceof Attachment && ((Attachment) c).getContainer() == ceo)
                    .collect(Collectors.toList())));
        }
        return builder.build();
    }

    /** The contents of the slice the request asks for: from its start, at most its limit of them. */
    public List<Content> slice(List<? extends ContentEntityObject> ceos, PageRequest request, Expansion... expansions) {
        int start = Math.min(Math.max(request.getStart(), 0), ceos.size());
        int end = (int) Math.min((long) start + Math.max(request.getLimit(), 0), ceos.size());
        List<Content> contents = new ArrayList<>();
        for (ContentEntityObject ceo : ceos.subList(start, end)) {
            contents.add(toContent(ceo, expansions));
        }
        return contents;
    }

    /** Whether more of the count of results follow the slice the request asks for. */
    public static boolean hasMore(int count, PageRequest request) {
        return (long) Math.max(request.getStart(), 0) + Math.max(request.getLimit(), 0) < count;
    }

    private SimplePageResponse<Content> all(List<? extends ContentEntityObject> ceos) {
        List<Content> contents = new ArrayList<>();
        for (ContentEntityObject ceo : ceos) {
            if (!ceo.isDeleted()) {
                contents.add(toContent(ceo));
            }
        }
        return new SimplePageResponse<>(contents, false, new SimplePageRequest(0, contents.size()));
    }

    private static boolean expanded(Expansion[] expansions, String propertyName) {
        return expansions != null && Arrays.stream(expansions).anyMatch(e -> e.getPropertyName().equals(propertyName));
    }
}
