/*
 * Starts a Host from a site JSON file, takes the library's components out of its Spring context,
 * calls each one on the DOC space and prints what comes back; the host is stopped in a finally
 * block whatever run throws. run goes section by section, and later sections reuse earlier
 * results: the admin user read first, the Home page, and the Release 1.0 page saved before the
 * notification. The class is also the SchedulerJobManager given to SchedulerManager.initialise, so
 * a job that runs lands in processSchedulerJob, which releases the latch the scheduler section
 * waits on.
 */
package example;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceDCChecker;
import net.syrolix.common.ContentManager;
import net.syrolix.common.DataCenterCondition;
import net.syrolix.common.MacroRenameProcess;
import net.syrolix.common.MailService;
import net.syrolix.common.NotificationSender;
import net.syrolix.common.Version;
import net.syrolix.common.VelocityHelper;
import net.syrolix.common.WebConfigSection;
import net.syrolix.common.scheduler.SchedulerJobManager;
import net.syrolix.common.scheduler.SchedulerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

import oshi.util.tuples.Pair;
import oshi.util.tuples.Triplet;

import standin.Host;

/**
 * Starts the stand-in host with the plugin, takes the library's components from it as a caller
 * would, uses each once on the site's content and prints what comes back.
 */
public class LibraryExample implements SchedulerJobManager {

  /**
   * Used as the job runner key when listing scheduled jobs, as the sender key of the notification
   * and as the plugin key of the web section, so these calls all refer to one plugin.
   */
  private static final String PLUGIN_KEY = "net.syrolix.confluence-blog-tools";
  /**
   * Space key that every ContentManager lookup in this class runs against.
   */
  private static final String SPACE = "DOC";
  private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());
  // The plugin turns its INFO logging on at start; the example keeps warnings and errors only.
  private static final java.util.logging.Logger pluginLogger_m = java.util.logging.Logger.getLogger("net.syrolix");
  /**
   * Count of one: the first job run releases it, and the scheduler section waits up to ten seconds
   * for that; countDown on a latch already at zero has no effect, so later runs change nothing.
   */
  private final CountDownLatch jobRan_m = new CountDownLatch(1);

  /**
   * Called for each job run once initialise has registered this object; prints the job id with the
   * parameters from its config, then opens the latch.
   */
  @Override
  public void processSchedulerJob(JobRunnerRequest request) {
    logger_m.info("Running {}", request.getJobId());
    System.out.println("  job ran: " + request.getJobId() + " " + request.getJobConfig().getParameters());
    jobRan_m.countDown();
  }

  public static void main(String[] args) throws Exception {
    // Resolves the site file against the working directory, so the example runs both from the
    // repository root and from a directory one level below it.
    Path site = Files.exists(Path.of("stubs/site.json")) ? Path.of("stubs/site.json") : Path.of("../stubs/site.json");
    Host host = Host.start(0, site, null);
    // Set after Host.start because starting the plugin raises this logger to INFO; a level set
    // earlier would be overwritten.
    pluginLogger_m.setLevel(Level.WARNING);
    try {
      new LibraryExample().run(host.context);
    } finally {
      host.stop();
    }
  }

  private void run(GenericApplicationContext context) throws Exception {
    // Read once and used as the author of the saved page version and as the user handed to the
    // macro rename.
    ConfluenceUser admin = context.getBean(UserAccessor.class).getUserByName("admin");

    System.out.println("== AppConfigSettings");
    AppConfigSettings settings = context.getBean(AppConfigSettings.class);
    // The second add reuses an existing key; the print below shows which of the two values is
    // kept, and the set calls further down are the way to replace a value.
    settings.addString("example.title", "Weekly digest");
    settings.addString("example.title", "ignored, the key exists");
    System.out.println("  string after two adds: " + settings.getString("example.title"));
    settings.setString("example.title", "Daily digest");
    // Each typed key is first added, then set; the read-back line shows the stored values after
    // both calls.
    settings.addBoolean("example.enabled", false);
    settings.setBoolean("example.enabled", true);
    settings.addLong("example.limit", 10L);
    settings.setLong("example.limit", 25L);
    settings.addInstant("example.since", Instant.parse("2026-01-01T00:00:00Z"));
    settings.setInstant("example.since", Instant.parse("2026-03-01T00:00:00Z"));
    settings.addList("example.spaces", List.of(SPACE));
    settings.setList("example.spaces", List.of(SPACE, "TEAM", "NEWS"));
    System.out.println("  read back: " + settings.getString("example.title") + " | " + settings.getBoolean("example.enabled")
            + " | " + settings.getLong("example.limit") + " | " + settings.getInstant("example.since")
            + " | " + settings.getList("example.spaces"));

    System.out.println("== ContentManager");
    // The bean is not kept: asking for it makes the container create ContentManager if it has not
    // yet, and every ContentManager call below goes through static methods.
    context.getBean(ContentManager.class);
    Content home = ContentManager.getPageByTitle(SPACE, "Home");
    Content notes = ContentManager.getPageByTitle(SPACE, "Release Notes");
    System.out.println("  by title: " + home + ", by id: " + ContentManager.getContentById(home.getId().asLong()));
    // Calendar months count from zero, which is why the month comes from the named constant;
    // getBlogPost looks the post up by space, title and this day.
    Calendar posted = new GregorianCalendar(2026, Calendar.NOVEMBER, 2);
    System.out.println("  blog post of 2026-11-02: " + ContentManager.getBlogPost(SPACE, "Launch Announcement", posted));
    PageResponse<Content> pages = ContentManager.getPages(SPACE);
    // Objects.toString prints none in place of a null result from getNextPages; the two lines
    // below do the same for blog posts and search.
    System.out.println("  pages: " + titles(pages) + ", next page: " + Objects.toString(ContentManager.getNextPages(SPACE, pages), "none"));
    PageResponse<Content> posts = ContentManager.getBlogPosts(SPACE);
    System.out.println("  blog posts: " + titles(posts) + ", next page: " + Objects.toString(ContentManager.getNextBlogPosts(SPACE, posts), "none"));
    // CQL query for content that uses the sv-translation macro, the macro the rename section later
    // renames.
    SearchPageResponse<Content> found = ContentManager.startSearch("macro = 'sv-translation'");
    System.out.println("  CQL search: " + titles(found) + ", next page: " + Objects.toString(ContentManager.nextSearch(found), "none"));
    System.out.println("  counts: " + ContentManager.countPages(SPACE) + " pages, " + ContentManager.countBlogPosts(SPACE)
            + " blog posts, " + ContentManager.countAttachments(SPACE) + " attachments");
    System.out.println("  space: " + ContentManager.getSpace(SPACE).getName());
    System.out.println("  labels of Release Notes: " + ContentManager.getLabels(notes) + ", URL: " + ContentManager.getUrlPath(notes));
    User creator = ContentManager.getCreator(notes);
    // getCreator yields an API User; its user key goes through UserAccessor to reach the
    // ConfluenceUser whose name is printed.
    System.out.println("  creator: " + context.getBean(UserAccessor.class).getUserByKey(creator.getUserKey()).getName());
    Content release = ContentManager.getPageByTitle(SPACE, "Release 1.0");
    ContentManager.savePageVersion(release, admin, "Adds the date", "<p>The first release, 2026-03-11.</p>", false, false);
    // Read again after the save so the printed version number, message and body come from what was
    // stored, not from the object fetched before it.
    release = ContentManager.getPageByTitle(SPACE, "Release 1.0");
    System.out.println("  saved: " + release.getTitle() + " version " + release.getVersion().getNumber() + " \""
            + release.getVersion().getMessage() + "\": " + release.getBody().get(ContentRepresentation.STORAGE).getValue());

    System.out.println("== VelocityHelper");
    // createBean builds and autowires a fresh VelocityHelper without it being a registered bean;
    // DataCenterCondition and WebConfigSection are made the same way below.
    VelocityHelper velocity = context.getAutowireCapableBeanFactory().createBean(VelocityHelper.class);
    // Storage XHTML with a link to the Team page, rendered in the context of the Home page's id.
    System.out.println("  view: " + velocity.convertStorageToView("<p>See <ac:link><ri:page ri:space-key=\"DOC\" ri:content-title=\"Team\"/></ac:link>.</p>",
            home.getId().asLong()));
    System.out.println("  date: " + velocity.displayDate(Date.from(Instant.parse("2026-11-02T12:00:00Z")))
            + ", amount: " + velocity.displayCurrency(1234.5));
    // Takes the first blog post of the first result page and loads it again by id through the
    // helper.
    Content post = velocity.getById(ContentManager.getBlogPosts(SPACE).getResults().get(0).getId().asLong());
    System.out.println("  global labels of " + post.getTitle() + ": "
            + velocity.getLabels(post).stream().map(velocity::getLabelName).collect(Collectors.toList()));

    System.out.println("== MailService");
    MailService mail = context.getBean(MailService.class);
    // First configured SMTP server; its list of sent mails is printed after both sends.
    SMTPMailServer server = context.getBean(MailServerManager.class).getSmtpMailServers().get(0);
    // The last argument names the mail server to send through; the unknown name further down makes
    // the same call throw, which is caught and printed.
    mail.sendSMTPEmail("bob@example.com", "Release 1.0 is out", "<p>See the release notes.</p>", "text/html", "Default SMTP");
    Email queued = new Email("carol@example.com");
    queued.setSubject("Weekly digest");
    queued.setBody("Two pages changed.");
    // This overload takes the send as a lambda; here it sends a prepared Email through the server
    // fetched above.
    mail.sendSMTPEmail(() -> server.send(queued));
    // Waits until the mail queue has drained, so the sent list printed next includes both sends.
    context.getBean(MultiQueueTaskManager.class).awaitQueue("mail");
    System.out.println("  sent by " + server.getName() + ": " + server.getSentMails());
    try {
      mail.sendSMTPEmail("bob@example.com", "Lost", "Never sent.", "text/plain", "Backup SMTP");
    } catch (RuntimeException e) {
      System.out.println("  unknown server: " + e.getMessage());
    }

    System.out.println("== NotificationSender");
    // Arguments are the plugin key, the receiving user name, a title, the saved page's URL path
    // and a description; the next line reads the notifications back for the same user.
    context.getBean(NotificationSender.class).sendNotification(PLUGIN_KEY, "bob", "Release 1.0 updated",
            ContentManager.getUrlPath(release), "admin saved a new version.");
    System.out.println("  bob's notifications: " + context.getBean(LocalNotificationService.class).getNotifications("bob"));

    System.out.println("== MacroRenameProcess");
    // Prints each page's version number before the rename, so comparing it with the after line
    // shows which pages got a new version.
    System.out.println("  before: " + versions());
    // run is called on this thread, so the rename is complete before the after line reads the
    // versions again.
    new MacroRenameProcess("sv-translation", "translation", "language", List.of(new Pair<>("fallback", "en")),
            List.of(new Triplet<>("language", "de", "de-DE")), admin, "LibraryExample").run();
    // Clears any authenticated user left on this thread, so later calls do not run as the user the
    // rename was given.
    AuthenticatedUserThreadLocal.reset();
    System.out.println("  after:  " + versions());
    // Read again to show the version message and storage body after the rename.
    notes = ContentManager.getPageByTitle(SPACE, "Release Notes");
    System.out.println("  Release Notes \"" + notes.getVersion().getMessage() + "\": "
            + notes.getBody().get(ContentRepresentation.STORAGE).getValue());

    System.out.println("== SchedulerManager");
    SchedulerManager scheduler = context.getBean(SchedulerManager.class);
    // Comes before the schedule calls so this object is registered to receive job runs; the plugin
    // key given here is also the runner key the jobs are listed by below.
    scheduler.initialise(this, PLUGIN_KEY);
    // Repeats daily (86,400,000 ms) with the first run 3,600,000 ms, one hour, from now, so it
    // never runs within the example; no id is given, and the one used is read from the result.
    JobId later = scheduler.schedule(Schedule.forInterval(TimeUnit.DAYS.toMillis(1), new Date(System.currentTimeMillis() + 3600000)), null).get();
    // runOnce with a null time runs as soon as possible, so this is the job whose run opens the
    // latch, its parameter map printed by processSchedulerJob.
    JobId now = scheduler.schedule(Schedule.runOnce(null), "example-digest", Map.of("space", SPACE)).get();
    // await returns false if no job ran within ten seconds, so the printed flag tells whether the
    // immediate job ran.
    System.out.println("  scheduled: " + later + ", " + now + "; ran in time: " + jobRan_m.await(10, TimeUnit.SECONDS));
    List<JobDetails> jobs = context.getBean(SchedulerService.class).getJobsByJobRunnerKey(JobRunnerKey.of(PLUGIN_KEY));
    System.out.println("  listed: " + jobs.stream().map(j -> j.getJobId() + " " + j.getSchedule()).collect(Collectors.toList()));
    // Cancels the daily job and an id that was never scheduled, printing what each cancel returns.
    System.out.println("  cancel " + later + ": " + scheduler.cancel(later) + ", cancel unknown: " + scheduler.cancel(JobId.of("no-such-job")));
    // Scheduled an hour ahead so it is still pending when destroy runs; the next line shows
    // whether it is still scheduled afterwards.
    scheduler.schedule(Schedule.runOnce(new Date(System.currentTimeMillis() + 3600000)), "example-report");
    scheduler.destroy();
    System.out.println("  after destroy: example-report scheduled " + scheduler.isJobScheduled(JobId.of("example-report")));

    System.out.println("== Version, Data Center, web section");
    // The next line compares this version with 8.0 and with 7.13.0, and prints what an empty
    // string gives.
    Version version = Version.getInstance("7.13");
    System.out.println("  " + version + " before 8.0: " + version.before("8.0") + ", equals 7.13.0: "
            + version.equals(Version.getInstance("7.13.0")) + ", empty: " + Version.getInstance(""));
    ConfluenceDCChecker checker = context.getBean(ConfluenceDCChecker.class);
    DataCenterCondition dataCenter = context.getAutowireCapableBeanFactory().createBean(DataCenterCondition.class);
    System.out.println("  Data Center: " + checker.isDataCenter() + ", lowest node: " + checker.hasCurrentNodeLowestId()
            + ", DataCenterCondition shows: " + dataCenter.shouldDisplay(Map.of()));
    WebConfigSection section = context.getAutowireCapableBeanFactory().createBean(WebConfigSection.class);
    // init takes the section key, its location and the plugin key; shouldDisplay is then asked
    // with an empty context.
    section.init(Map.of("section.key", "syrolix-admin-section", "section.location", "system.admin/configuration", "plugin.key", PLUGIN_KEY));
    System.out.println("  WebConfigSection shows: " + section.shouldDisplay(Map.of()));
  }

  /**
   * Titles of the given result page only; later pages are not fetched.
   */
  private static List<String> titles(PageResponse<Content> contents) {
    return contents.getResults().stream().map(Content::getTitle).collect(Collectors.toList());
  }

  /**
   * Looks each page of the first result page up again by title to read its current version number,
   * giving entries like "Home v2" joined by commas.
   */
  private static String versions() {
    return titles(ContentManager.getPages(SPACE)).stream()
            .map(title -> title + " v" + ContentManager.getPageByTitle(SPACE, title).getVersion().getNumber())
            .collect(Collectors.joining(", "));
  }
}
