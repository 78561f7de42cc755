/*
 * Serves HTTP requests that read and change the view and edit restrictions of a content item named
 * by the pageId parameter. The item is looked up first as a page, then as a draft, then as a blog
 * post. A GET checks that the caller can view the item and returns the restrictions of one
 * permission type as JSON, split into user and group lists. A POST passes license, read-only and
 * edit-permission checks, then either applies one add or remove through SetPermission, or reads
 * restriction lists out of macro markup through ProcessMacro and ProcessRestrictions. It then
 * saves the item quietly and answers with a text dump of its permissions, and each successful POST
 * raises a static counter that getUsageCount reads and clears.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageRestrictionsServlet extends HttpServlet
{
    private final ContentPermissionManager contentPermissionManager;
    private final PermissionManager permissionManager;
    private final PageManager pageManager;
    private final DraftManager draftManager;
    private final UserAccessor userAccessor;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;
    private final Logger logger = LoggerFactory.getLogger(PageRestrictionsServlet.class);
    /**
     * Shared by all instances and threads; it counts successful POST changes since the last
     * getUsageCount call.
     */
    private static final AtomicLong usageCount = new AtomicLong();

    @Inject
    public PageRestrictionsServlet(@ComponentImport final ContentPermissionManager contentPermissionManager,
                                   @ComponentImport final PageManager pageManager,
                                   @ComponentImport final DraftManager draftManager,
                                   @ComponentImport final UserAccessor userAccessor,
                                   @ComponentImport final PermissionManager permissionManager,
                                   final ConfluenceUtilities confluenceUtilities,
                                   final LicenseCheck licenseCheck)
    {
        this.contentPermissionManager = contentPermissionManager;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.draftManager = draftManager;
        this.userAccessor = userAccessor;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    /**
     * Responds 402 without a valid license, 405 when Confluence is read-only, and 403 when the
     * current user lacks edit permission. It responds 400 when no item matches or no restriction
     * changed, and otherwise 200 with the DumpPermissions text.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        String pageId = StringUtil.htmlEscape(request.getParameter("pageId"));
        String action = StringUtil.htmlEscape(request.getParameter("action"));
        boolean success = false;

        Long ceoId = Long.parseLong(pageId);
        ContentEntityObject byId = pageManager.getById(ceoId);

        if (!licenseCheck.isLicenseOK()) {
            response.setStatus(402);
            return;         // Plugin License check
        }
        if (confluenceUtilities.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;         // Target Confluence is read-only
        }

        // Falls back from page to draft to blog post, so the same id parameter serves all three
        // kinds of content.
        if (byId == null) {
            byId = draftManager.getDraft(ceoId);
            if (byId == null) {
                byId = pageManager.getBlogPost(ceoId);
                logger.info("Null Draft, Null Page, Blog: " + byId);
            } else logger.info("Null Page, Draft: " + byId);
        } else {
            logger.info("Page CEO: " + byId);
        }

        // Checks the EDIT permission on the item itself; a null item skips this check and is
        // answered with 400 further down.
        if (byId != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, byId)) {
            logger.info("No permission to change the restrictions of " + byId);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (byId != null) {
            // Any action other than Macro (any case) goes to SetPermission, where Add adds and
            // every other value removes.
            if (action.equalsIgnoreCase("Macro")) {
                String macro = request.getParameter("macro");
                logger.info("Action: " + action + " Macro: " + macro);
                success = ProcessMacro(byId, macro, request.getRemoteUser());
            }
            else {
                String type = StringUtil.htmlEscape(request.getParameter("permissionType"));
                String restrictionType = StringUtil.htmlEscape(request.getParameter("restrictionType"));
                // Left unescaped, so it is matched against user and group names exactly as sent.
                String restrictionName = request.getParameter("restrictionName");
                logger.info("Action: "+action+" Type: "+type+" PageId: "+pageId+" ResType: "+restrictionType+" resName: "+restrictionName);
                success = SetPermission(byId,action,type,restrictionType,restrictionName);
            }
            if (!success) {
                logger.info("No restriction changed on " + byId);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            // Events, autowatch and notifications are all suppressed, so the restriction change is
            // saved without alerting watchers or adding the caller as one.
            DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
            builder.suppressEvents(true);
            builder.suppressAutowatch(true);
            builder.suppressNotifications(true);
            pageManager.saveContentEntity(byId, builder.build());
            usageCount.incrementAndGet();
            response.setStatus(HttpServletResponse.SC_OK);
            // The body lists every View and Edit permission after the change, not only the entry
            // that changed.
            response.getWriter().write(DumpPermissions(byId));
        }
        else {
            logger.error("Unable to find Content with ID: "+pageId);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns the count of successful changes and resets it to zero in one atomic step, so each
     * counted POST is reported by exactly one call.
     */
    public static Long getUsageCount()
    {
        return usageCount.getAndSet(0);
    }

    /**
     * Returns true whenever the macro text matches restrictionsPattern_m, even if no name below
     * produces a change, and false for null or non-matching text. The current user is added as an
     * editor first. The user and group edit lists are then added as Edit restrictions and, when
     * the first captured group reads Viewing and editing restricted, also as View restrictions,
     * followed by the separate view lists. All of these additions go through ProcessRestrictions,
     * whose results are not used here.
     */
    private boolean ProcessMacro(ContentEntityObject ceo, String macro, String remoteUser)
    {
        boolean processViewers = false;
        if (macro==null)
            return false;
        Matcher  m = BlogToolsConstants.restrictionsPattern_m.matcher(macro);
        if (m.find()) {
            if (m.group(1).equals("Viewing and editing restricted")) {
                processViewers = true;
                logger.info("Viewing and editing restricted");
            }
            else  logger.info("Editing restricted");

            SetPermission(ceo,"Add","Edit","User", remoteUser);     // Always make sure current user is kept for Edit

            m = BlogToolsConstants.userEditPattern_m.matcher(macro);
            if (m.find()) {
                ProcessRestrictions(ceo, "Edit", "User", m.group(1));
                if (processViewers)
                    ProcessRestrictions(ceo, "View", "User", m.group(1));
            }
            m = BlogToolsConstants.groupEditPattern_m.matcher(macro);
            if (m.find()) {
                ProcessRestrictions(ceo, "Edit", "Group", m.group(1));
                if (processViewers)
                    ProcessRestrictions(ceo, "View", "Group", m.group(1));
            }
            if (processViewers) {
                logger.info("processing View restrictions");
                m = BlogToolsConstants.userViewPattern_m.matcher(macro);
                if (m.find())
                    ProcessRestrictions(ceo, "View", "User", m.group(1));
                m = BlogToolsConstants.groupViewPattern_m.matcher(macro);
                if (m.find())
                    ProcessRestrictions(ceo, "View", "Group", m.group(1));
            }
            return true;
        }
        return false;
    }

    /**
     * Splits names on commas and adds one restriction of the given type for each trimmed name; for
     * example "alice, bob" yields alice and bob. Returns true if any single addition changed
     * something.
     */
    private boolean ProcessRestrictions(ContentEntityObject ceo, String type, String restriction, String names)
    {
        logger.info(names);
        String [] nameList = names.split(",");
        boolean modified = false;
        for (String name : nameList){
            name = name.trim();
            // SetPermission comes before the || so that it runs for every name, even after an
            // earlier name has returned true.
            modified = SetPermission(ceo,"Add",type,restriction,name) || modified;
        }
        return modified;
    }

    /**
     * A restrictionType of Group (any case) targets a group, and any other value targets a user.
     * An action of Add (any case) adds, and any other value removes. Additions go onto the entity
     * object, which doPost then saves, while removals go straight through
     * contentPermissionManager. Returns true for every group addition, for a user addition only
     * when the name resolves to a user, and for a removal only when a match was found.
     */
    private boolean SetPermission(ContentEntityObject ceo, String action, String type, String restrictionType, String restrictionName)
    {
        logger.info(action+" "+restrictionType+" for "+restrictionName);
        boolean modified = false;

        if (restrictionType.equalsIgnoreCase("Group")) {
            if (action.equalsIgnoreCase("Add")) {
                ContentPermission group = ContentPermission.createGroupPermission(type, restrictionName);
                ceo.addPermission(group);
                modified = true;
                logger.info("Added group restriction " + group.toString());
            }
            else {
                List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, type);
                for (ContentPermissionSet permissionSet : permissionSets) {
                    for (ContentPermission permission : permissionSet) {
                        // sets mix user and group permissions; only groups have a group name
                        if (permission.isGroupPermission() && permission.getGroupName().equalsIgnoreCase(restrictionName)) {
                            contentPermissionManager.removeContentPermission(permission);
                            modified = true;
                            logger.info("Removed group restriction "+permission.toString());
                            // This break leaves only the inner loop, so at most one matching group
                            // permission is removed from each permission set.
                            break;
                        }
                    }
                }
            }
        }
        else {
            if (action.equalsIgnoreCase("Add")) {
                ConfluenceUser subject = userAccessor.getUserByName(restrictionName);
                // an unknown user gets no restriction
                if (subject != null) {
                    ContentPermission user = ContentPermission.createUserPermission(type, subject);
                    ceo.addPermission(user);
                    modified = true;
                }
            }
            else {
                List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, type);
                for (ContentPermissionSet permissionSet : permissionSets) {
                    for (ContentPermission permission : permissionSet) {
                        // The null check skips user permissions that have no user subject, whose
                        // name could not be read.
                        if (!permission.isGroupPermission() && permission.getUserSubject() != null
                                && permission.getUserSubject().getName().equalsIgnoreCase(restrictionName)) {
                            contentPermissionManager.removeContentPermission(permission);
                            modified = true;
                            logger.info("Removed User restriction: "+permission.toString());
                            // As for groups, at most one match is removed from each set.
                            break;
                        }
                    }
                }
            }
        }
        return modified;
    }

    /**
     * Lists every View permission and then every Edit permission, each HTML-escaped and preceded
     * by a comma and a space. Two entries A and B therefore give ", A, B", and an item without
     * restrictions gives an empty string.
     */
    private String DumpPermissions(ContentEntityObject ceo)
    {
        String permissions = "";
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, "View");
        for (ContentPermissionSet permissionSet : permissionSets) {
            for (ContentPermission permission : permissionSet) {
                logger.info(permission.toString());
                permissions = permissions+", "+StringUtil.htmlEscape(permission.toString());
            }
        }
        permissionSets = contentPermissionManager.getContentPermissionSets(ceo, "Edit");
        for (ContentPermissionSet permissionSet : permissionSets) {
            for (ContentPermission permission : permissionSet) {
                logger.info(permission.toString());
                permissions = permissions+", "+StringUtil.htmlEscape(permission.toString());
            }
        }

        return permissions;
    }

    /**
     * Responds 403 when the current user cannot view the item, 400 when no item matches, and
     * otherwise 200 with JSON holding restrictions.user and restrictions.group, each with a
     * results array and its size. Unlike doPost, it makes no license or read-only check.
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        String type = StringUtil.htmlEscape(request.getParameter("permissionType"));
        String pageId = StringUtil.htmlEscape(request.getParameter("pageId"));

        logger.info("Type: "+type+" PageId: "+pageId);

        Long ceoId = Long.parseLong(pageId);
        ContentEntityObject byId = pageManager.getById(ceoId);
        if (byId == null) {
            byId = draftManager.getDraft(ceoId);
            if (byId == null) {
                byId = pageManager.getBlogPost(ceoId);
                logger.info("Null Draft, Null Page, Blog: " + byId);
            } else logger.info("Null Page, Draft: " + byId);
        } else {
            logger.info("Page CEO: " + byId);
        }

        if (byId != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, byId)) {
            logger.info("No permission to view " + byId);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (byId != null) {
            // permissionType selects which restrictions are listed and is passed as given to
            // getContentPermissionSets.
            List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(byId, type);
            JSONObject result = new JSONObject();
            JSONObject allRestrictions = new JSONObject();
            JSONArray  userRestrictions = new JSONArray();
            JSONArray  groupRestrictions = new JSONArray();

            // split restrictions into group and user lists
            for (ContentPermissionSet permissionSet : permissionSets) {
                for (ContentPermission permission : permissionSet) {
                    JSONObject jsonObj = new JSONObject();
                    if (permission.isGroupPermission()) {
                        jsonObj.put("groupName",permission.getGroupName());
                        groupRestrictions.put(jsonObj);
                    }
                    else if (permission.getUserSubject() != null) {
                        jsonObj.put("userKey",permission.getUserSubject().getKey());
                        userRestrictions.put(jsonObj);
                    }
                }
            }

            JSONObject users = new JSONObject();
            users.put("results", userRestrictions);
            users.put("size",userRestrictions.length());
            JSONObject groups = new JSONObject() ;
            groups.put("results",groupRestrictions);
            groups.put("size",groupRestrictions.length());
            allRestrictions.put("user",users);
            allRestrictions.put("group",groups);

            response.setContentType("application/json; charset=UTF-8");

            result.put("restrictions", allRestrictions);

            response.getWriter().write(result.toString());

            response.setStatus(HttpServletResponse.SC_OK);
            logger.info(result.toString());
        }
        else {
            logger.error("Unable to find Content with ID: "+pageId);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
