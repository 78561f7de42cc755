// Stand-in for the host's API: gives each settings key its stored settings.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {

    private static final String GLOBAL_KEY = "";

    private final Map<String, PluginSettings> settingsByKey = new ConcurrentHashMap<>();

    /** The settings of a key (null means the global settings); the same key always gives the same settings. */
    public PluginSettings createSettingsForKey(String key) {
        return settingsByKey.computeIfAbsent(key == null ? GLOBAL_KEY : key, k -> new InMemoryPluginSettings());
    }

    private static final class InMemoryPluginSettings implements PluginSettings {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            if (value == null) {
                return values.remove(key);
            }
            return values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
