/*
 * Gates a POST request on license state, read-only mode, the caller's login and a "restrictions"
 * parameter, and answers only with an HTTP status, never a body. doPost runs the checks in a fixed
 * order, and the first one that fails decides the status. When a restrictions string is given, it
 * is matched against two patterns from BlogToolsConstants. The first capture group of each goes to
 * ProcessUserRestrictions or ProcessGroupRestrictions, which compare comma-separated names with
 * the caller's username or group names.
 */
package net.syrolix.blogtools.servlets;

import com.atlassian.annotations.security.LicensedOnly;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RestrictedTemplateServlet extends HttpServlet {

    private final UserAccessor userAccessor;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    public RestrictedTemplateServlet(@ComponentImport final UserAccessor userAccessor,
                                     final ConfluenceUtilities confluenceUtilities,
                                     final LicenseCheck licenseCheck) {
        this.userAccessor = userAccessor;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    @LicensedOnly
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String restrictions = request.getParameter("restrictions");
        String remoteUser = request.getRemoteUser();
        // The order decides the status when several conditions fail: an unlicensed, read-only
        // instance with an anonymous caller gets 402, not 405 or 401.
        if (!licenseCheck.isLicenseOK()) {
            response.setStatus((HttpServletResponse.SC_PAYMENT_REQUIRED));
        } else if (confluenceUtilities.isConfluenceReadOnly()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if (remoteUser == null || remoteUser.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            logger.info("Anonymous user - Unauthorised");
        } else if (restrictions == null || restrictions.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_OK);
            logger.info("No restrictions - Authorised");
        } else {
            logger.info(restrictions);
            Matcher m = BlogToolsConstants.userEditPattern_m.matcher(restrictions);

            // The user check runs first and returns on success, so the 401 below never overwrites
            // the 200. A user pattern that matches without naming the caller still falls through
            // to the group check.
            if (m.find()) {
                logger.info("matched User regex");
                if (this.ProcessUserRestrictions(remoteUser, m.group(1))) {
                    response.setStatus(HttpServletResponse.SC_OK);
                    logger.info("User in UserEdit - Authorised");
                    return;
                }
            }
            m = BlogToolsConstants.groupEditPattern_m.matcher(restrictions);
            if (m.find()) {
                logger.info("matched Group regex");
                if (this.ProcessGroupRestrictions(remoteUser, m.group(1))) {
                    response.setStatus(HttpServletResponse.SC_OK);
                    logger.info("User in GroupEdit - Authorised");
                    return;
                }
            }
            // Reached when neither pattern matches or neither name list contains the caller.
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            logger.info("User did not match - Unauthorised");
        }
    }

    /**
     * Splits on commas, trims each entry and compares exactly and case-sensitively; for "alice,
     * bob" and user "bob", the entry " bob" trims to "bob" and matches.
     */
    private boolean ProcessUserRestrictions(String user, String names) {
        logger.info(names);
        String[] nameList = names.split(",");
        for (String name : nameList) {
            name = name.trim();
            if (name.equals(user)) {
                return true;
            }
        }
        return false;
    }

    private boolean ProcessGroupRestrictions(String user, String names) {
        logger.info(names);
        String[] nameList = names.split(",");
        // Group names are fetched once for the user, and each trimmed entry must equal one of them
        // exactly.
        List<String> groups = userAccessor.getGroupNamesForUserName(user);
        for (String name : nameList) {
            name = name.trim();
            if (groups.contains(name)) {
                return true;
            }
        }
        return false;
    }

}
