package net.syrolix.blogtools;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestrictedTemplateServlet extends HttpServlet {
    
    private final UserAccessor userAccessor;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;
    private final Logger logger = LoggerFactory.getLogger(RestrictedTemplateServlet.class);
    private static final AtomicLong usageCount = new AtomicLong();

    @Inject
    public RestrictedTemplateServlet(@ComponentImport UserAccessor userAccessor, ConfluenceUtilities confluenceUtilities, LicenseCheck licenseCheck) {
        this.userAccessor = userAccessor;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        
        String restrictions = request.getParameter("restrictions");
        String remoteUser = request.getRemoteUser();

        // Run through the Criteria:
        // 1. Plugin is licensed
        if(!licenseCheck.isLicenseOK()) {
            response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
            return;
            
        // 2. Confluence is not in Read-Only mode
        } else if (confluenceUtilities.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;

        // 3. Remote user is not Anonymous
        } else if(remoteUser == null || remoteUser.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            logger.info("Anonymous user - Unauthorised");
            return;
        
        } // if..else..
        
        usageCount.incrementAndGet();

        // No restrictions given, so the remote user can edit
        if(restrictions == null || restrictions.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_OK);
            logger.info("No restrictions - Authorised");
            return;
        }
        
        // restrictions was provided... start with user...
        logger.info(restrictions);
        Matcher matcher = BlogToolsConstants.userEditPattern_m.matcher(restrictions);
        if(matcher.find()) {
            logger.info("matched User regex");
            if (ProcessUserRestrictions(remoteUser, matcher.group(1))) {
                // Success - stop processing here...
                response.setStatus(HttpServletResponse.SC_OK);
                logger.info("User in UserEdit - Authorised");
                return;
            }
        }
        
        // Group Restrictions next...
        matcher = BlogToolsConstants.groupEditPattern_m.matcher(restrictions);
        if(matcher.find()) {
            logger.info("matched Group regex");
            if (ProcessGroupRestrictions(remoteUser, matcher.group(1))) {
                // Success - stop processing here...
                response.setStatus(HttpServletResponse.SC_OK);
                logger.info("User in GroupEdit - Authorised");
                return;
            }
        }
        
        // If we make it this far, the user should not be able to edit this page...
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        logger.info("User did not match - Unauthorised");

    } // doPost()

    public static Long getUsageCount() {
        return usageCount.getAndSet(0);
    } // getUsageCount()

    private boolean ProcessUserRestrictions(String user, String names) {
        logger.info(names);
        String[] nameList = names.split(",");
        for(String name : nameList) {
            // remove leading and trailing spaces
            name = name.trim();
            if(name.equals(user)) {
                return true;
            } // if()
        } // for
        return false;
    } // ProcessUserRestrictions()

    private boolean ProcessGroupRestrictions(String user, String names) {
        logger.info(names);
        String[] nameList = names.split(",");
        List<String> groups = userAccessor.getGroupNamesForUserName(user);

        // Find out if our user is in any of the groups we're interested in
        for(String name : nameList) {
            // remove leading and trailing spaces
            name = name.trim();
            if(groups.contains(name)) {
                return true;
            } // if()
        } // for
        return false;
    } // ProcessGroupRestrictions()
} // class RestrictedTemplateServlet
