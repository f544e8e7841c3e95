// Stand-in for the host platform's AiSkillSpringConfig: the AI-skill settings and remote access.
package com.torneno.object.remote.aiskill;

import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.suite.cfg.ConfigurationFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AiSkillSpringConfig {
    @Bean
    public AiSkillConfiguration aiSkillConfiguration() {
        return ConfigurationFactory.getConfiguration(AiSkillConfiguration.class);
    }

    @Bean
    public RemoteJwtSupplier remoteJwtSupplier() {
        return new RemoteJwtSupplier();
    }

    @Bean
    public RemoteRegistry remoteRegistry() {
        return new RemoteRegistry();
    }
}
