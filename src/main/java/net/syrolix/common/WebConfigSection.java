/*
 * A web interface condition that decides whether this plugin's web section is shown. It hides the
 * section when another plugin, loaded earlier, offers a section with the same key at the same
 * location. init reads the section key, location and plugin key from the condition parameters, and
 * shouldDisplay scans the sections registered at that location each time it is asked. Among
 * plugins that guard the same section with this condition, the one loaded first stays visible.
 */
package net.syrolix.common;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WebConfigSection implements Condition {

  private final DynamicWebInterfaceManager webInterfaceManager_m;
  private final PluginAccessor pluginAccessor_m;
  private String sectionKey_m;
  private String sectionLocation_m;
  private String pluginKey_m;

  protected final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

  @Autowired
  public WebConfigSection(
    @ComponentImport DynamicWebInterfaceManager webInterfaceManager,
    @ComponentImport PluginAccessor pluginAccessor) {
    webInterfaceManager_m = webInterfaceManager;
    pluginAccessor_m = pluginAccessor;
  }

  @Override
  public void init(Map<String, String> params) {
    // A missing parameter leaves its field null.
    sectionKey_m = params.get("section.key");
    sectionLocation_m = params.get("section.location");
    pluginKey_m = params.get("plugin.key");
  }
  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    return addWebSection();
  }

  private boolean addWebSection() {

    // Defaults to showing the section; only a strictly earlier duplicate turns it off.
    boolean result = true;

    try {
      Date thisPluginLoadDate = null;

      // This plugin's load date is known only when the plugin is enabled and actually has the
      // section module; otherwise it stays null.
      Plugin thisPlugin = pluginAccessor_m.getEnabledPlugin(pluginKey_m);
      if( thisPlugin != null && thisPlugin.getModuleDescriptor(sectionKey_m) != null ) {
        thisPluginLoadDate = thisPlugin.getDateLoaded();
      }

      Iterator<? extends ModuleDescriptor> descriptorIterator = webInterfaceManager_m.getSections(sectionLocation_m).iterator();
      while( descriptorIterator.hasNext() ) {
        ModuleDescriptor descriptor = descriptorIterator.next();
        // Keys compare case-insensitively, and this plugin's own section is skipped.
        if( !descriptor.getPluginKey().equalsIgnoreCase(pluginKey_m) ) {
          if( descriptor.getKey().equalsIgnoreCase(sectionKey_m)  ) {
            Date otherPluginLoadDate = descriptor.getPlugin().getDateLoaded();
            // When this plugin's date is null, before throws and the catch leaves the section
            // shown; equal load times also keep it shown, since before is strict.
            if( otherPluginLoadDate.before(thisPluginLoadDate) ) {
              result = false;
              break;
            }
          }
        }
      }
    } catch (Exception e ) {
      // Unable to check for an existing web-section; show it
    }
    return result;
  }
}
