/*
 * Confluence macro that reports which users and groups its UserEdit and GroupEdit parameters name,
 * rendering only when the page is shown as a preview. execute first checks the license, then
 * passes the escaped parameters to TestRestrictions, which splits them on commas and looks up each
 * name through UserAccessor. The result is a warning, a no-restrictions message, a list of invalid
 * names, or the valid users and groups as HTML paragraphs.
 */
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

public class RestrictedTemplateMacro implements Macro {
    private final UserAccessor userAccessor;
    private final I18nResolver i18nResolver;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;
    
    @Inject
    RestrictedTemplateMacro(@ComponentImport UserAccessor userAccessor, 
                            @ComponentImport I18nResolver i18nResolver,
                            LicenseCheck licenseCheck,
                            ConfluenceUtilities confluenceUtilities) {
        this.userAccessor = userAccessor;
        this.i18nResolver = i18nResolver;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }
    
    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
        
        // The license check runs before anything else, so an unlicensed install shows only the
        // warning on every output type.
        if (!licenseCheck.isLicenseOK()) {
            return confluenceUtilities.warningMessage(
                    BlogToolsConstants.pluginName_m, 
                    i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.license"),
                    conversionContext);
        }
            
        PageContext pageContext = conversionContext.getPageContext();
        // Only preview output gets validation; any other output type returns an empty string, so
        // the macro renders nothing on a normal page view.
        if (pageContext.getOutputType().equalsIgnoreCase("preview")) {
            
            // Verify that the users/groups can edit
            
            String userEdit = StringUtil.htmlEscape(parameters.get("UserEdit"));
            // Names are HTML-escaped here so they can be echoed into the HTML messages;
            // isValidUserName and isValidGroupName unescape them again before the directory
            // lookup.
            String groupEdit = StringUtil.htmlEscape(parameters.get("GroupEdit"));

            return TestRestrictions(userEdit, groupEdit);
        }
        return "";
    }
    
    private String TestRestrictions(String userEdit, String groupEdit) {
        
        StringBuilder result = new StringBuilder();
        // Stays true only when both parameters are null or empty, which selects the
        // no-restrictions message.
        boolean isEmpty = true;
        ArrayList<String> usersWhoCanEdit = new ArrayList<String>();
        ArrayList<String> groupsWhoCanEdit = new ArrayList<String>();
        
        if (userEdit != null && !userEdit.isEmpty()) {
            isEmpty = false;
            // For example "a, b" splits into "a" and " b", and the trim below turns the second
            // into "b" before lookup.
            String[] names = userEdit.split(",");
            for(String name : names) {
                name = name.trim();

                if (isValidUserName(name)) {
                    usersWhoCanEdit.add(name);
                } else {
                    // Each unknown name adds its own paragraph, and any such paragraph makes
                    // result non-empty, which later suppresses the listing of valid users and
                    // groups.
                    result.append("<p>");
                    result.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.username", new Serializable[]{name}));
                    result.append("</p>");
                }
            }
        }

        if (groupEdit != null && !groupEdit.isEmpty()) {
            isEmpty = false;
            String[] names = groupEdit.split(",");
            for(String name : names) {
                name = name.trim();

                if (isValidGroupName(name)) {
                    groupsWhoCanEdit.add(name);
                } else {
                    result.append("<p>");
                    result.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.groupname", new Serializable[]{name}));
                    result.append("</p>");
                }
            }
        }

        // With input present and every name valid, result is still empty here, so only then are
        // the user and group lists appended.
        if (isEmpty) {
            return i18nResolver.getText("net.syrolix.confluence-blog-tools.no-restrictions");
        } else if (result.length() == 0) {
            if (!usersWhoCanEdit.isEmpty()) {
                result.append("<p>");
                result.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.users-can-create"));
                result.append("</p><p>");
                // ArrayList.toString gives a bracketed, comma-separated form, e.g. [a, b].
                result.append(usersWhoCanEdit.toString());
                result.append("</p>");
            }

            if (!groupsWhoCanEdit.isEmpty()) {
                result.append("<p>");
                result.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.groups-can-create"));
                result.append("</p><p>");
                result.append(groupsWhoCanEdit.toString());
                result.append("</p>");
            }
        }
        
        return result.toString();
    }

    private boolean isValidUserName(String userName) {
        // A name counts as valid when the accessor returns a non-null user for the unescaped name;
        // groups follow the same rule below.
        return userAccessor.getUserByName(StringUtil.htmlUnescape(userName)) != null;
    }

    private boolean isValidGroupName(String groupName) {
        return userAccessor.getGroup(StringUtil.htmlUnescape(groupName)) != null;
    }
    
    @Override
    public BodyType getBodyType() {
        // No body and inline output: the macro renders only its own messages within the
        // surrounding text.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
    
}
