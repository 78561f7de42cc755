/*
 * Tests the plugin's restriction servlets, its restriction and template macros and its menu items
 * over HTTP, against a host with a paid licence. Each test gets its own host, started from the
 * seed file before it and stopped after it, so settings and restrictions changed in one test are
 * not seen by the next. The helpers look pages up by title in space DOC, post restriction changes
 * with the page id put first, and fetch rendered pages by output type. The assertions check JSON
 * shapes, the plain-text summaries that changes return, and status codes.
 */
package net.syrolix.blogtools;

import static net.syrolix.blogtools.TestHost.get;
import static net.syrolix.blogtools.TestHost.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Restrictions, restricted templates, the macros and the menu items, through the host with a paid test licence. */
class RestrictionsTest {
    /**
     * Replaced before every test, so each test works on a host of its own.
     */
    private Host host;

    @BeforeEach
    void start() throws Exception {
        host = TestHost.startPaid();
    }

    @AfterEach
    void stop() throws Exception {
        host.stop();
    }

    private String id(String title) {
        return host.site.find(Page.class, "DOC", title, null).getIdAsString();
    }

    /**
     * Returns only the body, so the status of a render is never checked here; callers search the
     * text for markup.
     */
    private String view(String user, ContentEntityObject content, String outputType) throws Exception {
        return get(host, user, content.getUrlPath(), "outputType", outputType).body();
    }

    /**
     * Puts the pageId pair in front so callers pass only the rest. For example, ("action", "Add")
     * becomes the four entries pageId, the id, action, Add. The servlet name is resolved under the
     * plugin's servlet path by TestHost.post.
     */
    private HttpResponse<String> change(String user, String pageId, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "pageId";
        all[1] = pageId;
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        return post(host, user, "pagerestrictions", all);
    }

    @Test
    void readRestrictionsAsJson() throws Exception {
        // Reading needs the permissionType and pageId parameters; the answer nests user and group
        // sections, each with a size and a results array.
        HttpResponse<String> edit = get(host, "bob", "/plugins/servlet/blogtools/pagerestrictions", "permissionType", "Edit", "pageId", id("Release Notes"));
        JSONObject restrictions = new JSONObject(edit.body()).getJSONObject("restrictions");
        assertEquals(1, restrictions.getJSONObject("user").getInt("size"));
        assertEquals("key-alice", restrictions.getJSONObject("user").getJSONArray("results").getJSONObject(0).getString("userKey"));
        assertEquals(0, restrictions.getJSONObject("group").getInt("size"));
        // The response of this change is not checked; the following read of the View restrictions
        // shows its effect.
        change("admin", id("Release Notes"), "action", "Add", "permissionType", "View", "restrictionType", "Group", "restrictionName", "confluence-users");
        JSONObject view = new JSONObject(get(host, "bob", "/plugins/servlet/blogtools/pagerestrictions", "permissionType", "View",
                "pageId", id("Release Notes")).body()).getJSONObject("restrictions");
        assertEquals("confluence-users", view.getJSONObject("group").getJSONArray("results").getJSONObject(0).getString("groupName"));
        assertEquals(0, view.getJSONObject("user").getInt("size"));
        // An id with no page on the seeded site gives 400, even for a read.
        assertEquals(400, get(host, "bob", "/plugins/servlet/blogtools/pagerestrictions", "permissionType", "View", "pageId", "99999").statusCode());
    }

    @Test
    void addAndRemoveForUsersAndGroups() throws Exception {
        String home = id("Home");
        // Each change answers with the page's whole restriction set after the change. Every entry
        // starts with ", ", and View entries come before Edit entries, as the next call shows.
        assertEquals(", Edit group confluence-users", change("admin", home, "action", "Add", "permissionType", "Edit",
                "restrictionType", "Group", "restrictionName", "confluence-users").body());
        assertEquals(", View user bob, Edit group confluence-users", change("admin", home, "action", "Add", "permissionType", "View",
                "restrictionType", "User", "restrictionName", "bob").body());
        // The group is given in upper case and is still removed, so group names are matched
        // without regard to case.
        assertEquals(", View user bob", change("admin", home, "action", "Remove", "permissionType", "Edit",
                "restrictionType", "Group", "restrictionName", "CONFLUENCE-USERS").body());
        HttpResponse<String> removed = change("admin", home, "action", "Remove", "permissionType", "View",
                "restrictionType", "User", "restrictionName", "bob");
        // Once the last restriction is gone the answer is 200 with an empty body, not an error.
        assertEquals(200, removed.statusCode());
        assertEquals("", removed.body());
        // An unknown page id gives 400 even when permissionType and the other parameters are left
        // out.
        assertEquals(400, change("admin", "99999", "action", "Add").statusCode());
        // Set on this test's host only; once the site is read-only, the same kind of request on an
        // existing page gives 405.
        host.site.settings.put("readOnly", true);
        assertEquals(405, change("admin", home, "action", "Add").statusCode());
    }

    @Test
    void changingOrReadingRestrictionsNeedsTheRights() throws Exception {
        String notes = id("Release Notes");
        String[] groupAdd = {"action", "Add", "permissionType", "View", "restrictionType", "Group", "restrictionName", "confluence-users"};
        // Refused as a user without rights on the page, as an anonymous caller (null user, so no
        // Authorization header), and for the Macro action too.
        assertEquals(403, change("bob", notes, groupAdd).statusCode());
        assertEquals(403, change(null, id("Home"), groupAdd).statusCode());
        assertEquals(403, change("bob", notes, "action", "Macro", "macro", "Restrictions=Editing restricted|UserEdit=bob").statusCode());
        // Once view is limited to another user, reading that page's restrictions is refused with
        // 403.
        change("admin", id("Release 1.0"), "action", "Add", "permissionType", "View", "restrictionType", "User", "restrictionName", "alice");
        assertEquals(403, get(host, "bob", "/plugins/servlet/blogtools/pagerestrictions", "permissionType", "View", "pageId", id("Release 1.0")).statusCode());
        // The page still has the single restriction it was seeded with, so none of the refused
        // requests changed it.
        assertEquals(1, host.site.find(Page.class, "DOC", "Release Notes", null).getPermissions().size());
    }

    @Test
    void unknownUsersAndNamesThatHtmlWouldEscape() throws Exception {
        String home = id("Home");
        // Add and Remove reject an unknown user or group with 400. The Macro action instead drops
        // the unknown user and still records the caller as an edit user.
        assertEquals(400, change("admin", home, "action", "Add", "permissionType", "Edit", "restrictionType", "User", "restrictionName", "zed").statusCode());
        assertEquals(400, change("admin", home, "action", "Remove", "permissionType", "Edit", "restrictionType", "Group", "restrictionName", "nogroup").statusCode());
        assertEquals(", Edit user alice", change("alice", home, "action", "Macro", "macro", "Restrictions=Editing restricted|UserEdit=zed").body());
        // The summary shows the group name HTML-escaped, while the JSON read below returns it raw,
        // and the raw name is what removes it.
        assertEquals(", View group R&amp;D, Edit user alice", change("admin", home, "action", "Add", "permissionType", "View",
                "restrictionType", "Group", "restrictionName", "R&D").body());
        JSONObject view = new JSONObject(get(host, "admin", "/plugins/servlet/blogtools/pagerestrictions", "permissionType", "View",
                "pageId", home).body()).getJSONObject("restrictions");
        assertEquals("R&D", view.getJSONObject("group").getJSONArray("results").getJSONObject(0).getString("groupName"));
        assertEquals(", Edit user alice", change("admin", home, "action", "Remove", "permissionType", "View",
                "restrictionType", "Group", "restrictionName", "R&D").body());
    }

    @Test
    void applyTheMacroSettings() throws Exception {
        String home = id("Home");
        // Traced: with viewing and editing restricted, UserEdit=bob gives Edit user bob and also
        // View user bob. UserView and GroupView add carol and the group for View. The caller,
        // alice, is added for Edit only.
        String all = change("alice", home, "action", "Macro",
                "macro", "Restrictions=Viewing and editing restricted|UserEdit=bob|GroupView=confluence-users|UserView=carol").body();
        assertEquals(", View user bob, View user carol, View group confluence-users, Edit user alice, Edit user bob", all);
        String team = id("Team");
        // With editing restricted only, UserView=carol is ignored. The caller, bob, comes before
        // the named group in the Edit entries.
        String editOnly = change("bob", team, "action", "Macro", "macro", "Restrictions=Editing restricted|GroupEdit=confluence-administrators|UserView=carol").body();
        assertEquals(", Edit user bob, Edit group confluence-administrators", editOnly);
    }

    @Test
    void restrictedTemplateCheck() throws Exception {
        // Empty restrictions pass. Lists inside a setting are separated by ", " and settings by
        // "|". The caller passes when named as a user or when one of the listed groups holds them.
        // Otherwise, or when anonymous, the answer is 401.
        assertEquals(200, post(host, "bob", "restrictedtemplate", "restrictions", "").statusCode());
        assertEquals(200, post(host, "bob", "restrictedtemplate", "restrictions", "UserEdit=alice, bob|GroupEdit=").statusCode());
        assertEquals(200, post(host, "bob", "restrictedtemplate", "restrictions", "UserEdit=alice|GroupEdit=admins, confluence-users").statusCode());
        assertEquals(401, post(host, "bob", "restrictedtemplate", "restrictions", "UserEdit=alice|GroupEdit=confluence-administrators").statusCode());
        assertEquals(401, post(host, null, "restrictedtemplate", "restrictions", "UserEdit=alice").statusCode());
    }

    @Test
    void macrosInPreviewAndDisplay() throws Exception {
        Page team = host.site.find(Page.class, "DOC", "Team", null);
        // Preview renders the macros as readable lists of who may view, edit or create; display
        // renders a heading plus a note, and an empty span marker for the template macro.
        String preview = view("bob", team, "preview");
        assertTrue(preview.contains("<p>Only the users and groups below can see this page.</p><p>Users who can view and edit:</p><p>[alice]</p>"
                + "<p>Groups who can view:</p><p>[confluence-users]</p>"), preview);
        assertTrue(preview.contains("<p>Users who can create from this template:</p><p>[alice, bob]</p>"), preview);
        String display = view("bob", team, "display");
        assertTrue(display.contains("<strong>Page restrictions</strong></p><p>Restrictions from this macro are applied"), display);
        assertTrue(display.contains("data-macro-name=\"restricted-template-macro\"></span>"), display);
        assertTrue(view("alice", TestHost.draft(host), "preview").contains("data-macro-name=\"page-to-blog-macro\"></div>"));

        // A page built in code holding six macros, some naming an unknown user or group and some
        // with no parameters, saved through PageManager so the host can render it.
        Page page = new Page();
        page.setTitle("Macros");
        page.setSpace(host.site.spaces.get("DOC"));
        page.setBodyAsString(macro("page-restrictions-macro", "Restrictions", "Viewing and editing restricted",
                "UserEdit", "alice, zed", "GroupEdit", "nogroup", "UserView", "alice, bob")
                + macro("page-restrictions-macro", "Restrictions", "Viewing and editing restricted", "UserEdit", "alice", "UserView", "alice, bob")
                + macro("page-restrictions-macro", "Restrictions", "Editing restricted", "UserView", "bob")
                + macro("restricted-template-macro", "GroupEdit", "nogroup") + macro("restricted-template-macro")
                + macro("page-restrictions-macro", "UserEdit", "bob"));
        host.context.getBean(PageManager.class).saveContentEntity(page, DefaultSaveContext.builder().build());
        String checks = view("alice", page, "preview");
        assertTrue(checks.contains("<p>Unknown user: zed</p><p>Unknown group: nogroup</p></span>"), checks);
        // A user named both for editing and for viewing is listed once, among those who can view
        // and edit, and not again among view-only users.
        assertTrue(checks.contains("<p>Users who can view and edit:</p><p>[alice]</p><p>Users who can view:</p><p>[bob]</p>"), checks);
        assertTrue(checks.contains(">No restrictions are set.</span>"), checks);
        assertTrue(checks.contains("><p>Unknown group: nogroup</p></span>"), checks);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // exact number of occurrences: "a>No restrictions are set.<b" splits into 2 parts, which
        // counts 1.
        assertEquals(2, checks.split(">No restrictions are set.<", -1).length - 1, checks);
        assertTrue(checks.contains("<p>Everyone can view this page.</p><p>Users who can edit:</p><p>[bob]</p>"), checks);
    }

    /**
     * Builds storage-format markup for a macro from name, value pairs; macro("x") alone gives an
     * element with no parameter elements inside.
     */
    private static String macro(String name, String... parameters) {
        StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (int i = 0; i < parameters.length; i += 2) {
            storage.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return storage.append("</ac:structured-macro>").toString();
    }

    @Test
    void menuItemsFollowPermissions() throws Exception {
        Page home = host.site.find(Page.class, "DOC", "Home", null);
        assertFalse(view("admin", home, "display").contains("web-item"));
        // Takes the first blog post among the site's contents; orElseThrow fails the test if the
        // seed holds none.
        BlogPost launch = (BlogPost) host.site.contents.values().stream().filter(c -> c instanceof BlogPost).findFirst().orElseThrow();
        assertTrue(view("carol", launch, "display").contains("id=\"convert-blog-to-page\""));
        assertTrue(view("admin", launch, "display").contains("id=\"convert-blog-to-page\""));
        // A user may see a conversion item on one kind of content and none on another, so each
        // menu item is checked per user and per content.
        assertFalse(view("bob", launch, "display").contains("web-item"));
        Page team = host.site.find(Page.class, "DOC", "Team", null);
        assertTrue(view("bob", team, "display").contains("id=\"convert-page-to-blog\""));
        assertFalse(view("alice", team, "display").contains("web-item"));
    }
}
