/*
 * Starts a host twice, once with no licence and once with the paid test licence, and checks what
 * the plugin serves in each case. Unlicensed, the licence page and every servlet answer 402 and
 * content views carry the licence warning; licensed, a page view shows its details and only users
 * allowed to act see the app's menu items.
 */
package net.syrolix.blogtools;

import static net.syrolix.blogtools.TestHost.get;
import static net.syrolix.blogtools.TestHost.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The host loads the plugin: unlicensed as the README starts it, and with the paid test licence. */
class HostTest {
    private static final String WARNING = "This app is not licensed.";

    @Test
    void readmeStartAnswersPaymentRequired() throws Exception {
        Host host = TestHost.start(null);
        try {
            assertEquals(402, get(host, "alice", "/plugins/servlet/blogtools/license").statusCode());
            for (String servlet : new String[]{"pagetoblog", "blogtopage", "createblog", "restrictedtemplate"}) {
                // The same pageId goes to all four servlets; the servlet name is the failure
                // message.
                assertEquals(402, post(host, "alice", servlet, "pageId", "1002").statusCode(), servlet);
            }
            assertEquals(402, post(host, "alice", "pagerestrictions", "pageId", "1002", "action", "Add").statusCode());
            String team = get(host, "alice", host.site.find(Page.class, "DOC", "Team", null).getUrlPath(), "outputType", "preview").body();
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of warnings, here two in the preview.
            assertEquals(2, team.split(WARNING, -1).length - 1, team);
            Draft draft = TestHost.draft(host);
            assertTrue(get(host, "alice", draft.getUrlPath()).body().contains(WARNING));
        } finally {
            host.stop();
        }
    }

    @Test
    void contentViewShowsThePageAndTheMenuItemsTheUserMay() throws Exception {
        Host host = TestHost.startPaid();
        try {
            String path = host.site.find(Page.class, "DOC", "Release Notes", null).getUrlPath();
            String view = get(host, "alice", path).body();
            for (String part : new String[]{"<dd>page</dd>", "<dd>DOC</dd>", "What changed in each release.", "<li>release</li>",
                    "bob: <p>Looks good.</p>", "<li>changes.pdf</li>", "<li>Edit user alice</li>", "Owner = alice",
                    "id=\"convert-page-to-blog\">Convert to blog post"}) {
                assertTrue(view.contains(part), part);
            }
            assertFalse(view.contains("convert-blog-to-page"));
            // Neither a user without rights nor an anonymous request gets any web-item markup.
            assertFalse(get(host, "bob", path).body().contains("web-item"));
            assertFalse(get(host, null, path).body().contains("web-item"));
            assertEquals(200, get(host, "alice", "/plugins/servlet/blogtools/license").statusCode());
        } finally {
            host.stop();
        }
    }
}
