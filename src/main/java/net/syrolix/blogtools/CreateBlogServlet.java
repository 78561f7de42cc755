/*
 * Creates a blog post from an existing page or a draft in response to a POST, and afterwards
 * removes the source when it is a page. doPost checks the license and read-only mode, then
 * validates the title, a same-day duplicate, the space and the create permission. It resolves
 * draftId first as a page, then as a draft, then among the current user's drafts. After a
 * conversion-permission check, a transaction callback calls createBlog, which copies the body and
 * attributes, strips the page-to-blog macro through removeMacroFromPage and saves the blog. Each
 * failure gets its own status code, and a static counter tracks uses until getUsageCount resets
 * it.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateBlogServlet extends HttpServlet
{
    private final PageManager pageManager_m;
    private final DraftManager draftManager_m;
    private final TrashManager trashManager_m;
    private final SpaceManager spaceManager_m;
    private final XhtmlContent xhtmlContent_m;
    private final TransactionTemplate transactionTemplate_m;
    private final BlogToolsMain blogToolsMain_m;
    private final LicenseCheck licenseCheck_m;
    private final MetadataAccessor metadataAccessor_m;
    private final ConfluenceUtilities confluenceUtilities_m;

    private final Logger logger_m = LoggerFactory.getLogger(CreateBlogServlet.class);
    /**
     * Shared by all instances of the servlet; it is incremented once a source is found, before the
     * transaction runs, and it is drained by getUsageCount.
     */
    private static final AtomicLong usageCount_m = new AtomicLong();

    @Inject
    public CreateBlogServlet(
            @ComponentImport PageManager pageManager,
            @ComponentImport DraftManager draftManager,
            @ComponentImport TrashManager trashManager,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport XhtmlContent xhtmlContent,
            @ComponentImport TransactionTemplate transactionTemplate,
            ConfluenceUtilities confluenceUtilities,
            BlogToolsMain blogToolsMain,
            MetadataAccessor metadataAccessor,
            LicenseCheck licenseCheck)
    {
        pageManager_m = pageManager;
        draftManager_m = draftManager;
        trashManager_m = trashManager;
        spaceManager_m = spaceManager;
        xhtmlContent_m = xhtmlContent;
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
     * @throws ServletException general servlet error
     * @throws IOException IO error
     */

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        logger_m.info("doPost");

        if (!licenseCheck_m.isLicenseOK()) {
            response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
            return;
        }

        if (confluenceUtilities_m.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // Extract field data from the http request using plain HttpServletRequests

        final String pageTitle = request.getParameter("pageTitle");
        final String draftIdStr = StringUtil.htmlEscape(request.getParameter("draftId"));
        final String spaceKey = StringUtil.htmlEscape(request.getParameter("spaceKey"));
        // Used only for the duplicate check, which looks for a blog in the space with this title
        // posted on the current day.
        Calendar today = new GregorianCalendar();
        // The requesting user becomes the blog's creator and last modifier, and is also the user
        // whose drafts are searched.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // Debug info on fields returned
        logger_m.info("pageTitle: " + pageTitle + " SpaceKey: " + spaceKey + " DraftId: " + draftIdStr);

        // Custom status codes tell the caller which check failed: 420 no title, 421 duplicate, 422
        // unknown space, 423 non-numeric draftId, 424 IllegalStateException, 425 blog not created,
        // 426 source not found.
        if (pageTitle ==  null || pageTitle.isEmpty())
        {
            // Blog Post needs a title
            logger_m.info("Missing Page Title");
            response.setStatus(420);
            return;
        }

        // Only a blog with the same title on the same day counts as a duplicate; the same title
        // from an earlier day is allowed.
        if (pageManager_m.getBlogPost(spaceKey, pageTitle, today) != null) {
            // A blog with same title already exists
            logger_m.info("Duplicate Page Title");
            response.setStatus(421);
            return;
        }

        final Space space = spaceManager_m.getSpace(spaceKey);
        if (space == null) {
            // Invalid or missing space
            logger_m.info("Invalid Space");
            response.setStatus(422);
            return;
        }

        // Permission to create blog posts is checked against the resolved space before any source
        // lookup takes place.
        if (!blogToolsMain_m.mayCreateBlogPost(space)) {
            logger_m.info("No permission to create a blog post in the space");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Now work with the draft/page provided.

        try
        {
            // A null or non-numeric draftIdStr throws NumberFormatException here, and the catch
            // below answers it with 423.
            long draftId = Long.parseLong(draftIdStr);
            ContentEntityObject source;
            // Stays true only when the id resolves to a page; this decides whether the source is
            // deleted after the blog is created.
            boolean sourceIsPage = true;

            source = pageManager_m.getPage(draftId);

            if (source != null) {
                logger_m.info("From Page");
                logger_m.info(source.getBodyAsString());
            }
            if (source == null) {
                // If no page has this id, the id is tried as a draft id; if that also fails, the
                // user's own drafts are scanned for a matching id string.
                source = draftManager_m.getDraft(draftId);
                if (source == null) {
                    for (Draft draft : draftManager_m.findDraftsForUser(user)) {
                        logger_m.info("Draft ID:     " + draft.getIdAsString());
                        logger_m.info("============");
                        if (draft.getIdAsString().equals(draftIdStr)) {
                            source = draft;
                            break;
                        }
                    }
                }
                // A draft source is never removed afterwards, unlike a page source.
                if (source != null) {
                    sourceIsPage = false;
                    logger_m.info("From Draft");
                    logger_m.info(source.getBodyAsString());
                }
            }
            // A missing source skips this check and is answered with 426 below.
            if (source != null && !blogToolsMain_m.mayConvert(source)) {
                logger_m.info("No permission to convert the source");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // Perform the conversions within a transaction (transactionTemplate)

            if (source != null)
            {
                // source and sourceIsPage are reassigned above, so the lambda needs these
                // effectively final copies.
                final ContentEntityObject finalSource = source;
                final boolean finalSourceIsPage = sourceIsPage;
                // The use is counted here, before the transaction runs, so a request whose blog
                // cannot be created still increments the count.
                usageCount_m.incrementAndGet();
                transactionTemplate_m.execute(() -> {
                    BlogPost blog = createBlog(space, pageTitle, user, finalSource);
                    if (blog == null)
                    {
                        logger_m.info("Unable to create Blog");
                        // Returning null ends the callback without touching the source, and the
                        // response carries no body.
                        response.setStatus(425);
                        return null;
                    }

                    if (finalSourceIsPage) {
                        // remove original page
                        logger_m.info("Deleting Original page");
                        // The cast holds because finalSourceIsPage is true only when getPage
                        // returned the source.
                        Page originalPage = (Page) finalSource;
                        // The page is removed and its trash entry purged only after the blog has
                        // been saved, so the page is deleted outright.
                        originalPage.remove(pageManager_m);
                        trashManager_m.purge(originalPage.getSpaceKey(), originalPage.getId());
                        logger_m.info("Original page removed");
                    }
                    response.setStatus(HttpServletResponse.SC_OK);
                    try {
                          // The response body is the new blog's URL path; a write failure is only
                          // logged.
                          response.getWriter().write(blog.getUrlPath());
                    } catch (IOException e1) {
                        logger_m.error(e1.getMessage());
                    }
                    return null;
                });
            }
            else
            {
                logger_m.info("Unable to find source");
                response.setStatus(426);
            }
        } catch (NumberFormatException nfe)
        {
            logger_m.info("Invalid Draft ID");
            response.setStatus(423);
        } catch(IllegalStateException ise)
        {
            logger_m.info("Unable to purge Draft");
            // Any IllegalStateException thrown within the try block is reported as 424, not only
            // one that comes from purging.
            response.setStatus(424);
        }
        catch (Exception e)
        {
            // All other exceptions are logged and answered with 400.
            logger_m.error(e.getMessage());
            logger_m.info("Another error");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns number of times CreateBlog Servlet has been used
     * Count resets after being called
     *
     * @return usage count
     */

    public static Long getUsageCount() {
        // Atomically returns the count and resets it to zero, so each reading covers only the uses
        // since the previous reading.
        return usageCount_m.getAndSet(0);
    }

    /**
     * Creates a Blog
     *
     * @param space blog Space where blog is to be created
     * @param pageTitle title for the blog
     * @param user creator of the blog
     * @param source content from which blog is to be created
     * @return newly created blog post, or null when the page-to-blog macro could not be removed
     */

    private BlogPost createBlog(Space space, String pageTitle, ConfluenceUser user, ContentEntityObject source)
    {
        logger_m.info("createBlog");

        BlogPost blog = new BlogPost();
        blog.setSpace(space);
        blog.setTitle(pageTitle);
        // The creation date comes from the source, but the creator and last modifier are the
        // requesting user.
        blog.setCreationDate(source.getCreationDate());
        blog.setCreator(user);
        // The body must be set before removeMacroFromPage, which rewrites the blog's body; a false
        // result aborts before anything is copied or saved.
        blog.setBodyContent(source.getBodyContent());
        blog.setLastModifier(user);
        // Start removing bits that are not necessary for a Blog Post
        if (!removeMacroFromPage(blog)) {
            return null;
        }
        // Transfer required attributes from page to the new blog post
        blogToolsMain_m.copyRestrictionsByType(source, blog, "View");
        blogToolsMain_m.copyRestrictionsByType(source, blog, "Edit");
        blogToolsMain_m.copyLabels(source, blog);
        metadataAccessor_m.copyMetadata(source, blog);
        blogToolsMain_m.copyAttachments(source, blog);

        DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        // Nothing is suppressed, so the new blog fires events, autowatch and notifications as a
        // normal save would.
        builder.suppressEvents(false);
        builder.suppressAutowatch(false);
        builder.suppressNotifications(false);
        DefaultSaveContext saveContext = builder.build();
        // Save the newly created Blog
        pageManager_m.saveContentEntity(blog, saveContext);

        logger_m.info("End of createBlog");
        return blog;
    }

    // Modifies the Object's body to remove the page-to-blog Macro; false when the body cannot be read.

    private boolean removeMacroFromPage(ContentEntityObject ceo)
    {
        // The context built from the blog's page context is used both to parse the body and to
        // write each kept macro back.
        final ConversionContext context = new DefaultConversionContext(ceo.toPageContext());
        try
        {
            ceo.setBodyAsString(
                xhtmlContent_m.replaceMacroDefinitionsWithString(ceo.getBodyAsString(), context,
                    new MacroDefinitionReplacer()
                    {
                        @Override
                        public String replace(MacroDefinition macroDefinition) throws XhtmlException
                        {
                            // Every page-to-blog-macro instance becomes an empty string, while any
                            // other macro is written back in storage form, so only that macro
                            // disappears from the body.
                            if ("page-to-blog-macro".equals(macroDefinition.getName())) {
                                return "";
                            } else {
                                return xhtmlContent_m.convertMacroDefinitionToStorage(macroDefinition, context);
                            }
                        }
                    }));
            return true;
        } catch (XhtmlException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
