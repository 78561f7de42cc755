/*
 * Stores plugin settings as strings in the Confluence settings store. Each type gets three
 * methods: add writes a default only when the key is absent, set always overwrites, and get parses
 * the stored string back. Because add never touches an existing value, it can seed defaults
 * without clobbering saved values. Booleans, longs and instants are written in their toString form
 * and read with the matching valueOf or parse, while lists are joined with a delimiter. Missing
 * keys read as "" for strings, null for boolean, long and instant, and an empty list for lists.
 */
package net.syrolix.common;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class AppConfigSettings {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Scoped to the plugin key from the license manager, so every key used here shares that one
     * namespace.
     */
    private final PluginSettings pluginSettings;
    /**
     * Separator for list values; an element that itself contains this character reads back as
     * several elements.
     */
    private final String delimiter = "±";

    /**
     * Injects the PluginSettingsFactory component.
     *
     * @param pluginSettingsFactory Factory Object
     * @param pluginLicenseManager  License Manager Object
     */
    @Autowired
    public AppConfigSettings(@ComponentImport final PluginSettingsFactory pluginSettingsFactory,
                             @ComponentImport final PluginLicenseManager pluginLicenseManager) {

        /* Needed to store settings in Confluence application */
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(pluginLicenseManager.getPluginKey());

    }


    /**
     * Seeds a default: a key is treated as absent only when the store returns null, so an existing
     * value, even an empty string, is kept.
     */
    public void addString(String key, String defaultValue) {
        logger.info("Key: {} Default: {}", key, defaultValue);
        if (this.pluginSettings.get(key) == null) {
            this.pluginSettings.put(key, defaultValue);
            logger.info("Adding Key: {} Data: {}", key, defaultValue);
        }
    }

    public void setString(String key, String newData) {
        logger.info("Setting Key: {} Data: {}", key, newData);
        this.pluginSettings.put(key, newData);
    }

    public String getString(String key) {
        // The cast relies on the stored value being a String, which holds for everything this
        // class writes.
        String value = (String) this.pluginSettings.get(key);
        if (value == null) {
            return "";
        }
        return value;
    }

    public void addBoolean(String key, Boolean defaultValue) {
        logger.info("Key: {} Default: {}", key, defaultValue);
        if (this.pluginSettings.get(key) == null) {
            this.pluginSettings.put(key, Boolean.toString(defaultValue));
            logger.info("Adding Key: {} Data: {}", key, defaultValue);
        }
    }

    public void setBoolean(String key, Boolean newData) {
        logger.info("Setting Key: {} Data: {}", key, newData);
        this.pluginSettings.put(key, Boolean.toString(newData));
    }

    @Nullable
    public Boolean getBoolean(String key) {
        String value = (String) this.pluginSettings.get(key);
        if (value == null) {
            logger.error("Key not found: {}", key);
            return null;
        }
        // Any text other than "true", ignoring case, reads as false under Boolean.valueOf.
        return Boolean.valueOf(value);
    }

    public void addLong(String key, Long defaultValue) {
        logger.info("Key: {} Default: {}", key, defaultValue);
        if (this.pluginSettings.get(key) == null) {
            this.pluginSettings.put(key, Long.toString(defaultValue));
            logger.info("Adding Key: {} Data: {}", key, defaultValue);
        }
    }

    public void setLong(String key, Long newData) {
        logger.info("Setting Key: {} Data: {}", key, newData);
        this.pluginSettings.put(key, Long.toString(newData));
    }

    @Nullable
    public Long getLong(String key) {
        String value = (String) this.pluginSettings.get(key);
        if (value == null) {
            logger.error("Key not found: {}", key);
            return null;
        }
        // A stored value that is not a decimal long makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(value);
    }

    public void addInstant(String key, Instant defaultValue) {
        logger.info("Key: {} Default: {}", key, defaultValue);
        if (this.pluginSettings.get(key) == null) {
            this.pluginSettings.put(key, defaultValue.toString());
            logger.info("Adding Key: {} Data: {}", key, defaultValue);
        }
    }

    public void setInstant(String key, Instant newData) {
        logger.info("Setting Key: {} Data: {}", key, newData);
        this.pluginSettings.put(key, newData.toString());
    }

    @Nullable
    public Instant getInstant(String key) {
        String value = (String) this.pluginSettings.get(key);
        if (value == null) {
            logger.error("Key not found: {}", key);
            return null;
        }
        // Instant.parse reads the ISO-8601 form that Instant.toString wrote in addInstant and
        // setInstant.
        return Instant.parse(value);
    }

    public void addList(String key, List<String> defaultValue) {
        logger.info("Key: {} Default: {}", key, defaultValue);
        if (this.pluginSettings.get(key) == null) {
            // Joins the elements, so ["a","b"] is stored as "a±b".
            this.pluginSettings.put(key, String.join(this.delimiter, defaultValue));
            logger.info("Adding Key: {} Data: {}", key, String.join(this.delimiter, defaultValue));
        }
    }

    public void setList(String key, List<String> newData) {
        logger.info("Setting Key: {} Data: {}", key, newData);
        this.pluginSettings.put(key, String.join(this.delimiter, newData));
    }

    public List<String> getList(String key) {
        String values = (String) this.pluginSettings.get(key);
        if (values == null) {
            logger.error("Key not found: {}", key);
            return new LinkedList<>();
        }
        // Empty pieces are dropped: ["a","","b"] is stored as "a±±b" and reads back as ["a","b"].
        // An empty list is stored as "" and reads back empty rather than as one empty string.
        return Arrays.stream(values.split(this.delimiter)).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }


}
