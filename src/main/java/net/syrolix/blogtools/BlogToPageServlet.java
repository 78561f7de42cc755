/*
 * Converts a Confluence blog post into a regular page in response to a POST, then deletes the blog
 * post and purges it from the trash. doPost checks the license and read-only mode, reads blogId,
 * parentId and notifications, and checks conversion permission. It then runs convertBlogToPage and
 * the blog removal inside one transaction callback. convertBlogToPage builds the page under the
 * chosen parent or the space home page, has BlogToolsMain and MetadataAccessor transfer the blog's
 * attributes, and saves it. A static counter records successful conversions until getUsageCount
 * reads and resets it.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class BlogToPageServlet extends HttpServlet
{
    private final PageManager pageManager_m;
    private final TrashManager trashManager_m;
    private final BlogToolsMain blogToolsMain_m;
    private final LicenseCheck licenseCheck_m;
    private final TransactionTemplate transactionTemplate_m;
    private final MetadataAccessor metadataAccessor_m;
    private final ConfluenceUtilities confluenceUtilities_m;

    private final Logger logger_m = LoggerFactory.getLogger(BlogToPageServlet.class);
    /**
     * Shared by all instances of the servlet; it is incremented only after a page is saved and the
     * blog removed, and it is drained by getUsageCount.
     */
    private static final AtomicLong usageCount_m = new AtomicLong();

    @Inject
    public BlogToPageServlet(
            @ComponentImport PageManager pageManager,
            @ComponentImport TrashManager trashManager,
            @ComponentImport TransactionTemplate transactionTemplate,
            ConfluenceUtilities confluenceUtilities,
            BlogToolsMain blogToolsMain,
            MetadataAccessor metadataAccessor,
            LicenseCheck licenseCheck)
    {
        pageManager_m = pageManager;
        trashManager_m = trashManager;
        blogToolsMain_m = blogToolsMain;
        licenseCheck_m = licenseCheck;
        metadataAccessor_m = metadataAccessor;
        transactionTemplate_m = transactionTemplate;
        confluenceUtilities_m = confluenceUtilities;
    }

    /**
     * Servlet Post entry point
     *
     * @param request servlet request
     * @param response servlet response
     * @throws IOException IO error
     */

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        logger_m.info("doPost");

        // The license is checked before read-only mode, so an unlicensed request gets 402 even
        // when Confluence is read-only; neither early return writes a body.
        if (!licenseCheck_m.isLicenseOK()) {
            response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
            return;
        }

        if (confluenceUtilities_m.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // Extract field data from the http request

        String blogId = StringUtil.htmlEscape(request.getParameter("blogId"));
        String parentId = StringUtil.htmlEscape(request.getParameter("parentId"));
        String notifications = StringUtil.htmlEscape(request.getParameter("notifications"));

        // Only the exact escaped value "true" turns notifications on; a missing parameter, "TRUE"
        // or "yes" leaves them off.
        Boolean sendNotifications = false;
        if (notifications != null)
        {
            if (notifications.equals("true")) {
                sendNotifications = true;
            }
        }

        // Debug info on fields returned
        logger_m.info("blogId: " + blogId);
        logger_m.info("parentId: " + parentId);

        // Stays false when blogId is absent, so that case falls through to the 400 response at the
        // end.
        Boolean result = false;
        // Perform the conversion within a transaction (transactionTemplate)
        if (blogId != null) {
            BlogPost source = pageManager_m.getBlogPost(Long.parseLong(blogId));
            // A missing blog skips the permission check here; the callback then finds nothing and
            // returns false, which gives 400 rather than 403.
            if (source != null && !blogToolsMain_m.mayConvert(source)) {
                logger_m.info("No permission to convert blog " + blogId);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // sendNotifications is reassigned above, so the lambda needs this effectively final
            // copy.
            final Boolean finalSendNotifications = sendNotifications;
            result = transactionTemplate_m.execute(() -> {
                // The blog is looked up again inside the callback, so the entity that is converted
                // and removed is loaded within the same transaction that saves the new page.
                BlogPost blog = pageManager_m.getBlogPost(Long.parseLong(blogId));
                Page newParent = null;
                // An empty or absent parentId leaves newParent null, and convertBlogToPage then
                // substitutes the space home page.
                if ((parentId != null) && (parentId.length() > 0))
                {
                    newParent = pageManager_m.getPage(Long.parseLong(parentId));
                }

                if (blog != null)
                {
                    Page page = convertBlogToPage(blog, newParent, finalSendNotifications);
                    if (page != null)
                    {
                        logger_m.info("New page  " + page);
                        // Remove the Blog
                        blog.remove(pageManager_m);
                        trashManager_m.purge(blog.getSpaceKey(), blog.getId());
                        response.setStatus(HttpServletResponse.SC_OK);
                        usageCount_m.incrementAndGet();
                        try
                        {
                            // The response body is the new page's URL path for the caller to
                            // navigate to; a write failure is printed, but the conversion still
                            // returns true.
                            response.getWriter().write(page.getUrlPath());
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        return true;

                    }
                }
                return false;
            });
        }
        if(!result) {
            logger_m.info("Could not find Blog - no conversion attempted");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("Invalid Blog Specified");
        }
    }

    /**
     * Returns number of times Converted Servlet has been used
     * Count resets after being called
     *
     * @return usage count
     */

    public static Long getUsageCount() {
        // Atomically returns the count and resets it to zero; for example, three conversions give
        // 3 on the first call and 0 on an immediate second call.
        return usageCount_m.getAndSet(0);
    }

    /**
     * Converts a Blog to a new Page
     *
     * @param blog Blog instance
     * @param newParent new Parent page instance
     * @param sendNotifications flag indicating if notifications should be sent
     * @return new page
     */

    public Page convertBlogToPage(BlogPost blog, Page newParent, Boolean sendNotifications)
    {

        logger_m.info("convertBlogToPage " + blog);

        Space space = blog.getSpace();
        Page page = new Page();
        String title = blog.getTitle();
        if (newParent == null) {
            // Without a given parent, the page is placed directly under the space home page.
            newParent = space.getHomePage();
        }

        // Check for an existing page with the title before committing blog to a page

        if (pageManager_m.getPage(space.getKey(), title) != null) {
            // When a page with the same title already exists in the space, the new title is the
            // blog title plus " - " plus the current day, month, year and 12-hour time with an
            // AM/PM marker, using the dd/MM/yyyy hh:mm a pattern.
            page.setTitle(title + " - " +
                    new SimpleDateFormat("dd/MM/yyyy hh:mm a"
                            ).format(new Date()));
        } else {
            // No duplicated page title, use the blog post's title
            page.setTitle(title);
        }
        // Set up new page attributes
        page.setSpace(space);
        page.setParentPage(newParent);
        // The parent and child links are set on both sides before the save.
        newParent.addChild(page);

        // The creation date and creator come from the blog, and the creator also becomes the last
        // modifier, so the page keeps the blog's authorship rather than that of the requesting
        // user.
        page.setCreationDate(blog.getCreationDate());
        page.setCreator(blog.getCreator());
        page.setLastModifier(blog.getCreator());
        page.setBodyContent(blog.getBodyContent());

        // Transfer required attributes from the blog to the page
        blogToolsMain_m.copyRestrictionsByType(blog, page, "View");
        blogToolsMain_m.copyRestrictionsByType(blog, page, "Edit");
        blogToolsMain_m.copyWatches(blog, page);
        blogToolsMain_m.copyLabels(blog, page);
        blogToolsMain_m.copyComments(blog, page);
        blogToolsMain_m.copyLikes(blog, page);
        metadataAccessor_m.copyMetadata(blog, page);
        blogToolsMain_m.updateIncomingLinks(blog, page);
        blogToolsMain_m.copyAttachments(blog, page);

        DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        // Events and autowatch are always suppressed; notifications are suppressed unless the
        // caller asked for them.
        builder.suppressEvents(true);
        builder.suppressAutowatch(true);
        builder.suppressNotifications(!sendNotifications);
        DefaultSaveContext saveContext = builder.build();
        // Save the new page
        pageManager_m.saveContentEntity(page, saveContext);

        logger_m.info("End of convertBlogToPage");

        return page;
    }
}
