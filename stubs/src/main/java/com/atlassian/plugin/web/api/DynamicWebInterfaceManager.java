// Stand-in for the host's API: the web sections the loaded plugins declare.
package com.atlassian.plugin.web.api;

import com.atlassian.plugin.ModuleDescriptor;

import java.util.List;
import java.util.stream.Collectors;

public class DynamicWebInterfaceManager {
    private final List<ModuleDescriptor> modules;

    public DynamicWebInterfaceManager(List<ModuleDescriptor> modules) {
        this.modules = modules;
    }

    /** The web-section modules at the location, in the order their plugins were loaded. */
    public List<ModuleDescriptor> getSections(String location) {
        return modules.stream().filter(m -> m.getType().equals("web-section")
                && location != null && location.equals(m.getAttributes().get("location"))).collect(Collectors.toList());
    }
}
