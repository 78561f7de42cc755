/*
 * Implements a Confluence macro that, when the page is rendered as a preview, checks
 * comma-separated user and group names from its parameters against the user directory. It then
 * shows either one error paragraph per unknown name or a summary of who may edit, or view and
 * edit, the page. Other renders show a fixed informational warning. execute checks the license
 * first, reads and escapes the parameters, and hands them to TestRestrictions. TestRestrictions
 * fills four lists through isValidUserName and isValidGroupName and builds the HTML.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Has no state of its own besides the injected services and logger, so each execute call starts
 * from fresh local lists.
 */
public class PageRestrictionsMacro implements Macro {
    private final UserAccessor userAccessor;
    private final I18nResolver i18nResolver;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    PageRestrictionsMacro(
    		@ComponentImport UserAccessor userAccessor,
    		@ComponentImport I18nResolver i18nResolver,
            LicenseCheck licenseCheck,
            ConfluenceUtilities confluenceUtilities
            ) {
        this.userAccessor = userAccessor;
        this.i18nResolver = i18nResolver;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    @Override
    public String execute(Map<String, String> map, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
    	
        // The license gate runs before anything else, so an unlicensed install shows only the
        // warning, whatever the output type or parameters.
        if (!licenseCheck.isLicenseOK()) {
        	return this.confluenceUtilities.warningMessage
        			(
        					this.i18nResolver.getText("net.syrolix.confluence-blog-tools.plugin-name"),
        					this.i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.license"),
        					conversionContext
        			);
        }

        // Only the "preview" output type (compared without regard to case) runs the directory
        // lookups; every other render falls through to the fixed label and message warning below.
        if (conversionContext.getOutputType().equalsIgnoreCase("preview")) {
           
            // Restrictions is not escaped because it is only compared against a fixed string and
            // never written out.
            String strRestrictions 		= map.get("Restrictions");
            // The name lists are HTML-escaped here, before they are split or written into the
            // output; the lookups unescape each name.
            String strUserDataEdit      = StringUtil.htmlEscape(map.get("UserEdit"));
            String strGroupDataEdit     = StringUtil.htmlEscape(map.get("GroupEdit"));
            String strUserDataView      = StringUtil.htmlEscape(map.get("UserView"));
            String strGroupDataView     = StringUtil.htmlEscape(map.get("GroupView"));
            
            return TestRestrictions (strRestrictions, strUserDataEdit, strGroupDataEdit, strUserDataView, strGroupDataView);
        	
        }
        
        return 
        		this.confluenceUtilities.warningMessage
        		(
            			this.i18nResolver.getText("net.syrolix.confluence-blog-tools.page-restrictions.label"),
            			this.i18nResolver.getText("net.syrolix.confluence-blog-tools.page-restrictions.macro-message"),
            			conversionContext
        		)
        		;
        
    }

    /*Macro settings provided, build list of users who can edit/view the page*/
    private String TestRestrictions (String strRestrictions, String strUserDataEdit, String strGroupDataEdit, String strUserDataView, String strGroupDataView) {
        // results first collects error paragraphs; if any were appended, its non-zero length later
        // suppresses the summary, so the output is either all errors or all summary.
        StringBuilder results = new StringBuilder();
        // Stays true only if every list that is processed is null or empty; the view lists count
        // only when bProcessViewers is set.
        boolean isNoRestrictions = true;
        // Only this exact, case-sensitive value turns on the viewer lists. Any other value, or none,
        // is treated as edit-only, and the UserView and GroupView fields are then ignored entirely.
        boolean bProcessViewers  = "Viewing and editing restricted".equals(strRestrictions);
        ArrayList<String> lstUserEdit  = new ArrayList<String>();
        ArrayList<String> lstUserView  = new ArrayList<String>();
        ArrayList<String> lstGroupEdit = new ArrayList<String>();
        ArrayList<String> lstGroupView = new ArrayList<String>();
        
        // These log the values after escaping, so names appear here in their escaped form.
        logger.info("Restrictions: " 		+ strRestrictions);
        logger.info("Users Edit: " 			+ strUserDataEdit);
        logger.info("Users View: " 			+ strUserDataView);
        logger.info("Group Edit: " 			+ strGroupDataEdit);
        logger.info("Group View: " 			+ strGroupDataView);
        
        if (strUserDataEdit != null && !strUserDataEdit.isEmpty()) {
            isNoRestrictions = false;
            
            // String.split drops trailing empty pieces but keeps inner ones: "alice,,bob," gives
            // "alice", "", "bob", so the empty middle entry is looked up like any name. A
            // duplicate name that is valid is added twice.
            for (String line : strUserDataEdit.split(",")) {
            	line = line.trim();
                if (isValidUserName(line)) {
                	lstUserEdit.add(line);
                }
                else {
                    /*User not found, add it to the list of problem users*/
                    results.append("<p>");
                    // The escaped, trimmed name is passed as the message argument, so it appears
                    // in the error exactly as it will in the output.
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
                	lstGroupEdit.add(line);
                }
                else {
                    /*Group not found, add it to the list of problem groups*/
                    results.append("<p>");
                    results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.groupname", line));
                    results.append("</p>");
                }
            }
            
        }
        
        if (bProcessViewers) {
        	
            if (strUserDataView != null && !strUserDataView.isEmpty()) {
                isNoRestrictions = false;
                
                for (String line : strUserDataView.split(",")) {
                	line = line.trim();
                	// The match is exact and case-sensitive on the escaped, trimmed text, and
                	// lstUserEdit holds only valid names. UserEdit "alice" with UserView "alice,
                	// bob" gives lstUserView [bob]. A name that failed as an editor is looked up
                	// again here and reported a second time.
                	if (!lstUserEdit.contains(line)) // only get viewers that are not editors
                	{
	                    if (isValidUserName(line)) {
	                	    lstUserView.add(line);
	                    }
	                    else {
	                        /*User not found, add it to the list of problem users*/
	                        results.append("<p>");
	                        results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.username", line));
	                        results.append("</p>");
	                    }
                	}
                }
                
            }
            
            if (strGroupDataView != null && !strGroupDataView.isEmpty()) {
                isNoRestrictions = false;
                
                for (String line : strGroupDataView.split(",")) {
                	line = line.trim();
                	if (!lstGroupEdit.contains(line)) // only get viewers that are not editors
                	{
	                    if (isValidGroupName(line)) {
	                	    lstGroupView.add(line);
	                    }
	                    else {
	                        /*Group not found, add it to the list of problem groups*/
	                        results.append("<p>");
	                        results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.groupname", line));
	                        results.append("</p>");
	                    }
                	}
                }
                
            }

        }
        
        // The no-restrictions text is returned on its own, without any paragraph wrapper.
        if (isNoRestrictions) {
            return i18nResolver.getText("net.syrolix.confluence-blog-tools.no-restrictions");
            
        }
        else if (results.length() == 0) {
        	
            /*No errors, output page restrictions*/
        	
        	if (bProcessViewers)
        	{
        		// When viewing is restricted, the summary opens with the no-access line, and
        		// editors are labelled as able to both view and edit, since viewers who are also
        		// editors were left out of the view lists.
        		results.append("<p>");
                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.everyone-no-access"));
                results.append("</p>");
                
        		if (!lstUserEdit.isEmpty())
        		{
	        		results.append("<p>");
	                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.users-can-view-edit"));
	                results.append("</p><p>");
	                // ArrayList.toString writes the names as "[alice, bob]", with brackets and
	                // comma-space separators.
	                results.append(lstUserEdit.toString());
	                results.append("</p>");
        		}

        		if (!lstGroupEdit.isEmpty())
        		{
	        		results.append("<p>");
	                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.groups-can-view-edit"));
	                results.append("</p><p>");
                    results.append(lstGroupEdit.toString());
                    results.append("</p>");
        		}
        		
        		if (!lstUserView.isEmpty())
        		{
	        		results.append("<p>");
	                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.users-can-view"));
	                results.append("</p><p>");
                    results.append(lstUserView.toString());
                    results.append("</p>");
        		}
        		
        		if (!lstGroupView.isEmpty())
        		{
	        		results.append("<p>");
	                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.groups-can-view"));
	                results.append("</p><p>");
                    results.append(lstGroupView.toString());
                    results.append("</p>");
        		}
        	}
        	else
        	{
        		// In the edit-only case no viewer sections exist; the page is described as
        		// viewable by everyone, followed by the optional editor sections.
        		results.append("<p>");
                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.everyone-can-view"));
                results.append("</p>");
                
        		if (!lstUserEdit.isEmpty())
        		{
	        		results.append("<p>");
	                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.users-can-edit"));
	                results.append("</p><p>");
	                results.append(lstUserEdit.toString());
	                results.append("</p>");
        		}
        		
        		if (!lstGroupEdit.isEmpty())
        		{
	        		results.append("<p>");
	                results.append(i18nResolver.getText("net.syrolix.confluence-blog-tools.groups-can-edit"));
	                results.append("</p><p>");
                    results.append(lstGroupEdit.toString());
                    results.append("</p>");
        		}
        	}
        }
        
        return results.toString();
    }

    /** Validates user exists. */
    private boolean isValidUserName(String username)
    {
		// Unescaping undoes the escape done in execute, so the directory is queried with the name
		// as typed, while the lists keep the escaped form for output.
		ConfluenceUser user = userAccessor.getUserByName(StringUtil.htmlUnescape(username));
		return user != null;
    }
    
    /** Validates group exists. */
    private boolean isValidGroupName(String group)
    {
		// A group counts as valid only when the lookup returns a non-null Group; the group itself
		// is not kept.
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
		// Inline output lets the summary or errors sit inside surrounding text.
		return OutputType.INLINE;
	}

}
