// Stand-in for the host's API: searches the stand-in site's content with CQL.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SimpleSearchPageResponse;
import com.atlassian.confluence.api.service.content.ContentConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Site;

/**
 * The CQL understood: clauses joined by AND, each {@code field = value} with the value bare or
 * quoted (" or ', backslash escapes the next character). Fields: type (page, blogpost, comment,
 * attachment), space (a space key), macro (a macro in the storage body, its name in any case).
 * Drafts are never found; other content by the search context's statuses, current by default.
 */
public class CQLSearchService {
    private static final Pattern MACRO = Pattern.compile("<ac:structured-macro\\b[^>]*?\\bac:name\\s*=\\s*\"([^\"]*)\"");

    private final Site site;
    private final ContentConverter converter;

    public CQLSearchService(Site site, XhtmlContent xhtmlContent) {
        this.site = site;
        this.converter = new ContentConverter(site, xhtmlContent);
    }

    public SearchPageResponse<Content> searchContent(String cql, SearchContext searchContext, PageRequest pageRequest, Expansion... expansions) {
        List<ContentStatus> statuses = searchContext == null || searchContext.getContentStatuses().isEmpty()
                ? List.of(ContentStatus.CURRENT) : searchContext.getContentStatuses();
        List<ContentEntityObject> found = matching(cql, statuses);
        return new SimpleSearchPageResponse<>(converter.slice(found, pageRequest, expansions),
                ContentConverter.hasMore(found.size(), pageRequest), pageRequest, cql);
    }

    /** The number of current contents the query finds. */
    public int countContent(String cql) {
        return matching(cql, List.of(ContentStatus.CURRENT)).size();
    }

    private List<ContentEntityObject> matching(String cql, List<ContentStatus> statuses) {
        Predicate<ContentEntityObject> query = parse(cql);
        List<ContentEntityObject> found = new ArrayList<>();
        for (ContentEntityObject ceo : site.contents.values()) {
            ContentStatus status = ContentConverter.statusOf(ceo);
            if (status != ContentStatus.DRAFT && statuses.contains(status) && query.test(ceo)) {
                found.add(ceo);
            }
        }
        return found;
    }

    /** Throws IllegalArgumentException for a query it does not understand. */
    private Predicate<ContentEntityObject> parse(String cql) {
        Predicate<ContentEntityObject> query = ceo -> true;
        int i = skipSpace(cql, 0);
        while (true) {
            int fieldStart = i;
            while (i < cql.length() && (Character.isLetterOrDigit(cql.charAt(i)) || cql.charAt(i) == '.')) {
                i++;
            }
            String field = cql.substring(fieldStart, i).toLowerCase(Locale.ROOT);
            if (field.isEmpty()) {
                throw badQuery(cql, "a field expected at " + i);
            }
            i = skipSpace(cql, i);
            // Only = is read in this stub, so operators that CQL defines, such as !=, ~ and in,
            // are rejected here as a missing '='.
            if (i >= cql.length() || cql.charAt(i) != '=') {
                throw badQuery(cql, "'=' expected at " + i);
            }
            i = skipSpace(cql, i + 1);
            StringBuilder value = new StringBuilder();
            if (i < cql.length() && (cql.charAt(i) == '"' || cql.charAt(i) == '\'')) {
                char quote = cql.charAt(i++);
                while (i < cql.length() && cql.charAt(i) != quote) {
                    if (cql.charAt(i) == '\\' && i + 1 < cql.length()) {
                        i++;
                    }
                    value.append(cql.charAt(i++));
                }
                if (i >= cql.length()) {
                    throw badQuery(cql, "unclosed quote");
                }
                i++;
            } else {
                while (i < cql.length() && !Character.isWhitespace(cql.charAt(i))) {
                    value.append(cql.charAt(i++));
                }
                if (value.length() == 0) {
                    throw badQuery(cql, "a value expected at " + i);
                }
            }
            query = query.and(clause(cql, field, value.toString()));
            i = skipSpace(cql, i);
            if (i >= cql.length()) {
                return query;
            }
            // Clauses join only by AND in this stub, so OR, NOT and parentheses, which CQL
            // defines, are rejected here.
            if (!cql.regionMatches(true, i, "AND", 0, 3) || i + 3 >= cql.length() || !Character.isWhitespace(cql.charAt(i + 3))) {
                throw badQuery(cql, "AND expected at " + i);
            }
            i = skipSpace(cql, i + 3);
        }
    }

    private Predicate<ContentEntityObject> clause(String cql, String field, String value) {
        switch (field) {
            case "type":
                ContentType type = typeNamed(cql, value);
                return ceo -> type.equals(ContentConverter.typeOf(ceo));
            case "space":
                return ceo -> value.equals(site.spaceKeyOf(ceo));
            case "macro":
                return ceo -> holdsMacro(ceo.getBodyAsString(), value);
            default:
                // Fields that CQL defines, such as title or label, are unknown to this stub and
                // throw here.
                throw badQuery(cql, "unknown field " + field);
        }
    }

    private static ContentType typeNamed(String cql, String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "page":
                return ContentType.PAGE;
            case "blogpost":
                return ContentType.BLOG_POST;
            case "comment":
                return ContentType.COMMENT;
            case "attachment":
                return ContentType.ATTACHMENT;
            default:
                throw badQuery(cql, "unknown type " + name);
        }
    }

    private static boolean holdsMacro(String storage, String name) {
        Matcher macro = MACRO.matcher(storage);
        while (macro.find()) {
            if (macro.group(1).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static int skipSpace(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static IllegalArgumentException badQuery(String cql, String problem) {
        return new IllegalArgumentException("Cannot read the CQL query [" + cql + "]: " + problem);
    }
}
