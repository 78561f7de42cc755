/*
 * Handles a POST that turns an existing blog post into a regular page in the same space and then
 * removes the blog. doPost checks the license and Confluence's read-only mode, then checks
 * conversion permission. It then runs lookup, conversion and removal inside one transaction, so
 * the page is saved before the blog is removed and purged. convertBlogToPage builds the page,
 * hands the copying of restrictions, watches, labels, comments, likes, metadata, incoming links
 * and attachments to BlogToolsMain and MetadataAccessor, and saves it. On success the response
 * carries the new page's URL path; otherwise it gets status 400 with a short message.
 */
package net.syrolix.blogtools.servlets;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.syrolix.blogtools.BlogToolsMain;
import net.syrolix.blogtools.MetadataAccessor;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BlogToPageServlet extends HttpServlet
{
    private final PageManager pageManager_m;
    private final TrashManager trashManager_m;
    private final BlogToolsMain blogToolsMain_m;
    private final LicenseCheck licenseCheck_m;
    private final TransactionTemplate transactionTemplate_m;
    private final MetadataAccessor metadataAccessor_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

    /* -----------------------------------------------------------------------------
    BlogToPageServlet
     */
    @Autowired
    public BlogToPageServlet( @ComponentImport PageManager pageManager, @ComponentImport TrashManager trashManager, @ComponentImport TransactionTemplate transactionTemplate, ConfluenceUtilities confluenceUtilities, BlogToolsMain blogToolsMain, MetadataAccessor metadataAccessor, LicenseCheck licenseCheck)
    {
        pageManager_m = pageManager;
        trashManager_m = trashManager;
        blogToolsMain_m = blogToolsMain;
        licenseCheck_m = licenseCheck;
        metadataAccessor_m = metadataAccessor;
        transactionTemplate_m = transactionTemplate;
        confluenceUtilities_m = confluenceUtilities;
    }

    /* -----------------------------------------------------------------------------
    doPost()
    */
    @LicensedOnly
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        logger_m.info("doPost");

        // Status 402 signals a license failure, and nothing else in the request is read.
        if(!licenseCheck_m.isLicenseOK())
        {
            response.setStatus(402);
            return;
        }

        // While the instance is read-only the writes below cannot happen, so the request is
        // refused up front with 405.
        if( confluenceUtilities_m.isConfluenceReadOnly())
        {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;

        }

        String blogId = StringUtil.htmlEscape(request.getParameter("blogId"));
        String parentId = StringUtil.htmlEscape(request.getParameter("parentId"));
        String notifications = StringUtil.htmlEscape(request.getParameter("notifications"));
        // Notifications are sent only when the parameter is exactly "true"; a missing value or
        // other text such as "TRUE" leaves them suppressed.
        boolean sendNotifications = notifications != null && notifications.equals("true");

        logger_m.info("blogId: " + blogId);
        logger_m.info("parentId: " + parentId);

        // Stays false when blogId is absent or the transaction converts nothing, and the check at
        // the end turns that into a 400.
        Boolean result = false;

        if (blogId != null)
        {
            BlogPost source = pageManager_m.getBlogPost(Long.parseLong(blogId));
            // The permission check runs before the transaction. When no blog has this id the check
            // is skipped, and the lookup inside the transaction then returns false, giving the
            // same 400.
            if (source != null && !blogToolsMain_m.mayConvert(source))
            {
                logger_m.info("No permission to convert blog " + blogId);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // The blog is fetched again inside the transaction, so lookup, page save, blog removal
            // and purge all run through one TransactionTemplate call.
            result = transactionTemplate_m.execute(() -> {
                //get blog
                BlogPost blog = pageManager_m.getBlogPost(Long.parseLong(blogId));
                // Null means no parent id was given, and convertBlogToPage then falls back to the
                // space home page.
                Page newParent = null;

                //get new parent page
                if (parentId != null && !parentId.isEmpty())
                    newParent = pageManager_m.getPage(Long.parseLong(parentId));

                //If blog found convert it
                if (blog != null)
                {
                    Page page = convertBlogToPage(blog, newParent, sendNotifications);
                    //Delete original blog
                    if (page != null)
                    {
                        logger_m.info("New page  " + page);
                        // The blog is removed only after convertBlogToPage has saved the page, and
                        // purge then drops it from the space trash as well, so it is not left
                        // there to restore.
                        pageManager_m.removeContentEntity(blog);
                        trashManager_m.purge(blog.getSpaceKey(), blog.getId());
                        response.setStatus(HttpServletResponse.SC_OK);
                        try
                        {
                            // The body is the new page's URL path; a write failure is only logged,
                            // and the 200 status and true result still stand.
                            response.getWriter().write(page.getUrlPath());
                        }
                        catch (IOException e)
                        {
                            logger_m.error(ConfluenceUtilities.getStackTrace(e));
                        }
                        return true;
                    }
                }
                return false;
            });
        }

        // Covers a missing blogId, an id with no blog behind it, and a conversion that did not
        // run.
        if (result == false)
        {
            logger_m.info("Could not find Blog - no conversion attempted");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("Invalid Blog Specified");
        }
    }

    /* -----------------------------------------------------------------------------
    convertBlogToPage()
     */
    public Page convertBlogToPage(BlogPost blog, Page newParent, Boolean sendNotifications)
    {
        // Builds the page in memory and saves it once at the end; every copy helper runs after the
        // parent is set and before that save, so each one is handed the still-unsaved page.
        logger_m.info("convertBlogToPage " + blog);

        //Get Space
        Space space = blog.getSpace();

        //Create new page
        Page page = new Page();

        //Get title
        String title = blog.getTitle();

        //Set to space home if no parent passed in
        if (newParent == null)
        {
            // When the caller gave no parent, the new page becomes a child of the space home page.
            newParent = space.getHomePage();
        }

        //Handle duplicates - append date
        if (pageManager_m.getPage(space.getKey(), title) != null)
        {
            // Only one lookup is made: if the title is already used in the space, a suffix of
            // day/month/year and 12-hour time with an AM/PM marker is added, so "Notes" becomes
            // "Notes - " followed by that stamp; the suffixed title is not checked again.
            page.setTitle(title + " - " + new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date()));
        }
        else
        {
            page.setTitle(title);
        }

        //Set page Space and parent
        page.setSpace(space);
        page.setParentPage(newParent);
        // Both sides of the link are set, so the page points to its parent and the parent's child
        // list includes the page.
        newParent.addChild(page);

        //Copy Properties
        page.setCreationDate(blog.getCreationDate());
        page.setCreator(blog.getCreator());
        // The blog's creator is also recorded as last modifier, so the user who ran the conversion
        // does not appear as an editor.
        page.setLastModifier(blog.getCreator());
        page.setBodyContent(blog.getBodyContent());

        //Copy view and edit restrictions
        blogToolsMain_m.copyRestrictionsByType(blog, page, "View");
        blogToolsMain_m.copyRestrictionsByType(blog, page, "Edit");

        //copy the watches
        blogToolsMain_m.copyWatches(blog, page);

        //copy labels
        blogToolsMain_m.copyLabels(blog, page);

        //Copy Comments
        blogToolsMain_m.copyComments(blog, page);

        //Copy Likes
        blogToolsMain_m.copyLikes(blog, page);

        //Copy Metadata
        metadataAccessor_m.copyMetadata(blog, page);

        //update incoming links
        blogToolsMain_m.updateIncomingLinks(blog, page);

        //Copy Attachments
        blogToolsMain_m.copyAttachments(blog, page);

        //Save Page
        DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        // Events and autowatch are always suppressed for this save, and notifications are
        // suppressed unless the request asked for them.
        builder.suppressEvents(true);
        builder.suppressAutowatch(true);
        builder.suppressNotifications(!sendNotifications);
        DefaultSaveContext saveContext = builder.build();

        pageManager_m.saveContentEntity(page, saveContext);

        logger_m.info("End of convertBlogToPage");

        return page;

    }
}
