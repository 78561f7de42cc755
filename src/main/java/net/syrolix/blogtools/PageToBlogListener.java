/*
 * Moves or copies the data attached to one Confluence content object onto another, and repoints
 * links that targeted the old one. Each public method takes a source and a destination and
 * delegates to the injected Confluence managers; the class keeps no state besides those services
 * and a logger. Comments and attachments are moved, so the source loses them, while labels, likes,
 * restrictions and watches are added to the destination and left on the source. Link rewriting
 * saves a new version of each linking page, blog post or comment.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.links.LinkManager;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.syrolix.common.ConfluenceUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

@Named
public class PageToBlogListener implements InitializingBean
{
    /**
     * All services are set once in the constructor and are final, so one instance can be shared.
     */
    private final AttachmentManager attachmentManager;
    private final LabelManager labelManager;
    private final LikeManager likeManager;
    private final PageManager pageManager;
    private final UserManager userManager;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;
    private final LinkManager linkManager;
    private final NotificationManager notificationManager;
    private final I18nResolver i18nResolver;
    private final ConfluenceUtilities confluenceUtilities;
    
    private final Logger logger = LoggerFactory.getLogger(PageToBlogListener.class);
    
    @Inject
    public PageToBlogListener(
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport LabelManager labelManager, 
            @ComponentImport PageManager pageManager,
            @ComponentImport LikeManager likeManager, 
            @ComponentImport UserManager userManager,
            @ComponentImport ContentPermissionManager contentPermissionManager,
            @ComponentImport LinkManager linkManager,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport NotificationManager notificationManager,
            ConfluenceUtilities confluenceUtilities)
    {
        this.attachmentManager = attachmentManager;
        this.labelManager = labelManager;
        this.pageManager = pageManager;
        this.likeManager = likeManager;
        this.userManager = userManager;
        this.contentPermissionManager = contentPermissionManager;
        this.userAccessor = userAccessor;
        this.linkManager = linkManager;
        this.notificationManager = notificationManager;
        this.i18nResolver = i18nResolver;
        this.confluenceUtilities = confluenceUtilities;
    }

    public void afterPropertiesSet() throws Exception 
    {
        ConfluenceUtilities.enableLogging();
    }

    /**
     * Adds each source label to the destination; the source keeps its labels.
     */
    public void copyLabels(Labelable source, Labelable destination)
    {
        logger.info("entered");
        for(Label label : source.getLabels())
        {
            labelManager.addLabel(destination, label);
        }
    }
    
    /**
     * A like whose user lookup throws EntityException, or finds no user, is skipped, and the
     * remaining likes are still copied.
     */
    public void copyLikes(ContentEntityObject source, ContentEntityObject destination)
    {
        // countLikes is a separate call made only for this log line; getLikes below reads the
        // likes again.
        logger.info("entered, number of likes: " + likeManager.countLikes(source));
        for(Like like: likeManager.getLikes(source))
        {
            try
            {
                // A like holds a username, so the user is looked up to get the User that addLike
                // needs.
                User user = userManager.getUser(like.getUsername());
                // a like of a user that is gone is skipped
                if (user != null)
                {
                    logger.info("adding like: " + like.toString() + " user: " + user.getName());
                    likeManager.addLike(destination, user);
                }
            }
            catch (EntityException e)
            {
               logger.error(e.getMessage());
            }            
        }
    }
    
    /**
     * Moves rather than copies: each comment gets the destination as its container and is removed
     * from the source's list, so that list ends empty.
     */
    public void copyComments(ContentEntityObject source, ContentEntityObject destination)
    {
        logger.info("entered");
        List<Comment> comments = source.getComments();
        Iterator<Comment> it = comments.iterator();
        // The explicit iterator allows removal while walking the list; removing inside a for-each
        // loop would throw ConcurrentModificationException with the usual list implementations.
        while (it.hasNext()) 
        {
            Comment comment = it.next();
            comment.setContainer(destination);
            copyLikes(comment, comment);
            it.remove(); // detach the comment from the source's comment list
        }
    }
    
    /**
     * Only the latest version of each attachment is fetched and moved, keeping its file name;
     * afterwards the attachments belong to the destination.
     */
    public void copyAttachments(ContentEntityObject source, ContentEntityObject destination)
    {
        logger.info("entered");
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(source);
        for(Attachment attachment: attachments)
        {
            logger.info("found attachment:" +  attachment.getDisplayTitle());
            attachmentManager.moveAttachment(attachment, attachment.getFileName(), destination);
        }
    }

    /**
     * Recreates on the destination each group and user permission of the given type found on the
     * source, one new ContentPermission per group name or user key; the source's permissions are
     * left in place.
     */
    public void copyRestrictionsByType(ContentEntityObject source, ContentEntityObject destination, String type)
    {
        logger.info("entered");
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(source, type);

        for (ContentPermissionSet permissionSet: permissionSets)
        {
            for (String groupName: permissionSet.getGroupNames())
            {
                ContentPermission group = ContentPermission.createGroupPermission(type, groupName);
                destination.addPermission(group);
            }
            
            for (UserKey userKey: permissionSet.getUserKeys())
            {
                // Permission sets hold user keys, so each key is resolved to a user for
                // createUserPermission.
                ContentPermission user = ContentPermission.createUserPermission(type, userAccessor.getUserByKey(userKey));
                destination.addPermission(user);
            }
        }
    }

    /**
     * Subscribes every receiver of a notification on the source to the destination as well; the
     * source's watches stay.
     */
    public void copyWatches (ContentEntityObject source, ContentEntityObject destination)
    {
        logger.info("entered");
        List<Notification> notifications = notificationManager.getNotificationsByContent(source);

        for(Notification notification: notifications){
            notificationManager.addContentNotification(notification.getReceiver(), destination);
        }
    }
    
    /**
     * Updates all links coming into from, so that they now point to to
     * Checks all pages, blogs, and comments
     * Ignores links from drafts and from content sharing from's latest version
     */
    public void updateIncomingLinks(ContentEntityObject from, ContentEntityObject to)
    {
        logger.info("entered");
        // Nothing is rewritten when the link target is a draft.
        if (from.isDraft())
            return;
        
        // Read once before the loop and final so the anonymous Modification classes can capture
        // it; every new version is attributed to the user of the current thread.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        List<OutgoingLink> incomingLinks = linkManager.getIncomingLinksToContent(from);
        // Holds each linking content object once: a page with three links to from yields three
        // OutgoingLinks but one entry here, so it gets one new version.
        List<ContentEntityObject> updatees = new ArrayList<ContentEntityObject>();
        for (OutgoingLink outgoingLink: incomingLinks)
        {
            ContentEntityObject ceo = outgoingLink.getSourceContent();
            if (ceo.isDraft() || updatees.contains(ceo) || ceo.getLatestVersionId() == from.getLatestVersionId())
                continue;
            
            updatees.add(outgoingLink.getSourceContent());
        }
        
        for (final ContentEntityObject ceo: updatees)
        {
            // The rewritten body is computed before saving and captured as final, so modify only
            // assigns it.
            final String body = confluenceUtilities.updateOutgoingLinks(ceo, from, to);
            // The version comment is the localized message followed directly by the plugin name,
            // with no separator added here.
            final String blogToolComment = i18nResolver.getText("net.syrolix.confluence-blog-tools.updated-links") + BlogConstants.pluginName_m;
            // saveNewVersion is typed by the concrete content class, hence one branch per type;
            // linking content of any other type is collected above but not saved.
            if (ceo instanceof BlogPost)
            {
                logger.info("Saving Blog version: " + ceo.getTitle());
                // Each modification sets the same three things: version comment, last modifier and
                // new body.
                pageManager.saveNewVersion((BlogPost)ceo, new Modification<BlogPost>() {
                    @Override
                    public void modify(BlogPost blog)
                    {
                        blog.setVersionComment(blogToolComment);
                        blog.setLastModifier(user);
                        blog.setBodyAsString(body);
                    }
                });
            }
            else if (ceo instanceof Page)
            {
                logger.info("Saving Page version: " + ceo.getTitle());
                pageManager.saveNewVersion((Page)ceo, new Modification<Page>() {
                    @Override
                    public void modify(Page page)
                    {
                        page.setVersionComment(blogToolComment);
                        page.setLastModifier(user);
                        page.setBodyAsString(body);
                    }
                });
            }
            else if (ceo instanceof Comment)
            {
                logger.info("Saving Comment version: " + ceo.getTitle());
                pageManager.saveNewVersion((Comment)ceo, new Modification<Comment>() {
                    @Override
                    public void modify(Comment comment)
                    {
                        comment.setVersionComment(blogToolComment);
                        comment.setLastModifier(user);
                        comment.setBodyAsString(body);
                    }
                });
            }
        }
    }
}
