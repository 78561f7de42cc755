/*
 * Renders as an empty block-level macro with no body while the plugin license is valid, and
 * otherwise as a warning that carries the plugin name and a localized invalid-license message.
 */
package net.syrolix.blogtools;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import javax.inject.Inject;

import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;

public class PageToBlogMacro implements Macro {
    private final I18nResolver i18nResolver;
    private final LicenseCheck licenseCheck;
    private final ConfluenceUtilities confluenceUtilities;

    @Inject
    public PageToBlogMacro(@ComponentImport I18nResolver i18nResolver, LicenseCheck licenseCheck, ConfluenceUtilities confluenceUtilities)
    {
        this.i18nResolver = i18nResolver;
        this.licenseCheck = licenseCheck;
        this.confluenceUtilities = confluenceUtilities;
    }

    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {

        // The license is checked on every render, so the output changes as soon as the license
        // state does, without the page being edited.
        if (licenseCheck.isLicenseOK()) {
            return "";
        }
        else
            return confluenceUtilities.warningMessage(BlogToolsConstants.pluginName_m,
                                                      i18nResolver.getText("net.syrolix.confluence-blog-tools.invalid.license"),
                                                      conversionContext);
    }

    @Override
    public BodyType getBodyType() {
        // NONE means the macro takes no body, and execute does not read bodyContent.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
