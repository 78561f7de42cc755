/*
 * Renders a body-less block macro whose only visible effect is license feedback: the parameters
 * and body are ignored, and the injected resolver and utilities are used only to build the warning
 * text.
 */
package net.syrolix.blogtools.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;

import org.springframework.beans.factory.annotation.Autowired;

/* Renders nothing when licensed, otherwise a license warning */
public class PageToBlogMacro implements Macro {

    private final I18nResolver i18nResolver;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;

    @Autowired
    public PageToBlogMacro
    (
    		@ComponentImport I18nResolver i18nResolver,
    		LicenseCheck licenseCheck, 
    		ConfluenceUtilities confluenceUtilities
    )
    {
        this.i18nResolver = i18nResolver;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    @Override
	public String execute(Map<String, String> map, String body, ConversionContext conversionContext) throws MacroExecutionException 
	{
        // An empty string leaves no trace on a licensed page.
        if (this.licenseCheck.isLicenseOK())
        	return "";
        else 
            return this.confluenceUtilities.warningMessage
            		(
	        				    				
	            				this.i18nResolver.getText("net.syrolix.confluence-blog-tools.plugin-name"),
	            				this.i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.license"),
	            				conversionContext
            				
            		);
	}

	@Override
	public BodyType getBodyType() 
	{
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() 
	{
		// Block output places any warning on its own line rather than inside text.
		return OutputType.BLOCK;
	}
}
