/*
 * Spring component with the operations used when one content item is converted into another. It
 * checks permissions for the signed-in user, then carries labels, likes, comments, attachments,
 * restrictions and watches from a source item to a destination through the injected Confluence
 * managers. Each helper takes only the source and destination, so they can be called
 * independently. Comments and attachments are moved rather than duplicated, while labels, likes,
 * restrictions and watches are added to the destination. updateIncomingLinks rewrites content that
 * links to the old item so it points at the new one, and removeTranslateMacros extracts a macro
 * body through MacroHandler.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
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
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syrolix.common.ConfluenceUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BlogToolsMain implements InitializingBean, DisposableBean {

    private final XhtmlContent xhtmlContent;

    private final AttachmentManager attachmentManager;
    private final LabelManager labelManager;
    private final LikeManager likeManager;
    private final PageManager pageManager;
    private final ContentPermissionManager contentPermissionManager;
    private final PermissionManager permissionManager;
    private final UserAccessor userAccessor;
    private final LinkManager linkManager;
    private final NotificationManager notificationManager;
    private final I18nResolver i18nResolver;
	private final ConfluenceUtilities confluenceUtilities;
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
	public BlogToolsMain(@ComponentImport AttachmentManager attachmentManager,
                         @ComponentImport LabelManager labelManager,
                         @ComponentImport PageManager pageManager,
                         @ComponentImport LikeManager likeManager,
                         @ComponentImport ContentPermissionManager contentPermissionManager,
                         @ComponentImport LinkManager linkManager,
                         @ComponentImport UserAccessor userAccessor,
                         @ComponentImport I18nResolver i18nResolver,
                         @ComponentImport NotificationManager notificationManager,
                         @ComponentImport XhtmlContent xhtmlContent,
                         @ComponentImport PermissionManager permissionManager,
                         ConfluenceUtilities confluenceUtilities)
	{
        this.attachmentManager = attachmentManager;
		this.labelManager = labelManager;
		this.pageManager = pageManager;
		this.likeManager = likeManager;
		this.contentPermissionManager = contentPermissionManager;
		this.userAccessor = userAccessor;
		this.linkManager = linkManager;
        this.notificationManager = notificationManager;
        this.i18nResolver = i18nResolver;
		this.confluenceUtilities = confluenceUtilities;
		this.xhtmlContent = xhtmlContent;
		this.permissionManager = permissionManager;
	}
    
    @Override
    public void afterPropertiesSet() throws  Exception {
    	// Turns on logging through the shared utility once Spring has finished setting up the
    	// bean.
    	ConfluenceUtilities.enableLogging();

    }
    
    @Override
    public void destroy() throws  Exception {
    } 

    /**
     * Whether the signed-in user may edit and remove the content, as converting it into another
     * content does; the menu items' conditions ask the same.
     */
    public boolean mayConvert(ContentEntityObject content) {
        // The user is read from the request thread, so the answer applies only to the current
        // request's signed-in user.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // EDIT is checked first; because of the short-circuit &&, REMOVE is asked only when EDIT
        // passes.
        return permissionManager.hasPermission(user, Permission.EDIT, content)
                && permissionManager.hasPermission(user, Permission.REMOVE, content);
    }

    /** Whether the signed-in user may create a blog post in the space. */
    public boolean mayCreateBlogPost(Space space) {
        // Asks for create permission on the BlogPost content type in the given space, for the
        // thread's signed-in user.
        return permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), space, BlogPost.class);
    }
    
    /**
     * Adds each source label to the destination; the source keeps its labels, and a label the
     * destination already has is handled by LabelManager.
     */
    public void copyLabels(Labelable source, Labelable destination) {
        logger.info("entered");
        
        for(Label label: source.getLabels()) {
            labelManager.addLabel(destination, label);
        }
    }
    
    public void copyLikes(ContentEntityObject source, ContentEntityObject destination) {
        // The count is only logged; the loop below works from getLikes instead.
        logger.info("entered, number of likes: {}", likeManager.countLikes(source));
        for(Like like: likeManager.getLikes(source)) {
            // Likes are resolved by username. A like whose user no longer resolves is skipped, so
            // the destination can receive fewer likes than the logged count.
            ConfluenceUser user = userAccessor.getUserByName(like.getUsername());
            if (user != null) {
                logger.info("adding like: {} user: {}", like, user.getLowerName());
            	likeManager.addLike(destination, user);
            }
        }
    }

    /**
     * Moves the source's comments to the destination by changing their container, rather than
     * creating new comments.
     */
    public void copyComments(ContentEntityObject source, ContentEntityObject destination) {
        logger.info("entered");

        List<Comment> comments = source.getComments();
        // The iterator's own remove lets the list shrink while it is walked; removing through the
        // list directly would throw ConcurrentModificationException.
        for(Iterator<Comment> it = comments.iterator(); it.hasNext();) {
            Comment comment = it.next();
            // the existing comment is re-parented to the destination instead of being copied
            comment.setContainer(destination);
            copyLikes(comment, comment);
            it.remove();
        }
    }

    /**
     * Moves the attachments rather than copying them, so afterwards the source no longer lists
     * them.
     */
    public void copyAttachments(ContentEntityObject source, ContentEntityObject destination) {
        logger.info("entered");

        // only the latest version of each attachment is moved
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(source);
        for (Attachment attachment: attachments) {
            logger.info("found attachment: {}", attachment.getDisplayTitle());
            // Each file keeps its existing file name on the destination.
            attachmentManager.moveAttachment(attachment, attachment.getFileName(), destination);
        }
    }

    /**
     * Rebuilds the source's restrictions of one permission type on the destination, with one
     * ContentPermission per group name and per user key in every matching set. Call it once for
     * each type that should be carried over.
     */
    public void copyRestrictionsByType(ContentEntityObject source, ContentEntityObject destination, String type) {
        logger.info("entered");

        // Only sets of the requested type are returned, so restrictions of other types are left
        // untouched.
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(source, type);

        for (ContentPermissionSet permissionSet: permissionSets) {
            for (String groupName: permissionSet.getGroupNames()) {
                ContentPermission group = ContentPermission.createGroupPermission(type, groupName);
                destination.addPermission(group);
            }

            for (UserKey userKey: permissionSet.getUserKeys()) {
                // A user permission needs a user object, so each stored key is resolved through
                // UserAccessor first.
                ContentPermission user = ContentPermission.createUserPermission(type, userAccessor.getUserByKey(userKey));
                destination.addPermission(user);
            }
        }
    }

    /**
     * Subscribes each receiver watching the source to the destination; the watches on the source
     * are left in place.
     */
    public void copyWatches(ContentEntityObject source, ContentEntityObject destination) {
        logger.info("entered");

        List<Notification> notifications = notificationManager.getNotificationsByContent(source);
        for (Notification notification: notifications) {
            notificationManager.addContentNotification(notification.getReceiver(), destination);
        }
    }

    /**
     * Rewrites the body of each content that links to from so the links point to to, and saves the
     * result as a new version by the current user.
     */
    public void updateIncomingLinks(final ContentEntityObject from, final ContentEntityObject to) {
    	logger.info("entered");
		
    	// A draft source is skipped entirely, so none of its incoming links are rewritten.
    	if (from.isDraft()) {
    		return;
    	}
    	
		// Read once outside the loop and captured by the Modification callbacks as the last
		// modifier of every saved version.
		final ConfluenceUser user = AuthenticatedUserThreadLocal.get();			

		// Incoming links are the OutgoingLink records held by other content that point at from.
		List<OutgoingLink> incomingLinks = linkManager.getIncomingLinksToContent(from);
		List<ContentEntityObject> updatees = new ArrayList<ContentEntityObject>();
		for (OutgoingLink outgoingLink : incomingLinks) {
			ContentEntityObject ceo = outgoingLink.getSourceContent();
			// A content is queued once even if it holds several links to from. Drafts are left
			// out, as is content whose latest version id equals from's.
			if (!ceo.isDraft() && !updatees.contains(ceo) && ceo.getLatestVersionId() != from.getLatestVersionId() ){
				updatees.add(outgoingLink.getSourceContent());
			}
		}
		
		for (ContentEntityObject ceo: updatees) {
			// The new body and the version comment (the updated-links text followed by the plugin
			// name) are computed before saving and captured by the callback.
			final String body = confluenceUtilities.updateOutgoingLinks(ceo, from, to);
			final String blogToolComment = i18nResolver.getText("net.syrolix.confluence-blog-tools.updated-links") + i18nResolver.getText("net.syrolix.confluence-blog-tools.plugin-name");
			
			// saveNewVersion is typed per class, so each type has its own branch. Content that is
			// neither a blog post, a page nor a comment is not saved, even though its new body was
			// computed.
			if (ceo instanceof BlogPost) {
				logger.info("Saving Blog version: {}", ceo.getTitle());
		    	pageManager.saveNewVersion((BlogPost)ceo, new Modification<BlogPost>() { 
			    	@Override 
			    	public void modify(BlogPost blog) {
	        			blog.setVersionComment(blogToolComment); 
	        			blog.setLastModifier(user);
	        			blog.setBodyAsString(body);
                    } 
		        });
			} else if (ceo instanceof Page) {
				logger.info("Saving Page version: " + ceo.getTitle());
		    	pageManager.saveNewVersion((Page)ceo, new Modification<Page>() { 
			    	@Override 
			    	public void modify(Page page) {
	        			page.setVersionComment(blogToolComment); 
	        			page.setLastModifier(user); 
	        			page.setBodyAsString(body);
                    } 
		        });
			} else if (ceo instanceof Comment) {
				logger.info("Saving Comment version: " + ceo.getTitle());
		    	pageManager.saveNewVersion((Comment)ceo, new Modification<Comment>() { 
			    	@Override 
			    	public void modify(Comment comment) {
	        			comment.setVersionComment(blogToolComment); 
	        			comment.setLastModifier(user); 
	        			comment.setBodyAsString(body);
                    } 
		        });
			}
		}
    }

	/**
	 * Returns the body of the first sv-translation macro, or the unchanged body if there is none.
	 *
	 * @param body
	 */
    public String removeTranslateMacros(final String body) {
		try {
			MacroHandler macroHandler = new MacroHandler("sv-translation");
	    	ConversionContext conversionContext = new DefaultConversionContext(new RenderContext());
			// The handler sees every macro definition in the body but keeps only the first one
			// named sv-translation.
			xhtmlContent.handleMacroDefinitions(body, conversionContext, macroHandler);
			if (macroHandler.found) {
				return macroHandler.getMacroBody();
			}
		} catch (XhtmlException e) {
			// Parsing failures are rethrown unchecked, so callers do not have to handle
			// XhtmlException.
			throw new RuntimeException(e);
		}
		return body;
	}

}
