// Stand-in for the host's API: one module of a plugin's descriptor.
package com.atlassian.plugin;

import java.util.Map;

public class ModuleDescriptor {
    private final Plugin plugin;
    private final String type;
    private final String key;
    private final Map<String, String> attributes;

    public ModuleDescriptor(Plugin plugin, String type, String key, Map<String, String> attributes) {
        this.plugin = plugin;
        this.type = type;
        this.key = key;
        this.attributes = attributes;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String getPluginKey() {
        return plugin.getKey();
    }

    public String getKey() {
        return key;
    }

    public String getCompleteKey() {
        return plugin.getKey() + ":" + key;
    }

    /** The module's element name, e.g. servlet, xhtml-macro, web-item, web-section. */
    public String getType() {
        return type;
    }

    /** The module's attributes and the text of its simple child elements, as the descriptor gives them. */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
