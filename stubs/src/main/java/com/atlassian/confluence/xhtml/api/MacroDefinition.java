// Stand-in for the host's API: one macro of a storage body, with its parameters and body.
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private String name;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private Map<String, Object> typedParameters = new LinkedHashMap<>();
    private final String bodyText;
    boolean plainTextBody;

    public MacroDefinition(String name, Map<String, String> parameters, String bodyText) {
        this.name = name;
        this.parameters.putAll(parameters);
        this.typedParameters.putAll(parameters);
        this.bodyText = bodyText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getTypedParameters() {
        return typedParameters;
    }

    public void setTypedParameters(Map<String, Object> typedParameters) {
        this.typedParameters = typedParameters;
    }

    /** The body in storage format, or null for a macro without a body. */
    public String getBodyText() {
        return bodyText;
    }
}
