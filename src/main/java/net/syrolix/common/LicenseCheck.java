/*
 * Decides whether the plugin may run. It reads the plugin's own licensing flag and, for a paid
 * app, the license held by the plugin license manager, and it logs any problems. The Spring-built
 * instance resolves the plugin from the license manager's key, stores itself in a static field for
 * code that is not injected, and seeds the evaluation-start setting in AppConfigSettings.
 * isLicenseOK is the entry point: it caches a passing result for the rest of the calendar day, and
 * for evaluation licenses it calls evaluationExceededTime, which keeps the first evaluation day in
 * that shared setting. Messages about license problems go through logLicenseError, and all of them
 * share one throttle.
 */
package net.syrolix.common;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseCheck {
  public final PluginLicenseManager pluginLicenseManager_m;
  public final PluginAccessor pluginAccessor_m;
  private final AppConfigSettings appConfigSettings_m;
  private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());

  /**
   * Cached manifest time in epoch milliseconds; 0 means not read yet, so getJarFileTime tries
   * again after a failed read.
   */
  private Long jarFileTime_m = 0L;
  /**
   * Day of the last error that logLicenseError let through; it is shared by every message, so one
   * message suppresses the others.
   */
  private LocalDate lastLogTime_m = null;

  /**
   * Day of the last passing isLicenseOK; failures never set it, so a failing license is checked
   * again on every call.
   */
  private LocalDate lastValidCheckTime_m = null;

  /**
   * Setting key under which the first evaluation day is stored as an epoch-day count.
   */
  private final String key_m = "lc-check";
  private final String pluginName_m;
  private final String pluginKey_m;
  private final Plugin plugin_m;

  /**
   * Set by the constructor to the latest instance; getInstance returns null until Spring has built
   * one.
   */
  private static LicenseCheck thisObject_m;

  @Autowired
  public LicenseCheck(
    @ComponentImport PluginLicenseManager pluginLicenseManager,
    @ComponentImport PluginAccessor pluginAccessor,
    AppConfigSettings appConfigSettings ) {
    pluginLicenseManager_m = pluginLicenseManager;
    appConfigSettings_m = appConfigSettings;
    pluginAccessor_m = pluginAccessor;
    // The key comes from the license manager, so plugin_m is the plugin whose license is checked;
    // the 0 seeded below is the marker that evaluationExceededTime treats as not yet started.
    pluginKey_m = pluginLicenseManager.getPluginKey();
    plugin_m = pluginAccessor.getPlugin(pluginKey_m);
    pluginName_m = plugin_m.getName();

    // Add the eval date (once) to our Config Settings
    appConfigSettings_m.addLong(key_m, 0L);
    thisObject_m = this;
  }
  public static LicenseCheck getInstance() {
    return thisObject_m;
  }

  public String getPluginKey() {
    return pluginKey_m;
  }

  public Plugin getPlugin() { return plugin_m; }

  public Plugin getPlugin( String pluginKey ) {
    return pluginAccessor_m.getPlugin(pluginKey);
  }

  public String getPluginVersion() { return plugin_m.getPluginInformation().getVersion(); }

  private void logLicenseError( String message ) {
    LocalDate now = LocalDate.now();
    // Logs only when nothing has been logged yet or the last log was over a day ago. If the last
    // log was on day D, a call on D+1 is suppressed because D is not before D, and the next log
    // can happen on D+2.
    if(lastLogTime_m == null || lastLogTime_m.isBefore(now.minusDays(1L))) {
      lastLogTime_m = now;
      logger_m.error(message);
    }
  }

  public boolean isLicenseOK() {
    LocalDate now = LocalDate.now();
    // A pass from earlier today is reused; isBefore(last plus one day) holds only on the same
    // calendar day, so the full check runs again from midnight.
    if( lastValidCheckTime_m != null && now.isBefore(lastValidCheckTime_m.plusDays(1L)) ) {
      logger_m.info("License still valid, less than one day");
      return true;
    }

    Map<String, String> params = plugin_m.getPluginInformation().getParameters();
    // Licensing is only enforced when the plugin declares it
    boolean paidApp = false;
    // A missing parameter, or any value other than true in any letter case, leaves the app treated
    // as free.
    if( params.containsKey("atlassian-licensing-enabled") )
      paidApp = params.get("atlassian-licensing-enabled").equalsIgnoreCase("true");

    String pluginVersion = plugin_m.getPluginInformation().getVersion();
    logger_m.info("Confluence Version: {} Plugin Version: {}",GeneralUtil.getVersionNumber(),pluginVersion);
    // Always return true, unless it is a paid/commercial app
    if (!paidApp) {
      lastValidCheckTime_m = now;
      return true;
    }
    try {
      // Having no license at all fails the check; the message is throttled, but the false return
      // is not.
      if (!pluginLicenseManager_m.getLicense().isDefined() ) {
        logLicenseError(pluginName_m + ": Plugin is unlicensed, there is no license installed for this plugin");
        return false;
      }
      // we've got a license, check for issues
      PluginLicense license = pluginLicenseManager_m.getLicense().get();
      if (license.getError().isDefined()) {
        // There is an error, post a message to the Admin console
        LicenseError error = license.getError().get();
        // Matches on the enum constant's name; any error name not listed falls to the default
        // branch and still fails.
        switch (error.name()) {
          case "EXPIRED" -> {
            logLicenseError("Invalid license: Your license of \"" + pluginName_m + "\" has expired. Please use the 'Buy' button to purchase or renew this license.");
            return false;
          }
          case "USER_MISMATCH" -> {
            logLicenseError( "Invalid license: Your \"" + pluginName_m + "\" plugin license User Limit is lower than your Confluence license User Limit. " +
                    "Please upgrade your \"" + pluginName_m + "\" license.");
            return false;
          }
          case "VERSION_MISMATCH" -> {
            logLicenseError("Invalid license: Your license for maintenance of \"" + pluginName_m + "\" is not valid for this Confluence version. " +
                    "Please use the 'Renew' button to renew your license.");
            return false;
          }
          case "TYPE_MISMATCH" -> {
            logLicenseError( "Invalid license: Your \"" + pluginName_m + "\" license does not match the license type on this Confluence installation. " +
                    "Please purchase the correct license.");
            return false;
          }
          default -> {
            logLicenseError("Invalid license: \"" + pluginName_m + "\" Unknown license error.");
            return false;
          }
        }
      } else if (license.isEvaluation()) {
        // Reached only for an evaluation license with no error; a full license with no error goes
        // straight to the pass below.
        if( evaluationExceededTime(now)) {
          logLicenseError("Invalid license: You've exceeded the max number of Evaluation licenses for \"" + pluginName_m+"\". Please use the 'Buy' button to purchase a license.");
          return false;
        }
      }
    } catch (Exception e ){
      // Any failure while reading the license, including a runtime exception from the manager,
      // fails the check and is logged without the daily throttle.
      logger_m.error(e.getMessage());
      return false;
    }
    // Only passing paths reach here, so only a pass sets the daily cache.
    lastValidCheckTime_m = now;
    return true;
  }
  /**
   * Check for an Evaluation period of <=120 days
   * @param now Current time
   * @return true or false if evaluation has expired
   */
  private boolean evaluationExceededTime( LocalDate now ) {
    // milliPerDay works out to 86,400,000 and is used below only as an upper bound on the stored
    // value, not for date arithmetic.
    long milliPerDay = 24*60*60*1000;
    long MAX_EVAL_PERIOD = 120;
    try {
      Long value = appConfigSettings_m.getLong(key_m);
      // Null or the seeded 0 means no evaluation day has been recorded, so today becomes day one
      // and the check passes.
      if (value == null || value == 0L ) {
        appConfigSettings_m.setLong(key_m, now.toEpochDay());
        return false;
      }
      // A stored value above 86,400,000 is far larger than an epoch-day count for the present era,
      // so it is replaced with today and the check passes.
      if (value > milliPerDay) {
        appConfigSettings_m.setLong(key_m, now.toEpochDay());
        return false;
      }
      // Exceeded only once more than 120 days have passed. With a start of 19000, today 19120
      // gives 19000 > 19000, which is false; today 19121 gives 19001 > 19000, which is true.
      return (now.toEpochDay() - MAX_EVAL_PERIOD) > value;
    } catch (Exception e) {
      logger_m.error(e.getMessage());
      // On any error the start is reset to today and the check passes, so a broken setting
      // restarts the evaluation instead of failing it.
      appConfigSettings_m.setLong(key_m, now.toEpochDay());
      return false;
    }
  }
  /**
   * To check if we are still within an Atlassian trial period (30 days from time of install) return true till now > grace period
   * @param pluginName Name of the plugin to log while the trial is active
   * @return true while within the grace period
   */
  private boolean isTrialValid( String pluginName ) {
    Calendar timeNow = Calendar.getInstance();
    Calendar gracePeriod = Calendar.getInstance();
    // The window runs 30 days from the manifest time of the plugin jar; if that time could not be
    // read it is 0, the epoch, so the window has long closed.
    gracePeriod.setTimeInMillis(getJarFileTime());
    int gracePeriodDays_m = 30;
    gracePeriod.add(Calendar.DAY_OF_MONTH, gracePeriodDays_m);
    boolean trialValid = (timeNow.compareTo(gracePeriod) < 0);
    if (trialValid) {
      // Goes through the shared throttle, so this note and a license error logged on the same day
      // can hide each other.
      logLicenseError(pluginName + ": Trial License is Active");
    }
    return trialValid;
  }

  /**
   * Retrieve the Creation date from the Jar file to be used as the grace period start time
   */
  private Long getJarFileTime() {
    if (jarFileTime_m == 0L) {
      try {
        // The code source location of this class gives the jar path; it is URL-decoded so escapes
        // such as %20 become real characters, and every file: prefix is stripped.
        String url = LicenseCheck.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath();
        url = URLDecoder.decode(url, "UTF-8");
        String path = url.replace("file:", "");

        JarFile jf = new JarFile (path);
        final ZipEntry manifest = jf.getEntry("META-INF/MANIFEST.MF");
        // The manifest entry's modification time, in epoch milliseconds, is what isTrialValid
        // counts from. A jar without a manifest gives null here and lands in the catch, which
        // leaves the cache at 0.
        jarFileTime_m = manifest.getTime();
        jf.close();
      } catch (Exception e) {
        logger_m.error(ConfluenceUtilities.getStackTrace(e));
      }
    }
    return jarFileTime_m;
  }
}
