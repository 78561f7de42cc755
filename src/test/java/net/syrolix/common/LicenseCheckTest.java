/*
 * Checks LicenseCheck.isLicenseOK against one host that is started once for the whole class. The
 * cases are no licence, each licence error, a licence without error, the evaluation window kept as
 * an epoch day under the "lc-check" setting, and licensing turned off in the plugin's parameters.
 * The helper builds each check with the given licence manager but with the host's shared plugin
 * settings, so a day stored by one check is read by the next.
 */
package net.syrolix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.LocalDate;
import java.util.Map;

import net.syrolix.blogtools.TestHost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The licence check behind every servlet and macro, with the host's plugin and settings. */
class LicenseCheckTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(null);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    private static LicenseCheck check(PluginLicenseManager licenseManager) {
        AppConfigSettings settings = new AppConfigSettings(host.context.getBean(PluginSettingsFactory.class), licenseManager);
        return new LicenseCheck(licenseManager, host.context.getBean(PluginAccessor.class), settings);
    }

    private static AppConfigSettings settings() {
        return host.context.getBean(AppConfigSettings.class);
    }

    @Test
    void noLicenceAndEachLicenceErrorFail() {
        // A manager that reports no licence at all, which must fail.
        PluginLicenseManager none = new PluginLicenseManager() {
            @Override
            public String getPluginKey() {
                return TestHost.PLUGIN_KEY;
            }

            @Override
            public Option<PluginLicense> getLicense() {
                return Option.none();
            }
        };
        assertFalse(check(none).isLicenseOK());
        // Every LicenseError value must fail on its own, and its name labels the assertion that
        // fails.
        for (LicenseError error : LicenseError.values()) {
            assertFalse(check(TestHost.licence(Option.some(error), false)).isLicenseOK(), error.name());
        }
        assertTrue(check(TestHost.licence(Option.none(), false)).isLicenseOK());
    }

    @Test
    void evaluationLastsOneHundredTwentyDays() {
        long today = LocalDate.now().toEpochDay();
        PluginLicenseManager evaluation = TestHost.licence(Option.none(), true);
        // Zero counts as no day stored yet, so the check passes and writes today's epoch day.
        settings().setLong("lc-check", 0L);
        assertTrue(check(evaluation).isLicenseOK());
        assertEquals(today, settings().getLong("lc-check"));
        // 120 days ago still passes and 121 days ago fails, so day 120 is the last day allowed.
        settings().setLong("lc-check", today - 120);
        assertTrue(check(evaluation).isLicenseOK());
        settings().setLong("lc-check", today - 121);
        assertFalse(check(evaluation).isLicenseOK());
        // A stored day far after today passes, and the check resets it to today.
        settings().setLong("lc-check", 86_400_001L);
        assertTrue(check(evaluation).isLicenseOK());
        assertEquals(today, settings().getLong("lc-check"));
    }

    @Test
    void freeAppNeedsNoLicence() {
        Map<String, String> parameters = host.plugin.getPluginInformation().getParameters();
        // The host's own check fails while the parameter is "true".
        assertFalse(host.context.getBean(LicenseCheck.class).isLicenseOK());
        parameters.put("atlassian-licensing-enabled", "false");
        try {
            assertTrue(host.context.getBean(LicenseCheck.class).isLicenseOK());
        } finally {
            // The parameters are restored in finally so that a failed assertion does not leave
            // licensing off for the other tests.
            parameters.put("atlassian-licensing-enabled", "true");
        }
    }
}
