// Stand-in for the host platform's GenerativeAiSpringConfig: the generative AI client.
package com.torneno.generativeai;

import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;

import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GenerativeAiSpringConfig {
    @Bean
    public GenerativeAiClient generativeAiClient(RemoteJwtSupplier remoteJwtSupplier, RemoteRegistry remoteRegistry) {
        return new GenerativeAiClient(HttpClients.createDefault(), remoteJwtSupplier, remoteRegistry);
    }
}
