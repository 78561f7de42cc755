/*
 * Handles a POST that turns a page or a draft into a blog post with a chosen title in a given
 * space, then deletes and purges the source. doPost validates step by step, and each failure gets
 * its own status: 402 license, 405 read-only, 420 missing title, 421 duplicate, 422 unknown space,
 * 423 bad draft id, 424 IllegalStateException, 425 blog not created, 426 source not found, and 403
 * for permissions. Creating the blog and removing the source run in one transaction. createBlog
 * copies the body and related data and uses removeMacroFromPage to strip the page-to-blog-macro
 * before saving.
 */
package net.syrolix.blogtools.servlets;

import com.atlassian.annotations.security.LicensedOnly;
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
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.syrolix.blogtools.BlogToolsMain;
import net.syrolix.blogtools.MetadataAccessor;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.ContentManager;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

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
    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

    /* -----------------------------------------------------------------------------
    CreateBlogServlet
     */
    @Autowired
    public CreateBlogServlet(@ComponentImport PageManager pageManager,
                             @ComponentImport DraftManager draftManager,
                             @ComponentImport TrashManager trashManager, @ComponentImport SpaceManager spaceManager,
                             @ComponentImport XhtmlContent xhtmlContent,
                             @ComponentImport TransactionTemplate transactionTemplate, ConfluenceUtilities confluenceUtilities,
                             BlogToolsMain blogToolsMain, MetadataAccessor metadataAccessor, LicenseCheck licenseCheck)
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

    /* -----------------------------------------------------------------------------
    doPost()
    */
    @LicensedOnly
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        logger_m.info("doPost");

        // Status 402 signals a license failure, and nothing else in the request is read.
        if(!licenseCheck_m.isLicenseOK())
        {
            response.setStatus(402);
            return;
        }

        // While the instance is read-only none of the writes below can happen, so the request gets
        // 405.
        if( confluenceUtilities_m.isConfluenceReadOnly())
        {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;

        }

        // The title is used exactly as sent, while draftId and spaceKey go through
        // StringUtil.htmlEscape; the escaped draftId string is also what the user-draft loop
        // compares against.
        String pageTitle = request.getParameter("pageTitle");
        String draftIdStr = StringUtil.htmlEscape(request.getParameter("draftId"));
        String spaceKey = StringUtil.htmlEscape(request.getParameter("spaceKey"));
        // Today's date is passed to the duplicate lookup below, together with the space key and
        // title.
        Calendar today = new GregorianCalendar();
        // The current user becomes creator and last modifier of the new blog, and is the owner
        // whose drafts are searched.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        logger_m.info("pageTitle: " + pageTitle + " SpaceKey: " + spaceKey + " DraftId: " + draftIdStr);

        //Check title entered
        if (pageTitle != null && !pageTitle.isEmpty())
        {
            //Check for duplicate
            if (ContentManager.getBlogPost(spaceKey, pageTitle, today) == null)
            {
                //Check Space
                Space space = spaceManager_m.getSpace(spaceKey);
                // Reached only when the title is non-empty and ContentManager found no blog post
                // for this space key, title and date; otherwise the request gets 420 or 421.
                if (space != null)
                {
                    // Permission to create blog posts in the target space is checked before the
                    // source is looked up.
                    if (!blogToolsMain_m.mayCreateBlogPost(space))
                    {
                        logger_m.info("No permission to create a blog post in the space");
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }

                    // A NumberFormatException from parsing draftId maps to 423. Any
                    // IllegalStateException raised in this block, including inside the
                    // transaction, maps to 424.
                    try
                    {
                        //Get original page or draft
                        long draftId = Long.parseLong(draftIdStr);

                        // Resolved in up to four steps: as a page, as a draft when getPage throws,
                        // through getDraft when the result is still null, and finally by scanning
                        // the user's drafts for a matching id string.
                        ContentEntityObject source = null;

                        //Try fetch as page
                        try
                        {
                            source = pageManager_m.getPage(draftId);
                        }
                        catch (Exception e)
                        {
                            logger_m.info("getPage threw Exception draftId is a Draft??");
                            // If this getDraft also returns null, the null branch below repeats
                            // the draft lookup and then scans the user's drafts.
                            source = draftManager_m.getDraft(draftId);
                        }

                        //Try fetch as draft
                        if (source == null)
                        {
                            logger_m.info("source not page, looking for draft...");
                            source = draftManager_m.getDraft(draftId);

                            //Not a draft either, search the user's drafts
                            if (source == null)
                            {
                                logger_m.info("draft not found, looking for user draft...");


                                //Loop round drafts for user and try and find this one
                                for (Draft draft : draftManager_m.findDraftsForUser(user))
                                {
                                    logger_m.info("Draft ID:     " + draft.getIdAsString());
                                    logger_m.info("============");

                                    //Match Id?
                                    if (draft.getIdAsString().equals(draftIdStr))
                                    {
                                        // A match needs draftIdStr to equal getIdAsString exactly,
                                        // and the first match ends the loop.
                                        source = draft;
                                        logger_m.info("From Draft");
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            logger_m.info("From Page");
                        }

                        //Source found
                        if (source != null)
                        {
                            // Conversion permission on the source is checked once it is found; a
                            // denial returns 403 before any write.
                            if (!blogToolsMain_m.mayConvert(source))
                            {
                                logger_m.info("No permission to convert the source");
                                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }

                            //Create the blog and delete the original in one transaction
                            final ContentEntityObject finalSource = source;
                            // The lambda needs an effectively final reference, hence finalSource.
                            // The template's return value is ignored because the lambda sets the
                            // response status itself.
                            transactionTemplate_m.execute(() -> {
                                //Create Blog
                                logger_m.info("Creating blog");
                                BlogPost blog = createBlog(spaceKey, pageTitle, user, finalSource);
                                if (blog == null)
                                {
                                    logger_m.info("Unable to create Blog");
                                    // Returning here leaves the source untouched. This happens
                                    // when the macro could not be stripped from the body.
                                    response.setStatus(425);
                                    return null;
                                }

                                //Delete Original
                                logger_m.info("Deleting Original source");
                                // Each lookup above yields either a Page from getPage or a Draft
                                // from getDraft or the user's draft list, so the cast in the else
                                // branch matches what was fetched.
                                if (finalSource instanceof Page)
                                    pageManager_m.removeContentEntity(finalSource);
                                else
                                    draftManager_m.removeDraft((Draft) finalSource);
                                // The purge uses the numeric id parsed from the request and the
                                // requested space key.
                                trashManager_m.purge(spaceKey, draftId);
                                logger_m.info("Original source removed");

                                //All OK so return new blog path
                                response.setStatus(HttpServletResponse.SC_OK);
                                try
                                {
                                    // On success the body holds the new blog's URL path; a write
                                    // failure is only logged, and the 200 status stands.
                                    response.getWriter().write(blog.getUrlPath());
                                }
                                catch (IOException e)
                                {
                                    logger_m.error(e.getMessage());
                                }
                                return null;
                            });
                        }
                        //Couldn't find source
                        else
                        {
                            logger_m.info("Unable to find source");
                            // 426 means the page lookup, both draft lookups and the scan of the
                            // user's drafts all came up empty for this id.
                            response.setStatus(426);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        logger_m.info("Invalid Draft ID");
                        response.setStatus(423);
                    }
                    catch (IllegalStateException e)
                    {
                        logger_m.info("Unable to purge Draft");
                        response.setStatus(424);
                    }
                }
                else
                {
                    logger_m.info("Invalid Space");
                    response.setStatus(422);
                }
            }
            else
            {
                logger_m.info("Duplicate Page Title");
                response.setStatus(421);
            }
        }
        else
        {
            logger_m.info("Missing Page Title");
            response.setStatus(420);
        }
    }

    /* -----------------------------------------------------------------------------
    createBlog() - creates a new blog with data from source (Draft or Page)
    @ spaceKey - space the new blog is created in
    returns null when the page to blog macro could not be removed

    */
    private BlogPost createBlog(String spaceKey, String pageTitle, ConfluenceUser user, ContentEntityObject source)
    {
        // Builds the blog in memory and saves it once. The title comes from the request and the
        // creation date and body from the source; creator and last modifier are the requesting
        // user, not the source's creator.
        logger_m.info("createBlog");

        //Create new Blog
        BlogPost blog = new BlogPost();

        //Set page details
        Space space = spaceManager_m.getSpace(spaceKey);
        // The space is looked up again by key; doPost has already checked that it exists.
        blog.setSpace(space);
        blog.setTitle(pageTitle);
        blog.setCreationDate(source.getCreationDate());
        blog.setCreator(user);
        blog.setBodyContent(source.getBodyContent());
        blog.setLastModifier(user);

        //Remove Macro from new blog
        if (!removeMacroFromPage(blog))
        {
            // Returning before any copying or saving means nothing is persisted when the body
            // cannot be processed, and doPost then answers 425.
            return null;
        }

        //Copy view and edit restrictions
        blogToolsMain_m.copyRestrictionsByType(source, blog, "View");
        // Only restrictions, labels, metadata and attachments are carried over; watches, comments,
        // likes and incoming links are not copied here, unlike the blog-to-page conversion.
        blogToolsMain_m.copyRestrictionsByType(source, blog, "Edit");

        //copy labels
        blogToolsMain_m.copyLabels(source, blog);

        //Copy Metadata
        metadataAccessor_m.copyMetadata(source, blog);

        //Copy Attachments
        blogToolsMain_m.copyAttachments(source, blog);

        //Save Page
        DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        // None of events, autowatch or notifications is suppressed for this save, in contrast to
        // the blog-to-page conversion.
        builder.suppressEvents(false);
        builder.suppressAutowatch(false);
        builder.suppressNotifications(false);
        DefaultSaveContext saveContext = builder.build();

        pageManager_m.saveContentEntity(blog, saveContext);

        logger_m.info("End of createBlog");

        return blog;

    }

    /* -----------------------------------------------------------------------------
    removeMacroFromPage() - remove the page to blog macro from the Blog; false when the body cannot be read
     */
    private boolean removeMacroFromPage(ContentEntityObject ceo)
    {
        // The conversion context wraps the new blog itself, and the replacer reuses it for every
        // macro it writes back.
        ConversionContext context = new DefaultConversionContext(new PageContext(ceo));

        try
        {
            // replaceMacroDefinitionsWithString hands each macro in the body to the replacer and
            // puts the returned string in its place. The body is rebuilt with the
            // page-to-blog-macro gone and every other macro written back in storage format.
            ceo.setBodyAsString(xhtmlContent_m.replaceMacroDefinitionsWithString(ceo.getBodyAsString(), context, new MacroDefinitionReplacer()
            {
                public String replace(MacroDefinition macroDefinition) throws XhtmlException
                {
                    if ("page-to-blog-macro".equals(macroDefinition.getName()))
                    {
                        // An empty string deletes this macro from the body; every other macro is
                        // converted back to storage form.
                        return "";
                    }
                    else
                        return xhtmlContent_m.convertMacroDefinitionToStorage(macroDefinition, context);
                }
            }));
            return true;
        }
        catch (XhtmlException e)
        {
            logger_m.error(e.getMessage());
            // If an XhtmlException comes from reading or rebuilding the body, setBodyAsString is
            // never reached, so the body stays as it was and false is returned.
            return false;
        }
    }
}
