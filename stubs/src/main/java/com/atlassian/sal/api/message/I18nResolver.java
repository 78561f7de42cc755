// Stand-in for the host's API: the plugin's texts from its i18n resource.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

public class I18nResolver {
    private final Properties texts;

    public I18nResolver(Properties texts) {
        this.texts = texts;
    }

    /** The text for the key with {0}, {1}... filled in; the key itself when there is no text. */
    public String getText(String key, Serializable... arguments) {
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        return arguments.length == 0 ? text : MessageFormat.format(text, (Object[]) arguments);
    }
}
