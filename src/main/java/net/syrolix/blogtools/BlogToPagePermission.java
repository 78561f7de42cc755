/*
 * Web-item condition that shows an action on a blog post only when the user in the render context
 * holds both edit and remove permission on it. The blog post and user come from the context's
 * "page" and "user" entries.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class BlogToPagePermission implements Condition {

	
    private final PermissionManager permissionManager;
	
	@Autowired
	public BlogToPagePermission(@ComponentImport PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
	@Override
	public void init(Map<String, String> params) {
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		// The "page" entry is cast to BlogPost, so this condition must only be bound where the
		// context page is a blog post.
		BlogPost blog = (BlogPost)context.get("page");
		ConfluenceUser confluenceUser = (ConfluenceUser) context.get("user");

		boolean canEdit = permissionManager.hasPermission(confluenceUser, Permission.EDIT, blog);
		boolean canRemove = permissionManager.hasPermission(confluenceUser, Permission.REMOVE, blog);
		
		// Both permissions are required; either one missing hides the action.
		return canEdit && canRemove;
	}
}
