/*
 * Reports the plugin license state to a GET request through the status code alone: 200 when the
 * license check passes and 402 otherwise, with no response body.
 */
package net.syrolix.blogtools;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.syrolix.common.LicenseCheck;

@SuppressWarnings({"RedundantThrows"})
public class PluginLicenseServlet extends HttpServlet
{
    private final LicenseCheck licenseCheck;

    @Inject
    public PluginLicenseServlet(final LicenseCheck licenseCheck)
    {
        this.licenseCheck = licenseCheck;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        if (licenseCheck.isLicenseOK())
            resp.setStatus(200);
        else resp.setStatus(402);
    }
}
