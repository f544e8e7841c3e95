// Stand-in for the host platform's DocumentChatClientSpringConfig: the knowledge-base client.
package com.torneno.documentChat;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;

import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DocumentChatClientSpringConfig {
    @Bean
    public RecordsSemanticSearchRestClient recordsSemanticSearchRestClient(GenerativeAiClient generativeAiClient,
            ServiceContextProvider serviceContextProvider, SafeTracer safeTracer,
            AiSkillConfiguration aiSkillConfiguration) {
        return new RecordsSemanticSearchRestClient(generativeAiClient, HttpClients.createDefault(),
            serviceContextProvider, safeTracer, aiSkillConfiguration);
    }
}
