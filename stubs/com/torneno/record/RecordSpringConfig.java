// Stand-in for the host platform's RecordSpringConfig: record types, index and replica load events,
// the content service provider and the feature toggles.
package com.torneno.record;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordSpringConfig {
    @Bean
    public RecordTypeService recordTypeService() {
        return new RecordTypeService();
    }

    @Bean
    public RecordIndexEventService recordIndexEventService() {
        return new RecordIndexEventService();
    }

    @Bean
    public ReplicaLoadEventService replicaLoadEventService() {
        return new ReplicaLoadEventService();
    }

    @Bean
    public LegacyServiceProvider legacyServiceProvider() {
        return new LegacyServiceProvider();
    }

    @Bean
    public FeatureToggleClient featureToggleClient() {
        return new FeatureToggleClient();
    }

    @Bean
    public FeatureToggleConfiguration featureToggleConfiguration() {
        return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    }
}
