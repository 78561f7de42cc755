/*
 * Static helpers for reading and updating Confluence content through the Java API services. The
 * Spring constructor copies the injected services, a search context limited to current content and
 * the site base URL into static fields, so every static method depends on one instance having been
 * constructed first. Most lookups request the shared expansion set, so returned Content carries
 * body, space, labels, children, ancestors, version and restrictions. List helpers fetch up to
 * 1000 results per page, and the getNext and nextSearch methods take the previous page response to
 * request the following page until none is left.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.service.content.AttachmentService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class ContentManager {

    /**
     * Storage-format body, part of the shared set; bodyView below asks for the rendered view form
     * instead and is used only by getContentBody.
     */
    private final static Expansion body = new Expansion("body", new Expansions(new Expansion[]{new Expansion("storage")}));
    private final static Expansion bodyView = new Expansion("body", new Expansions(new Expansion[]{new Expansion("view")}));
    private final static Expansion space = new Expansion("space");
    private final static Expansion metadata = new Expansion("metadata", new Expansions(new Expansion[]{new Expansion("labels")}));
    private final static Expansion descendants = new Expansion("descendants");
    private final static Expansion container = new Expansion("container");
    /**
     * Expands attachment, comment and page children, the entries that getContentChildren,
     * getContentComments and getContentAttachments read.
     */
    private final static Expansion children = new Expansion("children", new Expansions(new Expansion[]{new Expansion("attachment"), new Expansion("comment"), new Expansion("page")}));
    private final static Expansion ancestors = new Expansion("ancestors");
    private final static Expansion version = new Expansion("version");
    private final static Expansion restrictions = new Expansion("restrictions");
    /**
     * Shared expansion list passed to most finders, so callers can use the getter helpers on the
     * result without another fetch.
     */
    private final static Expansion[] expansions = {body, space, metadata, descendants, container, children, ancestors, version, restrictions};
    /**
     * Static and written by the constructor; null until the Spring component has been created.
     */
    private static PageManager pageManager;
    private static ContentService contentService;
    private static SpaceService spaceService;
    private static AttachmentService attachmentService;
    private static CQLSearchService searchService;
    private static SearchContext searchContext;
    private static Logger logger = LoggerFactory.getLogger(ContentManager.class);
    private static String baseUrl;

    @Autowired
    public ContentManager(
            @ComponentImport final ContentService contentService,
            @ComponentImport final SpaceService spaceService,
            @ComponentImport final AttachmentService attachmentService,
            @ComponentImport final CQLSearchService searchService,
            @ComponentImport final PageManager pageManager,
            @ComponentImport final GlobalSettingsManager settingsManager) {
        ContentManager.contentService = contentService;
        ContentManager.spaceService = spaceService;
        ContentManager.attachmentService = attachmentService;
        ContentManager.searchService = searchService;
        ContentManager.pageManager = pageManager;
        List<ContentStatus> list = new ArrayList<>();
        list.add(ContentStatus.CURRENT);
        // Searches through startSearch and nextSearch only return content whose status is current.
        ContentManager.searchContext = SearchContext.builder().contentStatus(list).build();
        // The base URL is read once at construction, and getUrlPath keeps using this value.
        ContentManager.baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
    }

    @Nullable
    public static String getContentBody(String contentId) {
        // ContentId.valueOf parses the string id; the returned text is the rendered view HTML, not
        // storage markup.
        Content content = contentService.find(bodyView).withId(ContentId.valueOf(contentId)).fetchOrNull();
        if (content != null) {
            Map<ContentRepresentation, ContentBody> body = content.getBody();
            return body.get(ContentRepresentation.VIEW).getValue();
        }
        return null;
    }

    @Nullable
    public static Content getContentById(Long contentId) {
        // Filters on current status, so content in any other status yields null.
        return contentService.find(expansions)
                .withStatus(ContentStatus.CURRENT)
                .withId(ContentId.of(contentId)).fetchOrNull();
    }

    @Nullable
    public static Content getPageByTitle(String spaceKey, String title) {
        return contentService.find(expansions)
                .withSpace(Space.builder().key(spaceKey).build())
                .withTitle(title)
                .withType(ContentType.PAGE)
                .withStatus(ContentStatus.CURRENT)
                .fetchOrNull();
    }

    @Nullable
    public static Content getBlogPost(String spaceKey, String title, Calendar posted) {
        // Turns the calendar's instant into a date in the calendar's own time zone, so the
        // created-date filter uses the day as that zone sees it. For example, 23:30 UTC read
        // through a UTC+2 calendar becomes the following day.
        LocalDate localDate = LocalDateTime.ofInstant(posted.toInstant(), posted.getTimeZone().toZoneId()).toLocalDate();
        return contentService.find(expansions)
                .withSpace(Space.builder().key(spaceKey).build())
                .withTitle(title)
                .withCreatedDate(localDate)
                .withType(ContentType.BLOG_POST)
                .withStatus(ContentStatus.CURRENT)
                .fetchOrNull();
    }

    @Nullable
    public static Content getBlogPost(long id) {
        // Unlike getContentById, this lookup applies no status filter.
        return contentService.find(expansions).withId(ContentId.of(id)).fetchOrNull();
    }

    @Nullable
    public static PageResponse<Content> getPages(String spaceKey) {
        return contentService.find(expansions)
                .withSpace(Space.builder().key(spaceKey).build())
                .withStatus(ContentStatus.CURRENT)
                .fetchMany(ContentType.PAGE, new SimplePageRequest(0, 1000));
    }

    @Nullable
    public static PageResponse<Content> getNextPages(String spaceKey, PageResponse<Content> results) {
        // The next page starts right after the previous one with the same limit, so start 0 and
        // limit 1000 give start 1000. Returns null once hasMore is false, which ends a paging
        // loop.
        int limit = results.getPageRequest().getLimit();
        if (results.hasMore()) {
            int start = results.getPageRequest().getStart() + limit;
            return contentService.find(expansions)
                    .withSpace(Space.builder().key(spaceKey).build())
                    .withStatus(ContentStatus.CURRENT)
                    .fetchMany(ContentType.PAGE, new SimplePageRequest(start, limit));
        }
        return null;
    }

    @Nullable
    public static PageResponse<Content> getBlogPosts(String spaceKey) {
        return contentService.find(expansions)
                .withSpace(Space.builder().key(spaceKey).build())
                .withStatus(ContentStatus.CURRENT)
                .fetchMany(ContentType.BLOG_POST, new SimplePageRequest(0, 1000));
    }


    @Nullable
    public static PageResponse<Content> getNextBlogPosts(String spaceKey, PageResponse<Content> results) {
        int limit = results.getPageRequest().getLimit();
        if (results.hasMore()) {
            int start = results.getPageRequest().getStart() + limit;
            return contentService.find(expansions)
                    .withSpace(Space.builder().key(spaceKey).build())
                    .withStatus(ContentStatus.CURRENT)
                    .fetchMany(ContentType.BLOG_POST, new SimplePageRequest(start, limit));
        }
        return null;
    }

    @Nullable
    public static SearchPageResponse<Content> startSearch(String text) {
        // The text is passed as the CQL query, and nextSearch reuses the query stored in the
        // response.
        return searchService.searchContent(text, searchContext, new SimplePageRequest(0, 1000), expansions);
    }

    @Nullable
    public static SearchPageResponse<Content> nextSearch(SearchPageResponse<Content> results) {
        int limit = results.getPageRequest().getLimit();
        if (results.hasMore()) {
            int start = results.getPageRequest().getStart() + limit;
            // Paging works as in getNextPages: start plus limit, the same limit, and null once
            // hasMore is false.
            return searchService.searchContent(results.getCqlQuery(), searchContext, new SimplePageRequest(start, limit), expansions);
        }
        return null;
    }

    /* Escapes backslashes and double quotes for use inside a quoted CQL value */
    private static String escapeCql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes are not doubled; a"b
        // becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static long countPages(String spaceKey) {
        // The key is escaped and quoted so a quote in it cannot end the CQL value early.
        return searchService.countContent("type=page AND space=\"" + escapeCql(spaceKey) + "\"");
    }

    public static long countBlogPosts(String spaceKey) {
        return searchService.countContent("type=blogpost AND space=\"" + escapeCql(spaceKey) + "\"");
    }

    public static long countAttachments(String spaceKey) {
        return searchService.countContent("type=attachment AND space=\"" + escapeCql(spaceKey) + "\"");
    }

    @Nullable
    public static Space getSpace(String spaceKey) {
        // Looks up current spaces only; null when no current space has the key.
        return spaceService.find(expansions)
                .withKeys(spaceKey)
                .withStatus(SpaceStatus.CURRENT)
                .fetchOrNull();
    }

    public static void savePageVersion(Content content, ConfluenceUser user, String versionComment, String body, boolean sendEmail, boolean sendEvent) throws InterruptedException {

        // The new version is the current number plus one, so 7 becomes 8; the content must carry
        // its version expansion.
        int ver = content.getVersion().getNumber();
        // minorEdit is the inverse of sendEmail, so a save that should notify is recorded as a
        // major edit.
        Version version = Version.builder()
                .number(ver + 1)
                .message(versionComment)
                .by(User.fromUsername(user.getName()))
                .minorEdit(!sendEmail)
                .build();
        // Copies the given content and replaces only the storage body and the version before the
        // update.
        Content toBeUpdatedContent = Content.builder(content)
                .body(body, ContentRepresentation.STORAGE)
                .version(version)
                .build();

        contentService.update(toBeUpdatedContent);

    }

    @Deprecated
    public static PageResponse<Content> getComments(Content content) {
        // Local expansion for comments only, separate from the shared set.
        Expansion children = new Expansion("children", new Expansions(new Expansion[]{new Expansion("comment")}));
        return contentService.find(children).withContainer(content).fetchMany(ContentType.COMMENT, new SimplePageRequest(0, 1000));
    }

    public static List<Content> getContentChildren(Content content) {
        // Reads the expanded children map and returns null rather than an empty list when it has
        // no entry for pages; the comment and attachment helpers below behave the same for their
        // types.
        Map<ContentType, PageResponse<Content>> children = content.getChildren();
        if (children.containsKey(ContentType.PAGE)) {
            return children.get(ContentType.PAGE).getResults();
        }
        return null;
    }

    public static List<Content> getContentComments(Content content) {
        Map<ContentType, PageResponse<Content>> children = content.getChildren();
        if (children.containsKey(ContentType.COMMENT)) {
            return children.get(ContentType.COMMENT).getResults();
        }
        return null;
    }

    public static List<Content> getContentAttachments(Content content) {
        Map<ContentType, PageResponse<Content>> children = content.getChildren();
        if (children.containsKey(ContentType.ATTACHMENT)) {
            return children.get(ContentType.ATTACHMENT).getResults();
        }
        return null;
    }

    public static String getUrlPath(Content content) {
        if (content.getLinks().containsKey(LinkType.TINY_UI)) {
            // Appends the tiny link path to the base URL; without that link the bare base URL is
            // returned.
            return baseUrl + content.getLinks().get(LinkType.TINY_UI).getPath();
        }
        return baseUrl;
    }

    @Nullable
    public static List<Label> getLabels(Content content) {
        Map<String, Object> metadata = content.getMetadata();
        if (metadata.containsKey("labels")) {
            // Labels come from the metadata expansion; the unchecked cast relies on the entry
            // holding a List of Label.
            return (List<Label>) metadata.get("labels");
        }
        return null;
    }

    @Nullable
    public static Content getAttachment(Long attachmentId) {
        return attachmentService.find(expansions)
                .withId(ContentId.of(attachmentId)).fetchOrNull();
    }

    @Nullable
    public static User getCreator(Content content) {
        // Looks the creator up through PageManager by numeric id and returns an API User built
        // from the user key, or null if either lookup finds nothing.
        ContentEntityObject ceo = pageManager.getById(content.getId().asLong());
        if (ceo != null) {
            ConfluenceUser user = ceo.getCreator();
            if (user != null) {
                return User.fromUserkey(user.getKey());
            }
        }
        return null;
    }
}
