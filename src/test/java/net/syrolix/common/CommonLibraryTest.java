/*
 * Checks the shared library's version parsing, settings, scheduler, mail, macro renaming, content
 * lookup and date display. All tests in the class share one host started from the seed file with
 * no licence manager. Settings, scheduled jobs, sent mail and page versions therefore persist from
 * test to test. So the tests read counts and versions first and compare against those rather than
 * against fixed values.
 */
package net.syrolix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.syrolix.common.scheduler.SchedulerManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oshi.util.tuples.Pair;
import oshi.util.tuples.Triplet;

import standin.Host;

/** The rules the shared library's jobs rest on, on the seeded site as the stand-in host wires the library. */
class CommonLibraryTest {

    private static final String PLUGIN_KEY = "net.syrolix.confluence-blog-tools";
    /**
     * Static because it is started once before all tests and stopped once after them.
     */
    private static Host host_m;

    @BeforeAll
    static void start() throws Exception {
        host_m = Host.start(0, Path.of("stubs/site.json"), null);
    }

    @AfterAll
    static void stop() throws Exception {
        host_m.stop();
    }

    private static <T> T bean(Class<T> type) {
        return host_m.context.getBean(type);
    }

    private static Page page(String title) {
        return bean(PageManager.class).getPage("DOC", title);
    }

    @Test
    void versionFillsMissingPartsAndOrdersNumericallyAndStrictly() {
        assertEquals("7.0.0", Version.getInstance("7").toString());
        assertEquals("7.13.0", Version.getInstance("7.13").toString());
        assertEquals("7.13.2", Version.getInstance("7.13.2.9").toString());
        assertNull(Version.getInstance(""));
        assertNull(Version.getInstance(null));
        assertThrows(NumberFormatException.class, () -> Version.getInstance("7.13-beta"));

        Version version = Version.getInstance("7.13.2");
        assertTrue(version.equals(Version.getInstance("7.13.2")));
        // "7.13" fills to 7.13.0, so it differs from 7.13.2.
        assertFalse(version.equals(Version.getInstance("7.13")));
        // Parts compare as numbers: 2 comes before 10 in the last part, where text order would put
        // "10" first. An equal version is not before.
        assertTrue(version.before("7.13.10"));
        assertTrue(version.before("7.14"));
        assertTrue(version.before("8"));
        assertFalse(version.before("7.13.2"));
        assertFalse(version.before("7.9.9"));
        assertFalse(version.before("6.99.99"));
    }

    @Test
    void settingsListsDropEmptyItemsAndMissingKeysGiveDefaults() {
        AppConfigSettings settings = bean(AppConfigSettings.class);
        // The empty item is dropped when the list is set. A later addList on the same key leaves
        // the stored list as it was.
        settings.setList("test.spaces", List.of("DOC", "", "TEAM"));
        assertEquals(List.of("DOC", "TEAM"), settings.getList("test.spaces"));
        settings.addList("test.spaces", List.of("OTHER"));
        assertEquals(List.of("DOC", "TEAM"), settings.getList("test.spaces"));
        settings.setList("test.none", List.of());
        assertEquals(List.of(), settings.getList("test.none"));
        // Kept by the host for the plugin, not by the object: a new caller reads the same list.
        AppConfigSettings other = host_m.context.getAutowireCapableBeanFactory().createBean(AppConfigSettings.class);
        assertEquals(List.of("DOC", "TEAM"), other.getList("test.spaces"));

        // A missing key gives an empty string, null for the boolean, long and instant getters, and
        // an empty list.
        assertEquals("", settings.getString("test.missing"));
        assertNull(settings.getBoolean("test.missing"));
        assertNull(settings.getLong("test.missing"));
        assertNull(settings.getInstant("test.missing"));
        assertEquals(List.of(), settings.getList("test.missing"));
    }

    @Test
    void schedulerGeneratesUniqueIdsAndCancelsOnlyKnownJobs() {
        SchedulerManager scheduler = bean(SchedulerManager.class);
        // Initialised with a job runner that does nothing and the plugin key that prefixes
        // generated ids; after destroy, schedule returns an empty Optional.
        scheduler.initialise(request -> { }, PLUGIN_KEY);
        // One hour ahead, 3,600,000 ms, so no job is due while the test runs.
        Schedule later = Schedule.runOnce(new Date(System.currentTimeMillis() + 3_600_000L));
        // A null or empty name gets a generated id with the plugin key prefix, different each
        // time; a given name is used as the id.
        JobId first = scheduler.schedule(later, null).orElseThrow();
        JobId second = scheduler.schedule(later, "").orElseThrow();
        JobId named = scheduler.schedule(later, "nightly-report").orElseThrow();
        assertTrue(first.toString().startsWith(PLUGIN_KEY + ":") && second.toString().startsWith(PLUGIN_KEY + ":"));
        assertNotEquals(first, second);
        assertEquals(JobId.of("nightly-report"), named);

        // Cancelling an unknown id, or one already cancelled, returns false.
        assertFalse(scheduler.cancel(JobId.of("no-such-job")));
        assertTrue(scheduler.isJobScheduled(first) && scheduler.isJobScheduled(second) && scheduler.isJobScheduled(named));
        assertTrue(scheduler.cancel(first));
        assertFalse(scheduler.isJobScheduled(first));
        assertFalse(scheduler.cancel(first));

        // Destroy removes every job still scheduled, both generated and named ones.
        scheduler.destroy();
        assertFalse(scheduler.isJobScheduled(second) || scheduler.isJobScheduled(named));
        assertTrue(scheduler.schedule(later, "after-destroy").isEmpty());
    }

    @Test
    void mailGoesOnlyThroughTheNamedServerIgnoringCase() throws Exception {
        MailService mail = bean(MailService.class);
        SMTPMailServer server = bean(MailServerManager.class).getSmtpMailServers().get(0);
        // Counted first because the server and its sent mail are shared by all tests of the class.
        int sent = server.getSentMails().size();
        // A server name matching no SMTP server throws with that name in the message and sends
        // nothing.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> mail.sendSMTPEmail("bob@example.com", "Lost", "Never sent.", "text/plain", "Backup SMTP"));
        assertEquals("Missing requested SMTP Mail server: Backup SMTP", error.getMessage());
        assertEquals(sent, server.getSentMails().size());

        // The lower-case name still reaches the first SMTP server, which then holds one more mail
        // with the given recipient, subject and MIME type.
        mail.sendSMTPEmail("bob@example.com", "Release", "<p>Out now.</p>", "text/html", "default smtp");
        List<Email> mails = server.getSentMails();
        assertEquals(sent + 1, mails.size());
        assertEquals("bob@example.com Release text/html", mails.get(sent).getTo() + " " + mails.get(sent).getSubject()
                + " " + mails.get(sent).getMimeType());
    }

    @Test
    void macroRenameNeedsTheRequiredParameterAndSavesOneVersionPerChangedPage() {
        // The returned bean is not kept; only the lookup is made.
        bean(ContentManager.class);
        ConfluenceUser admin = bean(UserAccessor.class).getUserByName("admin");
        // Versions are read first so each page is compared with its own state before the renames.
        int home = page("Home").getVersion();
        int notes = page("Release Notes").getVersion();
        int team = page("Team").getVersion();
        // Team's restricted-template-macro has no GroupEdit parameter, so it stays as it is.
        new MacroRenameProcess("restricted-template-macro", "template-restrictions", "GroupEdit",
                List.of(new Pair<>("GroupEdit", "confluence-users")), null, admin, "test").run();
        // No new version is saved, because no macro on the page had the required parameter.
        assertEquals(team, page("Team").getVersion());

        // The required parameter is language. The pair adds fallback=en, and the triplet maps a
        // language value of de to de-DE.
        new MacroRenameProcess("sv-translation", "translation", "language", List.of(new Pair<>("fallback", "en")),
                List.of(new Triplet<>("language", "de", "de-DE")), admin, "test").run();
        // The thread is handed back without the user the process ran as.
        assertNull(AuthenticatedUserThreadLocal.get());
        Page renamed = page("Release Notes");
        String body = renamed.getBodyAsString();
        // Two macros were renamed but the page got one new version, with a comment of the form
        // "old renamed to new by name".
        assertEquals(notes + 1, renamed.getVersion());
        assertEquals("sv-translation renamed to translation by test", renamed.getVersionComment());
        assertFalse(body.contains("sv-translation"), body);
        assertEquals(List.of("translation", "translation"), matches("ac:structured-macro ac:name=\"([^\"]*)\"", body));
        assertEquals(List.of("en", "de-DE"), matches("ac:name=\"language\">([^<]*)<", body));
        assertEquals(List.of("en", "en"), matches("ac:name=\"fallback\">([^<]*)<", body));
        // Pages without the renamed macro keep their version.
        assertEquals(home, page("Home").getVersion());
        assertEquals(team, page("Team").getVersion());
    }

    @Test
    void contentBodyAndChildrenOfAFoundContent() {
        bean(ContentManager.class);
        // The body is looked up by the id as a string; children are those of the page found by
        // space and title.
        String body = ContentManager.getContentBody(page("Release 1.0").getIdAsString());
        assertEquals("<p>The first release.</p>", body);
        List<Content> children = ContentManager.getContentChildren(ContentManager.getPageByTitle("DOC", "Release Notes"));
        assertEquals(List.of("Release 1.0"), children.stream().map(Content::getTitle).collect(Collectors.toList()));
    }

    @Test
    void displayDateSortKeyOrdersDatesChronologically() {
        VelocityHelper velocity = host_m.context.getAutowireCapableBeanFactory().createBean(VelocityHelper.class);
        // Each day is turned into a Date at the start of that day in the system's time zone before
        // being shown.
        List<String> shown = List.of(LocalDate.of(2026, 1, 5), LocalDate.of(2026, 3, 10), LocalDate.of(2026, 11, 2),
                        LocalDate.of(2027, 1, 1)).stream()
                .map(day -> velocity.displayDate(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())))
                .collect(Collectors.toList());
        // The key is eight digits in year, month, day order, zero-padded, so text order equals
        // date order. The visible text puts the day first without padding and would not sort that
        // way.
        List<String> keys = shown.stream().map(html -> matches("data-sort=\"([^\"]*)\"", html).get(0)).collect(Collectors.toList());
        assertEquals(List.of("20260105", "20260310", "20261102", "20270101"), keys);
        assertEquals(keys.stream().sorted().collect(Collectors.toList()), keys);
        assertEquals("<span data-sort=\"20260105\" style=\"display:none\">20260105</span><span>5/1/2026</span>", shown.get(0));
        // A null date gives an empty string.
        assertEquals("", velocity.displayDate(null));
    }

    /**
     * Returns capture group 1 of every match, in order; text with no match gives an empty list.
     */
    private static List<String> matches(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        List<String> found = new ArrayList<>();
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }
}
