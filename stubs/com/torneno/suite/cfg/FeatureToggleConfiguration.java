// Stand-in for the host platform's FeatureToggleConfiguration: the flag <key> is the host setting
// toggleConfig.<key>.
package com.torneno.suite.cfg;

import com.torneno.hoststandin.HostSettings;

public class FeatureToggleConfiguration {
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = HostSettings.get("toggleConfig." + key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
