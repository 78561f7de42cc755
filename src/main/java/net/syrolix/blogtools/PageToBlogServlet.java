/*
 * Converts a page, and optionally its descendants, into blog posts in the same space, then deletes
 * and purges the original pages. doPost checks the license, the read-only state and the caller's
 * right to convert, reads four boolean flags from the request, and runs the whole conversion
 * inside one transaction. convertPageToBlog builds and saves each blog post and collects converted
 * children in a list that doPost deletes afterwards. On success the response body is the new blog
 * post's URL path. A static counter of attempted conversions is read and cleared by getUsageCount,
 * and convertHexToAscii decodes percent-encoded text on its own.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.DuplicateDataRuntimeException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageToBlogServlet extends HttpServlet
{
    private final PageManager pageManager;
    private final TrashManager trashManager;
    private final BlogToolsMain blogToolsMain;
    private final LicenseCheck licenseCheck;
    private final TransactionTemplate transactionTemplate;
    private final MetadataAccessor metadataAccessor;
    private final ConfluenceUtilities confluenceUtilities;
    private final static Logger logger = LoggerFactory.getLogger(PageToBlogServlet.class);
    private static final AtomicLong usageCount = new AtomicLong();

    @Inject
    public PageToBlogServlet(@ComponentImport final PageManager pageManager,
                             @ComponentImport final TrashManager trashManager,
                             @ComponentImport final TransactionTemplate transactionTemplate,
                             final BlogToolsMain blogToolsMain,
                             final MetadataAccessor metadataAccessor,
                             final ConfluenceUtilities confluenceUtilities,
                             final LicenseCheck licenseCheck)
    {
        this.pageManager = pageManager;
        this.trashManager = trashManager;
        this.blogToolsMain = blogToolsMain;
        this.licenseCheck = licenseCheck;
        this.transactionTemplate = transactionTemplate;
        this.metadataAccessor = metadataAccessor;
        this.confluenceUtilities = confluenceUtilities;
    }

    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        logger.info("doPost");
        if (!licenseCheck.isLicenseOK()) {
            response.setStatus(402);
            return;         // Plugin License check
        }
        if (confluenceUtilities.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;         // Target Confluence is read-only
        }

        String pageIdStr = StringUtil.htmlEscape(request.getParameter("pageId"));
        String children = StringUtil.htmlEscape(request.getParameter("children"));
        String comments = StringUtil.htmlEscape(request.getParameter("comments"));
        String restrictions = StringUtil.htmlEscape(request.getParameter("restrictions"));
        String notifications = StringUtil.htmlEscape(request.getParameter("notifications"));

        // By default children are not converted, comments and restrictions are kept, and
        // notifications are not sent. Only the exact strings true or false change these, so any
        // other value keeps the default.
        Boolean convertChildren = false, copyComments = true, keepRestrictions = true, sendNotifications = false;

        if (children != null && children.equals("true"))
            convertChildren = true;
        if (comments != null && comments.equals("false"))
            copyComments = false;
        if (restrictions != null && restrictions.equals("false"))
            keepRestrictions = false;
        if (notifications != null && notifications.equals("true"))
            sendNotifications = true;

        logger.info("pageId: " + pageIdStr + " Children: " + children + " Comments: " + comments + " Restrictions: " + restrictions);
        Boolean result = false;

        if (pageIdStr != null) {
            Long pageId = Long.parseLong(pageIdStr);
            logger.info("Converting Page ID: " + pageId);
            // These copies are never reassigned, which lets the transaction lambda capture them;
            // the originals are reassigned above.
            Boolean finalConvertChildren = convertChildren;
            Boolean finalCopyComments = copyComments;
            Boolean finalKeepRestrictions = keepRestrictions;
            Boolean finalSendNotifications = sendNotifications;
            AbstractPage source = pageManager.getById(pageId);
            // Checked before the transaction starts. When no page has the id, the check is skipped
            // and the transaction finds nothing, which ends in 400.
            if (source != null && !blogToolsMain.mayConvert(source)) {
                logger.info("No permission to convert Page ID: " + pageId);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Counted before the transaction runs, so attempts that fail or find no page are
            // counted as well.
            usageCount.incrementAndGet();
            // A duplicate-data error leaves the transaction, so that nothing of the conversion is kept
            try {
                result = transactionTemplate.execute(() -> {
                    Page page = (Page) pageManager.getById(pageId);
                    if (page != null) {
                        List<Page> deletePages = new ArrayList<>();
                        try {
                            BlogPost blog = convertPageToBlog(page, finalConvertChildren, finalCopyComments, finalKeepRestrictions, finalSendNotifications, deletePages);
                            // Converted children are deleted before the parent page, and an error
                            // on one is logged while the rest still proceed.
                            if (deletePages.size() > 0) {
                                logger.info("Deleting total pages: " + deletePages.size());
                                for (Page pageToDelete : deletePages) {
                                    try {
                                        // Removing the page and then purging it by space key and
                                        // id also clears it from the trash.
                                        pageToDelete.remove(pageManager);
                                        trashManager.purge(pageToDelete.getSpaceKey(), pageToDelete.getId());
                                    } catch (Exception e) {
                                        logger.error(e.getMessage());
                                    }
                                }
                            }
                            if (blog != null) {
                                logger.info("New blog  " + blog);
                                logger.info("Deleting Page: " + page);
                                try {
                                    page.remove(pageManager);
                                    trashManager.purge(page.getSpaceKey(), page.getId());
                                } catch (Exception e) {
                                    logger.error(e.getMessage());
                                }
                                response.setStatus(HttpServletResponse.SC_OK);
                                response.getWriter().write(blog.getUrlPath());
                                // True is returned only after a blog post was created; every other
                                // path yields false, which the check after the transaction turns
                                // into 400.
                                return true;
                            }
                        }
                        catch (IOException e) {
                            logger.error(e.getMessage());
                            response.setStatus(HttpServletResponse.SC_CONFLICT);
                        }
                    }
                    return false;
                });
            }
            catch (DuplicateDataRuntimeException e) {
                logger.error(e.getMessage());
                response.setStatus(HttpServletResponse.SC_CONFLICT);
                return;
            }
        }

        if (!result) {
            logger.info("Page not found - no conversion attempted");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("Invalid Page Specified");
        }
    }

    public static Long getUsageCount()
    {
        return usageCount.getAndSet(0);
    }

    /**
     * Works depth first: each convertible child is converted before its parent and added to
     * deletePages after its own descendants. For a page A with child B and grandchild C, the list
     * ends as C, B, while A itself is not added and is left to the caller. A child rejected by
     * mayConvert is skipped together with its whole subtree. Returns the saved blog post.
     */
    public BlogPost convertPageToBlog(Page page, Boolean convertChildren, Boolean copyComments,
                                      Boolean keepRestrictions, Boolean sendNotifications, List<Page> deletePages)
    {
        logger.info("convertPageToBlog");

        if (convertChildren) {
            for (Page child : page.getChildren()) {
                // a child the user may not convert stays a page
                if (blogToolsMain.mayConvert(child)) {
                    convertPageToBlog(child, true, copyComments, keepRestrictions, sendNotifications, deletePages);
                    deletePages.add(child);
                }
            }
        }

        Space space = page.getSpace();
        BlogPost blog = new BlogPost();
        String title = page.getTitle();

        Date created = page.getCreationDate();

        Calendar postingDay = Calendar.getInstance();
        postingDay.setTime(created);

        // If the space already has a blog post with this title on the page's creation day, the
        // creation date and time are appended to keep the title distinct. They are written as
        // day/month/year with a 12-hour clock and an AM/PM marker.
        if (pageManager.getBlogPost(space.getKey(), title, postingDay) != null)
            blog.setTitle(title+" - "+(new SimpleDateFormat("dd/MM/yyyy hh:mm a")).format(created));
        else blog.setTitle(title);

        blog.setSpace(space);
        blog.setCreationDate(created);
        blog.setCreator(page.getCreator());
        // The page creator is recorded as the last modifier as well.
        blog.setLastModifier(page.getCreator());
        blog.setBodyContent(page.getBodyContent());

        blogToolsMain.copyWatches(page, blog);
        // View and Edit restrictions are copied separately, and only when the restrictions flag
        // was not false.
        if (keepRestrictions) {
            blogToolsMain.copyRestrictionsByType(page, blog, "View");
            blogToolsMain.copyRestrictionsByType(page, blog, "Edit");
        }
        blogToolsMain.copyLabels(page, blog);
        if (copyComments)
            blogToolsMain.copyComments(page, blog);
        blogToolsMain.copyLikes(page, blog);
        metadataAccessor.copyMetadata(page, blog);
        blogToolsMain.updateIncomingLinks(page, blog);

        blogToolsMain.copyAttachments(page, blog);

        DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        builder.suppressEvents(true);
        builder.suppressAutowatch(true);
        // Events and autowatch are always suppressed, while notifications go out only when the
        // request asked for them.
        builder.suppressNotifications(!sendNotifications);

        DefaultSaveContext saveContext = builder.build();

        pageManager.saveContentEntity(blog, saveContext);

        logger.info("End of convertPageToBlog");

        return blog;
    }

    /**
     * Replaces each percent sign and the two hex digits after it with the character of that code,
     * so %41 becomes A, and copies every other character unchanged. Each escape becomes exactly
     * one char. If a sequence is cut short or its digits are not hex, the input is returned
     * unchanged.
     */
    public static String convertHexToAscii(String hex)
    {
        String result = "";

        logger.info(hex);

        try {
            char x;
            int i = 0;
            while (i < hex.length())
            {
                if ((x = hex.charAt(i)) == '%')
                {
                    result += (char) (Integer.parseInt(hex.substring(i + 1, i + 3), 16));
                    i = i + 3;
                }
                else
                {
                    result = result + x;
                    i++;
                }
            }
            return result;
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            return hex;
        }
    }
}
