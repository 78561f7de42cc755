/*
 * Checks HTML escaping and link rewriting on objects built in plain code, with no host. Content is
 * given a space, a title and a fixed creation date. A linking page holds a storage body whose
 * links updateOutgoingLinks rewrites when content moves between page and blog post.
 */
package net.syrolix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The own rules the servlets rest on: escaping request values and pointing links at converted content. */
class ConfluenceUtilitiesTest {
    /**
     * Built with a null argument; the calls tested here run without it.
     */
    private final ConfluenceUtilities utilities = new ConfluenceUtilities(null);

    /**
     * The space gets the given string as both key and name. The creation date is what the
     * rewritten blog-post links carry as their posting-day.
     */
    private static <T extends AbstractPage> T content(T content, String space, String title) {
        content.setSpace(new Space(space, space));
        content.setTitle(title);
        content.setCreationDate(Date.from(Instant.parse("2026-03-10T10:00:00Z")));
        return content;
    }

    private static ContentEntityObject linking(String space, String body) {
        Page page = content(new Page(), space, "Linking");
        page.setBodyAsString(body);
        return page;
    }

    @Test
    void htmlEscapeEscapesMarkupAndKeepsNull() {
        // Five characters are escaped: <, >, ", & and ' become &lt;, &gt;, &quot;, &amp; and
        // &#39;.
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&#39;s&lt;/a&gt;", StringUtil.htmlEscape("<a href=\"x\">Tom & Jerry's</a>"));
        assertNull(StringUtil.htmlEscape(null));
    }

    @Test
    void linksFollowAPageToABlogPostAndBack() {
        Page page = content(new Page(), "DOC", "Notes & News");
        BlogPost blog = content(new BlogPost(), "DOC", "Notes & News");
        String toPage = "<ac:link><ri:page ri:content-title=\"Notes &amp; News\"/></ac:link>";
        String toBlog = "<ac:link><ri:blog-post ri:content-title=\"Notes &amp; News\" ri:posting-day=\"2026/03/10\"/></ac:link>";
        String other = "<ac:link><ri:page ri:content-title=\"Other\"/></ac:link>";
        // Links compare titles in their escaped storage form. Only links to the moved content
        // change, in either direction, and the other link stays as it was.
        assertEquals(toBlog + other, utilities.updateOutgoingLinks(linking("DOC", toPage + other), page, blog));
        assertEquals(toPage + other, utilities.updateOutgoingLinks(linking("DOC", toBlog + other), blog, page));
        // A link from another space names the space; one to the same title in another space is left alone.
        assertEquals("<ri:blog-post ri:content-title=\"Notes &amp; News\" ri:space-key=\"DOC\" ri:posting-day=\"2026/03/10\"/>",
                utilities.updateOutgoingLinks(linking("TEAM", "<ri:page ri:content-title=\"Notes &amp; News\" ri:space-key=\"DOC\"/>"), page, blog));
        // Without a space key, this link from TEAM means a page in TEAM, not the moved content in
        // DOC.
        assertEquals(toPage, utilities.updateOutgoingLinks(linking("TEAM", toPage), page, blog));
        // A blog post link names its day: another day's post of that title is another post.
        String otherDay = "<ri:blog-post ri:content-title=\"Notes &amp; News\" ri:posting-day=\"2026/03/11\"/>";
        assertEquals(otherDay, utilities.updateOutgoingLinks(linking("DOC", otherDay), blog, page));
    }
}
