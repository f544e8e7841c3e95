// Stand-in for the host platform's FeatureToggleClient: the toggle <name> is the host setting
// feature.<name> (default off).
package com.torneno.features;

import com.torneno.hoststandin.HostSettings;

public class FeatureToggleClient {
    public boolean isFeatureEnabled(String name) {
        return HostSettings.isOn("feature." + name);
    }
}
