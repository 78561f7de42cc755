// Stand-in for the host's API: a plugin licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    /** What is wrong with the licence, or none when it is valid. */
    Option<LicenseError> getError();

    boolean isEvaluation();
}
