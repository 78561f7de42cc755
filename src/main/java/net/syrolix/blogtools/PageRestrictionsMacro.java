package net.syrolix.blogtools;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import javax.inject.Inject;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageRestrictionsMacro implements Macro
{
    private final UserAccessor userAccessor_m;
    private final I18nResolver i18nResolver_m;
    private final LicenseCheck licenseCheck_m;
    private final ConfluenceUtilities confluenceUtilities_m;

    private final Logger logger_m = LoggerFactory.getLogger(PageRestrictionsMacro.class);

    /**
     * Constructor
     *
     * @param userAccessor collection of user and group information
     * @param i18nResolver multi-lingual translation engine
     * @param licenseCheck license information checker/handler
     * @param confluenceUtilities general functions related to Confluence as a whole (not specifically restricted to page-to-blog)
     */

    @Inject
    PageRestrictionsMacro(@ComponentImport UserAccessor userAccessor,
                          @ComponentImport I18nResolver i18nResolver,
                          LicenseCheck licenseCheck,
                          ConfluenceUtilities confluenceUtilities)
    {
        userAccessor_m = userAccessor;
        i18nResolver_m = i18nResolver;
        licenseCheck_m = licenseCheck;
        confluenceUtilities_m = confluenceUtilities;
    }

    /**
     * Entry point for Page Restrictions Macro
     * Called to execute the macro.
     *
     * @param parameters parameters provided to the template
     * @param bodyContent body of text provided to macro
     * @param conversionContext macro's context
     * @return generated content
     * @throws MacroExecutionException general macro execution error
     */

    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException
    {
        if (!licenseCheck_m.isLicenseOK())
        {
                return confluenceUtilities_m.warningMessage(BlogToolsConstants.pluginName_m, i18nResolver_m.getText("net.syrolix.confluence-blog-tools.invalid.license"), conversionContext);
        }

        PageContext pc = conversionContext.getPageContext();

        if (pc.getOutputType().equalsIgnoreCase("preview")) {
            // Only functions in preview mode
            // get the parameters and assign them to variables for readability
            String restrictions = parameters.get("Restrictions");
            String userEdit = StringUtil.htmlEscape(parameters.get("UserEdit"));
            String groupEdit = StringUtil.htmlEscape(parameters.get("GroupEdit"));
            String userView = StringUtil.htmlEscape(parameters.get("UserView"));
            String groupView = StringUtil.htmlEscape(parameters.get("GroupView"));

            return TestRestrictions(restrictions, userEdit, groupEdit, userView, groupView);
        }

        // Message to be displayed when page is being shown
        return confluenceUtilities_m.warningMessage(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.page-restrictions.label"),
                i18nResolver_m.getText("net.syrolix.confluence-blog-tools.page-restrictions.macro-message"),
                conversionContext);

    }

    /**
     * Determine if the parameters are valid (correct users/groups). Display results
     *
     * @param restrictions restriction mode; "Viewing and editing restricted" means viewers are processed too
     * @param userEdit comma delimited list of usernames
     * @param groupEdit comma delimited list of group names
     * @param userView comma delimited list of usernames (only used when viewing is restricted)
     * @param groupView comma delimited list of group names (only used when viewing is restricted)
     * @return html text result summary for viewers
     */
    private String TestRestrictions(String restrictions, String userEdit, String groupEdit, String userView, String groupView)
    {
        StringBuilder result = new StringBuilder();
        boolean isEmpty = true;
        boolean processViewers = "Viewing and editing restricted".equals(restrictions);

        // Lists of valid users and groups

        ArrayList<String> usersWhoCanEdit = new ArrayList<>();
        ArrayList<String> usersWhoCanView = new ArrayList<>();
        ArrayList<String> groupsWhoCanEdit = new ArrayList<>();
        ArrayList<String> groupsWhoCanView = new ArrayList<>();

        logger_m.info("Restrictions: " + restrictions);
        logger_m.info("Users Edit: " + userEdit);
        logger_m.info("Users View: " + userView);
        logger_m.info("Group Edit: " + groupEdit);
        logger_m.info("Group View: " + groupView);

        if (userEdit != null && !userEdit.isEmpty())
        {
            isEmpty = false;
            String[] names = userEdit.split(",");
            for (String name : names)
            {
                name = name.trim();
                if (isValidUserName(name))
                {
                    usersWhoCanEdit.add(name);
                } else
                {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.invalid.username"
                            , new Serializable[]{name}));
                    result.append("</p>");
                }
            }
        }
        if (groupEdit != null && !groupEdit.isEmpty())
        {
            isEmpty = false;
            String[] names = groupEdit.split(",");
            for (String name : names)
            {
                name = name.trim();
                if (isValidGroupName(name))  {
                    groupsWhoCanEdit.add(name);
                } else {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.invalid.groupname"
                            , new Serializable[]{name}));
                    result.append("</p>");
                }
            }
        }
        if (processViewers) {
            // Only process viewers if viewing is restricted.
            if (userView != null && !userView.isEmpty()) {
                isEmpty = false;
                String[] names = userView.split(",");
            for (String name : names)
            {
                name = name.trim();
                if (usersWhoCanEdit.contains(name)) {
                    // Editors are already listed with view access
                    continue;
                }
                if (isValidUserName(name))
                {
                    usersWhoCanView.add(name);
                } else{
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.invalid.username"
                            , new Serializable[]{name}));
                }
            }
            }
            if (groupView != null && !groupView.isEmpty()) {
                isEmpty = false;
                String[] names = groupView.split(",");
                for (String name : names)
                {
                    name = name.trim();
                    if (groupsWhoCanEdit.contains(name)) {
                        // Editing groups are already listed with view access
                        continue;
                    }
                    if (isValidGroupName(name))
                    {
                        groupsWhoCanView.add(name);
                    } else {
                        result.append("<p>");
                        result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.invalid.groupname"
                                , new Serializable[]{name}));
                        result.append("</p>");
                    }
                }
            }
        }
        if (isEmpty) {
            return i18nResolver_m.getText("net.syrolix.confluence-blog-tools.no-restrictions");
        }

        // If anything was added to result, that means there is an invalid user name or group name.
        // Only display viewers if there is no content for result

        if (result.length() == 0) {
            // Process the valid entries
            if (processViewers) {
                result.append("<p>");
                result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.everyone-no-access"));
                result.append("</p>");
                if(!usersWhoCanEdit.isEmpty()) {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.users-can-view-edit"));
                    result.append("</p>");
                    result.append("<p>");
                    result.append(usersWhoCanEdit.toString());
                    result.append("</p>");
                }
                if (!groupsWhoCanEdit.isEmpty()) {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.groups-can-view-edit"));
                    result.append("</p>");
                    result.append("<p>");
                    result.append(groupsWhoCanEdit.toString());
                    result.append("</p>");
                }
                if(!usersWhoCanView.isEmpty()) {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.users-can-view"));
                    result.append("</p>");
                    result.append("<p>");
                    result.append(usersWhoCanView.toString());
                    result.append("</p>");
                }
                if (!groupsWhoCanView.isEmpty()) {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.groups-can-view"));
                    result.append("</p>");
                    result.append("<p>");
                    result.append(groupsWhoCanView.toString());
                    result.append("</p>");
                }
            } else {
                // No viewer information
                result.append("<p>");
                result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.everyone-can-view"));
                result.append("</p>");
                if(!usersWhoCanEdit.isEmpty()) {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.users-can-edit"));
                    result.append("</p>");
                    result.append("<p>");
                    result.append(usersWhoCanEdit.toString());
                    result.append("</p>");
                }
                if (!groupsWhoCanEdit.isEmpty()) {
                    result.append("<p>");
                    result.append(i18nResolver_m.getText("net.syrolix.confluence-blog-tools.groups-can-edit"));
                    result.append("</p>");
                    result.append("<p>");
                    result.append(groupsWhoCanEdit.toString());
                    result.append("</p>");
                }
            }
        }
        return result.toString();
    }

    /**
     * Determines if a username is valid
     *
     * @param userName - name to be checked
     * @return True if name is valid, False otherwise
     */

    private boolean isValidUserName(String userName)
    {
        return userAccessor_m.getUserByName(StringUtil.htmlUnescape(userName)) != null;
    }

    /**
     * Determines if a group name is valid
     *
     * @param groupName - name to be checked
     * @return True if name is valid, False otherwise
     */

    private boolean isValidGroupName(String groupName)
    {
        return userAccessor_m.getGroup(StringUtil.htmlUnescape(groupName)) != null;
    }

    @Override
    public BodyType getBodyType()
    {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType()
    {
        return OutputType.INLINE;
    }
}
