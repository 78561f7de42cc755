/*
 * Web-item condition that shows an action on a page only when the page is not its space's home
 * page and the user in the render context may both edit and remove it.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PageToBlogPermission implements Condition {

	
    private final PermissionManager permissionManager;
	
	@Autowired
	public PageToBlogPermission(@ComponentImport PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
	@Override
	public void init(Map<String, String> params) {
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		// The "page" entry is cast to Page, so this condition must only be bound where the context
		// holds a page.
		Page page = (Page)context.get("page");
		
		// The home page is rejected before any permission is checked, so even a user with full
		// rights does not see the action there.
		if (page.isHomePage()) {
			return false;
		}
		
		ConfluenceUser confluenceUser = (ConfluenceUser) context.get("user");

		boolean canEdit = permissionManager.hasPermission(confluenceUser, Permission.EDIT, page);
		boolean canRemove = permissionManager.hasPermission(confluenceUser, Permission.REMOVE, page);
		
		// Both permissions are required; either one missing hides the action.
		return canEdit && canRemove;
	}
}
