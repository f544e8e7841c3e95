// Stand-in for the host platform's AiSkillConfiguration: the host settings aiSkill.region and
// aiSkill.supportedRegions (comma-separated).
package com.torneno.object.remote.aiskill;

import com.torneno.hoststandin.HostSettings;

import java.util.Arrays;
import java.util.List;

public class AiSkillConfiguration {
    public String getEnterpriseCopilotRegion() {
        return HostSettings.get("aiSkill.region");
    }

    public List<String> getSupportedEnterpriseCopilotRegions() {
        String regions = HostSettings.get("aiSkill.supportedRegions");
        return regions == null ? List.of() : Arrays.stream(regions.split(",")).map(String::trim).toList();
    }
}
