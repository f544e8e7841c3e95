/*
 * Reports the configured AI skill knowledge base region and whether it appears in the configured
 * list of supported regions.
 */
package com.torneno.semanticsearch;

import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.List;

public class SemanticSearchServiceImpl implements SemanticSearchService {

    /**
     * Obtained once per instance, so both methods read the same configuration object.
     */
    public final AiSkillConfiguration aiSkillConfiguration = ConfigurationFactory.getConfiguration(
            AiSkillConfiguration.class);

    @Override
    public String getKnowledgeBaseRegion() {
        return aiSkillConfiguration.getEnterpriseCopilotRegion();
    }

    @Override
    public boolean isKnowledgeBaseRegionSupported() {
        String configurationRegion = getKnowledgeBaseRegion();
        List<String> supportedConfigurationRegions = aiSkillConfiguration.getSupportedEnterpriseCopilotRegions();
        // Support is an exact, case-sensitive string match against the list entries.
        return supportedConfigurationRegions.contains(configurationRegion);
    }
}
