// Stand-in for the host's API: a loaded plugin and its modules.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private final Date dateLoaded = new Date();
    private final List<ModuleDescriptor> moduleDescriptors = new ArrayList<>();

    public Plugin(String key, String name, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public Date getDateLoaded() {
        return dateLoaded;
    }

    public List<ModuleDescriptor> getModuleDescriptors() {
        return moduleDescriptors;
    }

    public ModuleDescriptor getModuleDescriptor(String moduleKey) {
        return moduleDescriptors.stream().filter(m -> m.getKey().equals(moduleKey)).findFirst().orElse(null);
    }
}
