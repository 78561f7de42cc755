/*
 * Callback for handleMacroDefinitions that records the body text of the first macro whose name
 * matches and ignores later matches. Because macroBody stays empty when nothing matches, callers
 * check found to tell "no macro" apart from "empty body".
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

public class MacroHandler implements MacroDefinitionHandler {
	private final String macroName;
	private String macroBody;
	public boolean found; 
	
	public MacroHandler(String macroName) {
		this.found = false;
		this.macroName = macroName;
		this.macroBody = "";
	}
	
	public String getMacroBody() {
		return macroBody;
	}

	@Override
	public void handle(MacroDefinition macroDefinition) {
		if (!this.found && this.macroName.equals(macroDefinition.getName())) {
			this.found = true;
			this.macroBody = macroDefinition.getBodyText();
		}
	}
}
