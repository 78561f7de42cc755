// Stand-in for the host's API: a plugin's view of its own licence.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    String getPluginKey();

    /** The installed licence, or none when no licence is installed. */
    Option<PluginLicense> getLicense();
}
