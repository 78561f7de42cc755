/*
 * Web condition that shows its item when the instance counts as Data Center according to
 * ConfluenceDCChecker, or when this plugin's own information declares a debug parameter whose
 * value contains "debug". The context map is ignored.
 */
package net.syrolix.common;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DataCenterCondition implements Condition {

    public final PluginLicenseManager pluginLicenseManager_m;
    public final PluginAccessor pluginAccessor_m;
    private final ConfluenceDCChecker confluenceDCChecker;
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Autowired
    public DataCenterCondition(
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport PluginAccessor pluginAccessor,
            ConfluenceDCChecker confluenceDCChecker) {

        this.pluginLicenseManager_m = pluginLicenseManager;
        this.pluginAccessor_m = pluginAccessor;
        this.confluenceDCChecker = confluenceDCChecker;

    }

    private boolean isDebug() {
        // Looks up this plugin by the key from the license manager to read the parameters declared
        // in its plugin information.
        Plugin plugin = pluginAccessor_m.getPlugin(pluginLicenseManager_m.getPluginKey());
        Map<String, String> params = plugin.getPluginInformation().getParameters();
        // A missing parameter means not debug, and a present one counts only if its value contains
        // "debug" anywhere; "debug-on" passes.
        if (params.containsKey("syrolix-debug")) {
            return params.get("syrolix-debug").contains("debug");
        }
        return false;
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // The Data Center check runs first and, when true, skips the plugin lookup.
        return confluenceDCChecker.isDataCenter() || this.isDebug();
    }
}
