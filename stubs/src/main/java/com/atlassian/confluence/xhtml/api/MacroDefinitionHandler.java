// Stand-in for the host's API: visits each macro of a storage body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}
