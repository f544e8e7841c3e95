// Stand-in for the host platform's SuiteConfiguration: the host setting suite.cloudSite (default false).
package com.torneno.suite;

import com.torneno.hoststandin.HostSettings;

public class SuiteConfiguration {
    public boolean isCloudSite() {
        return HostSettings.isOn("suite.cloudSite");
    }
}
