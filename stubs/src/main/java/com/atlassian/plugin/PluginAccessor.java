// Stand-in for the host's API: the plugins the stand-in host has loaded.
package com.atlassian.plugin;

import java.util.List;

public class PluginAccessor {
    private final List<Plugin> plugins;

    public PluginAccessor(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public Plugin getPlugin(String key) {
        return plugins.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Every loaded plugin is enabled in the stand-in host. */
    public Plugin getEnabledPlugin(String key) {
        return getPlugin(key);
    }
}
