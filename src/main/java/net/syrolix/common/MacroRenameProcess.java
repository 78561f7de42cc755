/*
 * Rewrites every page found by a CQL macro search as a background task, so that macros with one
 * name carry another, optionally editing or adding parameters on the way. run makes the given user
 * the thread's current user, walks the search result pages through ContentManager, and passes each
 * page's storage-format body to replaceMacroName. That method runs the inner MacroRenamer over
 * each macro in the body through XhtmlContent. The renamer reads the outer instance's settings and
 * flags whether it changed anything, and only changed bodies are saved as a new page version with
 * a comment naming the app.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

import oshi.util.tuples.Pair;
import oshi.util.tuples.Triplet;

public class MacroRenameProcess implements Runnable {

	/**
	 * One renamer is made per page body, so modified_m reports changes for that page only; it
	 * turns true on the first matching macro and never resets.
	 */
	public class MacroRenamer implements MacroDefinitionReplacer {
		public boolean modified_m = false;

		@Override
		public String replace(MacroDefinition macroDefinition) throws XhtmlException {
			String name = macroDefinition.getName();
			Map<String, String> params = macroDefinition.getParameters();
			Map<String, Object> typedParams = macroDefinition.getTypedParameters();

			// Macro names compare case-insensitively; a macro that does not match is still
			// serialised back to storage below, unchanged.
			if (name.equalsIgnoreCase(oldMacroName_m)) {
				// If a parameter name is provided, macro must contain that parameter to be renamed
				if (paramExist_m == null || params.containsKey(paramExist_m)) {
					macroDefinition.setName(newMacroName_m);
					if( replaceValues_m != null ) {
						for (Triplet<String, String, String> entry : replaceValues_m) {
							String key = entry.getA();
							if (params.containsKey(key)) {
								String value = params.get(key);
								value = value.replace(entry.getB(), entry.getC());
								params.put(key, value);
								// Both maps are written and set back so the plain and typed
								// parameter views stay in step.
								typedParams.put(key, value);
							}
						}
						macroDefinition.setTypedParameters(typedParams);
						macroDefinition.setParameters(params);
					}
					if (addParams_m != null) {
						for (Pair<String, String> entry : addParams_m) {
							// Added parameters are applied after the replacements and overwrite
							// any existing value with the same name.
							params.put(entry.getA(), entry.getB());
							typedParams.put(entry.getA(), entry.getB());
						}
						macroDefinition.setTypedParameters(typedParams);
						macroDefinition.setParameters(params);
					}
					modified_m = true;
				}
			}
			// The returned storage text takes the macro's place in the body, so every macro on the
			// page passes through this conversion.
			return xhtmlContent_m.convertMacroDefinitionToStorage(macroDefinition, conversionContext_m );
		}
	}
	
  private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());
  private final String oldMacroName_m;
  private final String newMacroName_m;
  private final String paramExist_m;
  private final List<Pair<String, String>> addParams_m; // field name, field value
  private final List<Triplet<String, String, String>> replaceValues_m;
  private final XhtmlContent xhtmlContent_m;
  private final ConversionContext conversionContext_m;
  private final String appName_m;
  private final ConfluenceUser user_m;

  /**
   * A null paramExist, addParams or replaceValues switches off that step; the XhtmlContent
   * component is fetched from the container here, not injected.
   */
  public MacroRenameProcess( String oldMacroName, String newMacroName, String paramExist, List<Pair<String, String>> addParams, List<Triplet<String, String, String>> replaceValues, ConfluenceUser user, String appName ) {
    xhtmlContent_m = (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
    conversionContext_m = new DefaultConversionContext( new RenderContext());
    oldMacroName_m = oldMacroName;
    newMacroName_m = newMacroName;
    paramExist_m = paramExist;
    addParams_m = addParams;
    replaceValues_m = replaceValues;
    user_m = user;
    appName_m = appName;
  }

  @Override
  public void run() {
    SearchPageResponse<Content> searchResults;
    // Run as the given user, and hand the thread back with the user it had
    ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
    AuthenticatedUserThreadLocal.set(user_m);
    logger_m.info("Renaming {} macro to {}",oldMacroName_m, newMacroName_m);
    logger_m.info("Running as User: {}",user_m.getName());
    try {
      // The macro name goes inside single quotes in the CQL query, and results come back a page at
      // a time.
      searchResults = ContentManager.startSearch("macro = '" + oldMacroName_m + "'");
      // Keeps fetching while ContentManager hands back a non-null, non-empty page of results.
      while( (searchResults != null) && (searchResults.size() > 0) ) {
        Iterator<Content> it = searchResults.getResults().iterator();
        while (it.hasNext()) {
          Content content = it.next();
          String pageName = content.getTitle();
          logger_m.info("Renaming macros on page: {} of type {}",pageName,content.getType());
          // Works on the storage representation; a null from replaceMacroName means nothing
          // changed or the conversion failed, and the page is left as it is.
          String newBody = replaceMacroName(content.getBody().get(ContentRepresentation.STORAGE).getValue());
          if ( newBody != null ) {
            String versionComment = oldMacroName_m + " renamed to " + newMacroName_m + " by " + appName_m;
            ContentManager.savePageVersion(content, user_m, versionComment, newBody, false, true);
          }
        }
        searchResults = ContentManager.nextSearch(searchResults);
      }
    } catch (Exception e) {
      // The catch sits outside both loops, so one failure ends the run and the remaining pages are
      // not visited.
      logger_m.error("Error renaming macro: " + e.getMessage());
    } finally {
      AuthenticatedUserThreadLocal.set(previousUser);
    }
    logger_m.info("Process Complete");
  }

  @Nullable
  public String replaceMacroName( String pageBody ) {
    MacroRenamer renamer = new MacroRenamer();
    try {
      String newBody = xhtmlContent_m.replaceMacroDefinitionsWithString(pageBody, conversionContext_m, renamer );
      // An unchanged body returns null so that run skips the save instead of writing an identical
      // version.
      if( !renamer.modified_m )
        return null;
      return newBody;
    } catch (Exception e) {
      logger_m.error(e.getMessage());
      return null;
    }
  }
}
