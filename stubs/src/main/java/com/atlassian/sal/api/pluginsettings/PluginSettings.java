// Stand-in for the host's API: a plugin's stored settings.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    /** The stored value, or null when none. */
    Object get(String key);

    /** Stores a value and returns the one it replaced; a null value removes the key. */
    Object put(String key, Object value);

    /** Removes the key and returns the value it held. */
    Object remove(String key);
}
