/*
 * Builds HTTP and REST clients for the semantic search indexing threads from the injected JWT
 * supplier, registry, service context, tracer and AI skill configuration. Every call creates new
 * client objects. A records semantic search client is given two separately built HTTP clients: one
 * inside its GenerativeAiClient and one passed directly.
 */
package com.torneno.semanticsearch.indexing;

import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.object.remote.tracing.TracingHttpRequestInterceptor;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class RestClientProvider {
    private final RemoteJwtSupplier remoteJwtSupplier;
    private final RemoteRegistry remoteRegistry;
    private final ServiceContextProvider serviceContextProvider;
    private final SafeTracer safeTracer;
    private final AiSkillConfiguration aiSkillConfiguration;

    public RestClientProvider(RemoteJwtSupplier remoteJwtSupplier, RemoteRegistry remoteRegistry,
            ServiceContextProvider serviceContextProvider, SafeTracer safeTracer,
            AiSkillConfiguration aiSkillConfiguration) {
        this.remoteJwtSupplier = remoteJwtSupplier;
        this.remoteRegistry = remoteRegistry;
        this.serviceContextProvider = serviceContextProvider;
        this.safeTracer = safeTracer;
        this.aiSkillConfiguration = aiSkillConfiguration;
    }

    /**
     * Pools up to 50 connections in total and per route. The tracing interceptor is added first,
     * so it runs before any other request interceptors.
     */
    public CloseableHttpClient getHttpClient() {
        return HttpClients.custom().setMaxConnTotal(50).setMaxConnPerRoute(50)
                .addInterceptorFirst(new TracingHttpRequestInterceptor(safeTracer)).build();
    }

    public GenerativeAiClient getGenerativeAiClient() {
        return new GenerativeAiClient(getHttpClient(), remoteJwtSupplier, remoteRegistry);
    }

    /**
     * Calls getHttpClient twice, once through getGenerativeAiClient, so the two clients do not
     * share a connection pool.
     */
    public RecordsSemanticSearchRestClient getRecordsSemanticSearchRestClient() {
        return new RecordsSemanticSearchRestClient(getGenerativeAiClient(), getHttpClient(), serviceContextProvider,
                safeTracer, aiSkillConfiguration);
    }
}
