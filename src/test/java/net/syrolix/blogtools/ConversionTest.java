/*
 * Drives the page-to-blog, blog-to-page and create-blog servlets over HTTP as different users and
 * checks the site's stored content afterwards. Each test gets a new paid-licence host from
 * TestHost, so contents, users and settings changed by one test do not reach the next. byUrl ties
 * the two sides together: it takes a successful response, reads the new content id from the end of
 * the body and loads that content from the site; page, blog and newPage find or add the content
 * the requests work on.
 */
package net.syrolix.blogtools;

import static net.syrolix.blogtools.TestHost.get;
import static net.syrolix.blogtools.TestHost.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Page to blog post, blog post to page and create blog post, through the host with a paid test licence. */
class ConversionTest {
    private Host host;

    @BeforeEach
    void start() throws Exception {
        host = TestHost.startPaid();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private ContentEntityObject byUrl(HttpResponse<String> response) {
        // The response body is the assert message, so a failed conversion shows what the servlet
        // returned.
        assertEquals(200, response.statusCode(), response.body());
        // The greedy .*= removes everything up to the last equals sign, so a body ending in
        // pageId=1234 gives id 1234.
        return host.site.current(Long.parseLong(response.body().replaceAll(".*=", "")));
    }

    private Page page(String title) {
        return host.site.find(Page.class, "DOC", title, null);
    }

    private BlogPost blog(String title) {
        // Deleted entries are skipped, so only a live blog post with that title is returned, or
        // null when none is.
        return host.site.contents.values().stream().filter(c -> c instanceof BlogPost && !c.isDeleted()
                && c.getTitle().equals(title)).map(c -> (BlogPost) c).findFirst().orElse(null);
    }

    private Page newPage(String title, Date created, String body) {
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(host.site.spaces.get("DOC"));
        page.setParentPage(page("Home"));
        page.setCreator(host.site.users.get("alice"));
        page.setCreationDate(created);
        page.setBodyAsString(body);
        // Saved through PageManager so the page is stored in the site like the seeded content,
        // under Home in DOC.
        host.context.getBean(PageManager.class).saveContentEntity(page, DefaultSaveContext.builder().build());
        return page;
    }

    @Test
    void pageBecomesBlogPostWithWhatItCarries() throws Exception {
        Page page = page("Release Notes");
        // Converts the seeded Release Notes page; the checks below cover the copied title,
        // creation date and body, removal of the old page, the metadata shown in the new post's
        // view, and the rewritten link in Team.
        BlogPost blog = (BlogPost) byUrl(post(host, "alice", "pagetoblog", "pageId", page.getIdAsString()));
        assertEquals("Release Notes", blog.getTitle());
        assertEquals(page.getCreationDate(), blog.getCreationDate());
        assertEquals("<p>What changed in each release.</p>", blog.getBodyAsString());
        assertNull(host.site.contents.get(page.getId()));
        String view = get(host, "alice", blog.getUrlPath()).body();
        for (String part : new String[]{"<li>release</li>", "bob: <p>Looks good.</p>", "<li>changes.pdf</li>",
                "<ul class=\"likes\"><li>bob</li>", "<ul class=\"watchers\"><li>carol</li>", "<li>Edit user alice</li>", "Owner = alice"}) {
            assertTrue(view.contains(part), part);
        }
        Page team = page("Team");
        // The posting day in the rewritten link comes from the page's creation date, which the
        // post keeps; no space key is added because Team is in the same space.
        assertTrue(team.getBodyAsString().contains("<ri:blog-post ri:content-title=\"Release Notes\" ri:posting-day=\"2026/03/10\"/>"));
        assertEquals("Links updated by Blog, Page and Template Tools", team.getVersionComment());
        // The link update saved Team as a new version, numbered 2, with the app's version comment.
        assertEquals(2, team.getVersion());
    }

    @Test
    void pageToBlogFlagsAndTitleSuffix() throws Exception {
        BlogPost launch = blog("Launch Announcement");
        // A page with the title and creation day of an existing post forces the converted post to
        // take a date-and-hour suffix, matched by the pattern below.
        newPage("Launch Announcement", launch.getCreationDate(), "<p>Same title, same day.</p>");
        BlogPost suffixed = (BlogPost) byUrl(post(host, "alice", "pagetoblog", "pageId", page("Launch Announcement").getIdAsString()));
        assertTrue(suffixed.getTitle().matches("Launch Announcement - 02/11/2026 \\d\\d:00 [AP]M"), suffixed.getTitle());
        Page again = newPage("Launch Announcement", launch.getCreationDate(), "<p>The suffixed title is taken too.</p>");
        // Once the suffixed title is also taken, conversion answers 409 and the page stays where
        // it was.
        assertEquals(409, post(host, "alice", "pagetoblog", "pageId", again.getIdAsString()).statusCode());
        assertEquals(again, page("Launch Announcement"));

        Page notes = page("Release Notes");
        Page child = page("Release 1.0");
        // With children on and comments and restrictions off, the child page is converted as well,
        // while comments and permissions are not carried over.
        BlogPost blog = (BlogPost) byUrl(post(host, "admin", "pagetoblog", "pageId", notes.getIdAsString(),
                "children", "true", "comments", "false", "restrictions", "false"));
        assertTrue(blog.getPermissions().isEmpty());
        assertTrue(blog.getComments().isEmpty());
        assertNull(host.site.contents.get(child.getId()));
        assertEquals("<p>The first release.</p>", blog("Release 1.0").getBodyAsString());
    }

    @Test
    void blogPostBecomesPageAndLinksFollow() throws Exception {
        BlogPost launch = blog("Launch Announcement");
        // A page linking to the post by title and posting day; after the conversion that link is
        // rewritten to a plain page link.
        Page linking = newPage("Links", new Date(), "<p><ac:link><ri:blog-post ri:content-title=\"Launch Announcement\" ri:posting-day=\"2026/11/02\"/></ac:link></p>");
        Page page = (Page) byUrl(post(host, "carol", "blogtopage", "blogId", launch.getIdAsString()));
        assertEquals("Launch Announcement", page.getTitle());
        // Without a parentId the new page goes under Home.
        assertEquals(page("Home"), page.getParent());
        assertEquals(List.of(new Label("news")), page.getLabels());
        assertTrue(get(host, "carol", page.getUrlPath()).body().contains("<ul class=\"likes\"><li>alice</li>"));
        assertNull(host.site.contents.get(launch.getId()));
        assertEquals("<p><ac:link><ri:page ri:content-title=\"Launch Announcement\"/></ac:link></p>", linking.getBodyAsString());

        BlogPost again = (BlogPost) byUrl(post(host, "carol", "pagetoblog", "pageId", page.getIdAsString()));
        // A parentId picks another parent; the post here is the page converted back, so content
        // can make the round trip.
        Page underTeam = (Page) byUrl(post(host, "carol", "blogtopage", "blogId", again.getIdAsString(), "parentId", page("Team").getIdAsString()));
        assertEquals(page("Team"), underTeam.getParent());

        BlogPost toSuffix = (BlogPost) byUrl(post(host, "alice", "pagetoblog", "pageId", page("Release 1.0").getIdAsString()));
        // A page with the same title exists before converting back, so the new page gets a
        // suffixed title.
        newPage("Release 1.0", new Date(), "");
        Page suffixed = (Page) byUrl(post(host, "alice", "blogtopage", "blogId", toSuffix.getIdAsString()));
        assertTrue(suffixed.getTitle().startsWith("Release 1.0 - "), suffixed.getTitle());
    }

    @Test
    void conversionErrors() throws Exception {
        HttpResponse<String> unknownPage = post(host, "alice", "pagetoblog", "pageId", "99999");
        // Unknown ids answer 400 with a plain message naming which kind of content was wrong.
        assertEquals(400, unknownPage.statusCode());
        assertEquals("Invalid Page Specified", unknownPage.body());
        HttpResponse<String> unknownBlog = post(host, "alice", "blogtopage", "blogId", "99999");
        assertEquals(400, unknownBlog.statusCode());
        assertEquals("Invalid Blog Specified", unknownBlog.body());
        // In read-only mode each of the three servlets answers 405.
        host.site.settings.put("readOnly", true);
        assertEquals(405, post(host, "alice", "pagetoblog", "pageId", page("Team").getIdAsString()).statusCode());
        assertEquals(405, post(host, "alice", "blogtopage", "blogId", blog("Launch Announcement").getIdAsString()).statusCode());
        assertEquals(405, post(host, "alice", "createblog", "pageTitle", "T", "spaceKey", "DOC").statusCode());
    }

    @Test
    void createBlogPostFromDraftOrPage() throws Exception {
        Draft draft = TestHost.draft(host);
        // A draft id converts the draft: its body and labels move to the post and the draft is
        // removed.
        BlogPost blog = (BlogPost) byUrl(post(host, "alice", "createblog", "pageTitle", "From the draft",
                "draftId", draft.getIdAsString(), "spaceKey", "DOC"));
        assertEquals("<p>Notes for the next blog post.</p>", blog.getBodyAsString());
        assertEquals(List.of(new Label("draft")), blog.getLabels());
        assertNull(host.site.contents.get(draft.getId()));

        // The page-to-blog macro is dropped from the body while the info macro is kept; the
        // request runs as admin, who becomes the creator, and the group permission added below
        // moves to the post.
        Page page = newPage("Holder", new Date(), "<ac:structured-macro ac:name=\"page-to-blog-macro\"/>"
                + "<ac:structured-macro ac:name=\"info\"><ac:rich-text-body><p>Kept</p></ac:rich-text-body></ac:structured-macro>");
        page.addPermission(com.atlassian.confluence.security.ContentPermission.createGroupPermission("View", "confluence-users"));
        BlogPost fromPage = (BlogPost) byUrl(post(host, "admin", "createblog", "pageTitle", "From a page",
                "draftId", page.getIdAsString(), "spaceKey", "DOC"));
        assertEquals("<ac:structured-macro ac:name=\"info\"><ac:rich-text-body><p>Kept</p></ac:rich-text-body></ac:structured-macro>",
                fromPage.getBodyAsString());
        assertEquals("admin", fromPage.getCreator().getName());
        assertEquals("View group confluence-users", fromPage.getPermissions().get(0).toString());
        assertNull(host.site.contents.get(page.getId()));
    }

    @Test
    void conversionsNeedTheRightToEditAndRemoveTheSource() throws Exception {
        Page notes = page("Release Notes");
        BlogPost launch = blog("Launch Announcement");
        Draft draft = TestHost.draft(host);
        // A user without the right to edit the source gets 403 from each servlet, as does an
        // anonymous request; the checks below confirm nothing changed.
        assertEquals(403, post(host, "bob", "pagetoblog", "pageId", notes.getIdAsString()).statusCode());
        assertEquals(403, post(host, "bob", "blogtopage", "blogId", launch.getIdAsString()).statusCode());
        assertEquals(403, post(host, "bob", "createblog", "pageTitle", "Taken", "draftId", draft.getIdAsString(), "spaceKey", "DOC").statusCode());
        assertEquals(403, post(host, "bob", "createblog", "pageTitle", "Taken", "draftId", notes.getIdAsString(), "spaceKey", "DOC").statusCode());
        assertEquals(403, post(host, null, "pagetoblog", "pageId", page("Team").getIdAsString()).statusCode());
        assertEquals(notes, host.site.current(notes.getId()));
        assertEquals(launch, host.site.current(launch.getId()));
        assertEquals(draft, host.site.contents.get(draft.getId()));
        assertNull(blog("Taken"));

        // A child the user may not remove stays a page.
        page("Release 1.0").setCreator(host.site.users.get("bob"));
        // The parent still converts; only the child stays behind.
        byUrl(post(host, "alice", "pagetoblog", "pageId", notes.getIdAsString(), "children", "true"));
        assertEquals("<p>The first release.</p>", page("Release 1.0").getBodyAsString());
        assertNull(blog("Release 1.0"));
    }

    @Test
    void olderCopyHelperSkipsLikesOfRemovedUsers() {
        // The likes on Release Notes come from the removed user, so copyLikes adds none to Team.
        host.site.users.remove("bob");
        Page team = page("Team");
        host.context.getBean(PageToBlogListener.class).copyLikes(page("Release Notes"), team);
        assertTrue(host.site.likes.getOrDefault(team, List.of()).isEmpty());
    }

    @Test
    void createBlogPostErrors() throws Exception {
        // Each malformed createblog request gets its own status: no title 420, a title already
        // used for a post today 421, an unknown space 422, a non-numeric draft id 423, an unknown
        // id 426; none of them creates content titled T.
        assertEquals(420, post(host, "alice", "createblog", "spaceKey", "DOC", "draftId", "1").statusCode());
        Page today = newPage("Posted today", new Date(), "<p>x</p>");
        byUrl(post(host, "alice", "createblog", "pageTitle", "Posted today", "draftId", today.getIdAsString(), "spaceKey", "DOC"));
        assertEquals(421, post(host, "alice", "createblog", "pageTitle", "Posted today", "draftId", "1", "spaceKey", "DOC").statusCode());
        assertEquals(422, post(host, "alice", "createblog", "pageTitle", "T", "draftId", "1", "spaceKey", "NONE").statusCode());
        assertEquals(423, post(host, "alice", "createblog", "pageTitle", "T", "draftId", "abc", "spaceKey", "DOC").statusCode());
        assertEquals(426, post(host, "alice", "createblog", "pageTitle", "T", "draftId", "99999", "spaceKey", "DOC").statusCode());
        assertFalse(host.site.contents.values().stream().anyMatch(c -> c.getTitle().equals("T")));
    }
}
