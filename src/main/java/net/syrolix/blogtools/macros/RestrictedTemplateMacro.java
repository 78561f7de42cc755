/*
 * Implements a template restriction macro: in a preview render it checks comma-separated names
 * from UserEdit and GroupEdit against the user directory and lists who may create from the
 * template, or prints one error paragraph per unknown name. It follows the same flow as the page
 * restriction macro, but has no Restrictions switch and no viewer lists. Outside preview it
 * renders nothing, and an unlicensed install gets a license warning first.
 */
package net.syrolix.blogtools.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.Group;

import java.util.ArrayList;
import java.util.Map;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class RestrictedTemplateMacro implements Macro {
	private final UserAccessor userAccessor;
    private final I18nResolver i18nResolver;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;

    @Autowired
    RestrictedTemplateMacro	(
    		@ComponentImport UserAccessor userAccessor,
    	    @ComponentImport I18nResolver i18nResolver,
            LicenseCheck licenseCheck,
            ConfluenceUtilities confluenceUtilities
            )
    {
        this.userAccessor = userAccessor;
        this.i18nResolver = i18nResolver;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext)
            throws MacroExecutionException {

        // The license check precedes the output-type test, so the warning appears in every render,
        // not only in preview.
        if (!licenseCheck.isLicenseOK()) {
            return this.confluenceUtilities.warningMessage(
            		this.i18nResolver.getText("net.syrolix.confluence-blog-tools.plugin-name"),
        			this.i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.license"),
    				conversionContext
            );
        }

       	// Case-insensitive comparison; only a preview triggers directory lookups.
       	if (conversionContext.getOutputType().equalsIgnoreCase("preview")) {
            String strUserDataEdit  = StringUtil.htmlEscape(map.get("UserEdit"));
            String strGroupDataEdit = StringUtil.htmlEscape(map.get("GroupEdit"));
            
            return TestRestrictions (strUserDataEdit, strGroupDataEdit);
       	}
    
   		// Normal page views get an empty string, so the macro is invisible outside preview.
   		return "";
    }

    /*Macro settings provided, build list of users who can create from this template*/
    private String TestRestrictions (String strUserDataEdit, String strGroupDataEdit) {
        // Errors are appended here first; any error leaves results non-empty, which skips the
        // summary and returns only the errors.
        StringBuilder results = new StringBuilder();
        // Remains true only when both UserEdit and GroupEdit are null or empty.
        boolean isNoRestrictions = true;
        ArrayList<String> lstUsers  = new ArrayList<String>();
        ArrayList<String> lstGroups = new ArrayList<String>();
        
        if (strUserDataEdit != null && !strUserDataEdit.isEmpty()) {
            isNoRestrictions = false;
            
            // Pieces are trimmed after splitting on commas, so "alice, bob" yields "alice" and
            // "bob". An inner empty piece from ",," is still looked up, and a repeated valid name
            // is listed twice.
            for (String line : strUserDataEdit.split(",")) {
            	line = line.trim();
                if (isValidUserName(line)) {
                	lstUsers.add(line);
                }
                else {
                    /*User not found, add it to the list of problem users*/
                    results.append("<p>");
                    // The escaped name fills the message argument, so it is shown as it will
                    // appear in the output.
                    results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.username", line));
                    results.append("</p>");
                }
            }
        }
        
        if (strGroupDataEdit != null && !strGroupDataEdit.isEmpty()) {
            isNoRestrictions = false;
            
            for (String line : strGroupDataEdit.split(",")) {
            	line = line.trim();
                if (isValidGroupName(line)) {
                	lstGroups.add(line);
                }
                else {
                    /*Group not found, add it to the list of problem groups*/
                    results.append("<p>");
                    results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.groupname", line));
                    results.append("</p>");
                }
            }
        }
        
        // The no-restrictions text is returned bare, without a paragraph wrapper.
        if (isNoRestrictions) {
            return i18nResolver.getText("net.syrolix.confluence-blog-tools.no-restrictions");
        }
        else if (results.length() == 0) {
            /*No errors, output page restrictions*/
            if (!lstUsers.isEmpty())
        	{
        		results.append("<p>");
                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.users-can-create"));
                results.append("</p><p>");
                // Renders as "[alice, bob]" through ArrayList.toString, using the escaped names.
                results.append(lstUsers.toString());
                results.append("</p>");
        	}
            
        	if (!lstGroups.isEmpty())
        	{
        		results.append("<p>");
                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.groups-can-create"));
                results.append("</p><p>");
                results.append(lstGroups.toString());
                results.append("</p>");
        	}
        }
        
        return results.toString();
    }
    
    /** Validates user exists. */
    private boolean isValidUserName(String username)
    {
		// Unescaping restores the typed name for the lookup; a null result marks the user as
		// unknown.
		ConfluenceUser user = userAccessor.getUserByName(StringUtil.htmlUnescape(username));
		return user != null;
    }
    
    /** Validates group exists. */
    private boolean isValidGroupName(String group)
    {
		// Same unescape-then-lookup rule as for users; only non-null matters.
		Group foundGroup = userAccessor.getGroup(StringUtil.htmlUnescape(group));
		return foundGroup != null;
    }
    
	@Override
	public BodyType getBodyType() 
	{
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() 
	{
		// Inline output keeps the listing inside surrounding text.
		return OutputType.INLINE;
	}

}
