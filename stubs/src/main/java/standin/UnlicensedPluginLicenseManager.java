// The stand-in host's licence manager: it answers that no licence is installed for the plugin.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Objects;

public class UnlicensedPluginLicenseManager implements PluginLicenseManager {

    private final String pluginKey;

    public UnlicensedPluginLicenseManager(String pluginKey) {
        this.pluginKey = Objects.requireNonNull(pluginKey, "pluginKey");
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
