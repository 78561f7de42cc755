/*
 * Serves a page's content restrictions over HTTP: GET returns the user and group restrictions of
 * one permission type as JSON, and POST adds or removes a single restriction or applies every
 * restriction described in macro text. Both handlers resolve the id the same way, trying a page,
 * then a draft, then a blog post. They act only when the current user has view (GET) or edit
 * (POST) permission on what they find. POST routes to ProcessMacro or SetPermission, and
 * ProcessMacro also ends in SetPermission. Additions are attached to the content object and
 * persisted when doPost saves it, while removals go straight through the content permission
 * manager; after a change the response body lists all view and edit restrictions as escaped text.
 */
package net.syrolix.blogtools.servlets;

import com.atlassian.annotations.security.LicensedOnly;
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

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import net.syrolix.blogtools.BlogToolsConstants;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PageRestrictionsServlet extends HttpServlet {

    private final ContentPermissionManager contentPermissionManager;
    private final PermissionManager permissionManager;
    private final PageManager pageManager;
    private final DraftManager draftManager;
    private final UserAccessor userAccessor;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());


    @Autowired
    public PageRestrictionsServlet(@ComponentImport ContentPermissionManager contentPermissionManager, @ComponentImport PageManager pageManager,
                                   @ComponentImport DraftManager draftManager, @ComponentImport UserAccessor userAccessor,
                                   @ComponentImport PermissionManager permissionManager,
                                   ConfluenceUtilities confluenceUtilities, LicenseCheck licenseCheck) {

        this.contentPermissionManager = contentPermissionManager;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.draftManager = draftManager;
        this.userAccessor = userAccessor;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    /**
     * Answers 402 when the licence check fails, 405 when Confluence is read-only, 403 without edit
     * permission, and 400 when no content is found or nothing changed; otherwise it saves and
     * returns 200 with the DumpPermissions text. An action of Macro, in any case, applies the
     * macro parameter; every other action goes to SetPermission, where only Add adds and anything
     * else removes.
     */
    @LicensedOnly
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pageId = StringUtil.htmlEscape(request.getParameter("pageId"));
        String action = StringUtil.htmlEscape(request.getParameter("action"));
        boolean success = false;
        long ceoId = Long.parseLong(pageId);
        ContentEntityObject ceo = pageManager.getById(ceoId);

        if (!licenseCheck.isLicenseOK()) {
            response.setStatus(402);
            return;
        }

        if (confluenceUtilities.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // Falling back from page to draft to blog post lets the same id parameter address all
        // three content kinds; doGet repeats this lookup chain.
        if (ceo == null) {
            ceo = draftManager.getDraft(ceoId);
            if (ceo == null) {
                ceo = pageManager.getBlogPost(ceoId);
                logger.info("Null Draft, Null Page, Blog: {}", ceo);
            }
            else {
                logger.info("Null Page, Draft: {}", ceo);
            }
        }
        else {
            logger.info("Page CEO: {}", ceo);
        }

        // A null object skips this check and ends in the 400 branch below.
        if (ceo != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, ceo)) {
            logger.info("No permission to change the restrictions of {}", ceo);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (ceo != null) {

            // The comparison ignores case, so macro and MACRO both select macro processing.
            if (action.equalsIgnoreCase("Macro")) {
                String macro = request.getParameter("macro");
                logger.info("Action: " + action + " Macro: " + macro);
                success = ProcessMacro(ceo, macro, request.getRemoteUser());
            }
            else {

                String type = StringUtil.htmlEscape(request.getParameter("permissionType"));
                String restrictionType = StringUtil.htmlEscape(request.getParameter("restrictionType"));
                // Unlike the other parameters this one is passed on unescaped, and SetPermission
                // compares it with user and group names.
                String restrictionName = request.getParameter("restrictionName");

                logger.info("Action: " + action + " Type: " + type + " PageId: " + pageId + " ResType: " + restrictionType + " resName: " + restrictionName);

                success = SetPermission(ceo, action, type, restrictionType, restrictionName);

            }

            // Returning here skips the save, so a request that matched nothing leaves the content
            // as it was.
            if (!success) {
                logger.info("No restriction changed on {}", ceo);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            // save without events, autowatch or notifications
            DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
            builder.suppressEvents(true);
            builder.suppressAutowatch(true);
            builder.suppressNotifications(true);

            // This save persists permissions added through ceo.addPermission; removals were
            // already made by the content permission manager.
            pageManager.saveContentEntity(ceo, builder.build());
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(DumpPermissions(ceo));
        }
        else {
            logger.error("Unable to find Content with ID: {}", pageId);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns false for null or non-matching text, which makes doPost answer 400, and true as soon
     * as the overall restriction pattern matches, even if no listed name yields a restriction.
     * When group 1 reads Viewing and editing restricted, every listed editor, user or group, is
     * also added as a viewer and the separate view lists are applied too. Each pattern uses only
     * its first match, whose group 1 holds a comma-separated name list.
     */
    private boolean ProcessMacro(ContentEntityObject ceo, String macro, String remoteUser) {
        boolean processViewers = false;

        if (macro == null) return false;

        Matcher m = BlogToolsConstants.restrictionsPattern_m.matcher(macro);
        if (m.find()) {

            // the requesting user always gets edit rights
            if (m.group(1).equals("Viewing and editing restricted")) {
                processViewers = true;
                logger.info("Viewing and editing restricted");
            }
            else {
                logger.info("Editing restricted");
            }
            SetPermission(ceo, "Add", "Edit", "User", remoteUser);

            // The edit lists are applied before the view lists, and the results of
            // ProcessRestrictions are not used for the return value.
            m = BlogToolsConstants.userEditPattern_m.matcher(macro);
            if (m.find()) {
                ProcessRestrictions(ceo, "Edit", "User", m.group(1));
                if (processViewers) {
                    ProcessRestrictions(ceo, "View", "User", m.group(1));
                }
            }
            m = BlogToolsConstants.groupEditPattern_m.matcher(macro);
            if (m.find()) {
                ProcessRestrictions(ceo, "Edit", "Group", m.group(1));
                if (processViewers) {
                    ProcessRestrictions(ceo, "View", "Group", m.group(1));
                }
            }

            if (processViewers) {
                logger.info("processing View restrictions");
                m = BlogToolsConstants.userViewPattern_m.matcher(macro);
                if (m.find()) {
                    ProcessRestrictions(ceo, "View", "User", m.group(1));
                }
                m = BlogToolsConstants.groupViewPattern_m.matcher(macro);
                if (m.find()) {
                    ProcessRestrictions(ceo, "View", "Group", m.group(1));
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Splits on commas and trims each entry, so the text alice, bob adds alice and bob as two
     * restrictions; returns true if at least one of them was added.
     */
    private boolean ProcessRestrictions(ContentEntityObject ceo, String type, String restriction, String names) {
        logger.info(names);
        String[] nameList = names.split(",");
        boolean modified = false;

        for(String name: nameList) {
            name = name.trim();
            // SetPermission sits left of the || so it runs for every name; with modified on the
            // left, the first success would short-circuit all later names.
            modified = SetPermission(ceo, "Add", type, restriction, name) || modified;

        }
        return modified;

    }

    /**
     * Any restriction type other than Group, compared ignoring case, is treated as a user, and any
     * action other than Add removes. Group additions are made without checking that the group
     * exists and always report a change, while user additions need the name to resolve to a user.
     * Removal compares names ignoring case and deletes at most one matching entry per permission
     * set.
     */
    private boolean SetPermission(ContentEntityObject ceo, String action, String type, String restrictionType, String restrictionName) {

        logger.info("{} {} for {}", action, restrictionType, restrictionName);

        boolean modified = false;

        if (restrictionType.equalsIgnoreCase("Group")) {
            if (action.equalsIgnoreCase("Add")) {
                ContentPermission group = ContentPermission.createGroupPermission(type, restrictionName);
                ceo.addPermission(group);
                modified = true;
                logger.info("Added group restriction " + group);
            }
            else {
                List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, type);
                for(ContentPermissionSet permissionSet: permissionSets) {
                    for(ContentPermission permission: permissionSet) {
                        if (permission.isGroupPermission() && permission.getGroupName().equalsIgnoreCase(restrictionName)) {
                            contentPermissionManager.removeContentPermission(permission);
                            modified = true;
                            logger.info("Removed group restriction " + permission);
                            // Only the inner loop ends here, so each remaining permission set is
                            // still searched for the same group.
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

                for(ContentPermissionSet permissionSet: permissionSets) {
                    for(ContentPermission permission: permissionSet) {
                        if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(restrictionName)) {
                            contentPermissionManager.removeContentPermission(permission);
                            modified = true;
                            logger.info("Removed User restriction: {}", permission);
                            break;
                        }
                    }
                }

            }
        }
        return modified;

    }

    /**
     * Concatenates the HTML-escaped text of every view restriction, then every edit restriction,
     * each prefixed by a comma and space, so two entries give ", A, B" and none give an empty
     * string.
     */
    private String DumpPermissions(ContentEntityObject ceo) {
        String permissions = "";
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, "View");
        for(ContentPermissionSet permissionSet: permissionSets) {
            for(ContentPermission permission: permissionSet) {
                logger.info(permission.toString());
                permissions += ", " + StringUtil.htmlEscape(permission.toString());
            }
        }
        permissionSets = contentPermissionManager.getContentPermissionSets(ceo, "Edit");
        for(ContentPermissionSet permissionSet: permissionSets) {
            for(ContentPermission permission: permissionSet) {
                logger.info(permission.toString());
                permissions += ", " + StringUtil.htmlEscape(permission.toString());
            }
        }
        return permissions;
    }

    /**
     * The permissionType parameter chooses which restriction sets are read and is passed straight
     * to the permission manager; the answer is 403 without view permission and 400 when no content
     * is found.
     */
    @LicensedOnly
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String type = StringUtil.htmlEscape(request.getParameter("permissionType"));
        String pageId = StringUtil.htmlEscape(request.getParameter("pageId"));
        logger.info("Type: {} PageId: {}", type, pageId);

        long ceoId = Long.parseLong(pageId);
        ContentEntityObject ceo = pageManager.getById(ceoId);
        if (ceo == null) {
            ceo = draftManager.getDraft(ceoId);
            if (ceo == null) {
                ceo = pageManager.getBlogPost(ceoId);
                logger.info("Null Draft, Null Page, Blog: {}", ceo);
            }
            else {
                logger.info("Null Page, Draft: {}", ceo);
            }
        }
        else {
            logger.info("Page CEO: {}", ceo);
        }

        if (ceo != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, ceo)) {
            logger.info("No permission to view {}", ceo);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (ceo != null) {

            List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, type);

            JSONObject result = new JSONObject();
            JSONObject allRestrictions = new JSONObject();
            JSONArray userRestrictions = new JSONArray();
            JSONArray groupRestrictions = new JSONArray();

            for (ContentPermissionSet permissionSet : permissionSets) {
                for (ContentPermission permission : permissionSet) {

                    JSONObject jsonObj = new JSONObject();

                    if (permission.isGroupPermission()) {
                        jsonObj.put("groupName", permission.getGroupName());
                        groupRestrictions.put(jsonObj);
                    }
                    else if (permission.getUserSubject() != null) {
                        jsonObj.put("userKey", permission.getUserSubject().getKey());
                        userRestrictions.put(jsonObj);
                    }
                }
            }

            // The result has the form
            // {"restrictions":{"user":{"results":[{"userKey":...}],"size":n},"group":{"results":[{"groupName":...}],"size":m}}},
            // with each size equal to the length of its results array.
            JSONObject users = new JSONObject();
            users.put("results", userRestrictions);
            users.put("size", userRestrictions.length());

            JSONObject groups = new JSONObject();
            groups.put("results", groupRestrictions);
            groups.put("size", groupRestrictions.length());

            allRestrictions.put("user", users);
            allRestrictions.put("group", groups);

            response.setContentType("application/json; charset=UTF-8");

            result.put("restrictions", allRestrictions);

            response.getWriter().write(result.toString());

            response.setStatus(HttpServletResponse.SC_OK);

            logger.info(result.toString());
        }
        else {
            // unable to find page
            logger.error("Unable to find Content with ID: {}", pageId);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

}
