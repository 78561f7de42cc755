// Stand-in for the host's API: the host's version number.
package com.atlassian.confluence.util;

public class GeneralUtil {
    public static String getVersionNumber() {
        return "8.5.0";
    }
}
