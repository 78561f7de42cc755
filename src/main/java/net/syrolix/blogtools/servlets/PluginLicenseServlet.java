/*
 * Reports the licence state over GET without requiring login: status 200 when LicenseCheck accepts
 * the licence and 402 otherwise, with an empty body.
 */
package net.syrolix.blogtools.servlets;

import com.atlassian.annotations.security.AnonymousSiteAccess;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.syrolix.common.LicenseCheck;

import org.springframework.beans.factory.annotation.Autowired;

public class PluginLicenseServlet extends HttpServlet {

    private final LicenseCheck licenseCheck;

    @Autowired
    public PluginLicenseServlet( LicenseCheck licenseCheck) {

        this.licenseCheck = licenseCheck;
    }

    /**
     * The 402 matches the status the licensed POST handlers send when the same check fails.
     */
    @AnonymousSiteAccess
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (licenseCheck.isLicenseOK()) {
            response.setStatus(200);
        }
        else {
            response.setStatus(402);
        }
    }
}
