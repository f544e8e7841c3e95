// Stand-in for the host platform's GenerativeAiClient: holds what it is given; nothing of it is called.
package com.torneno.generativeai.api;

import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;

import org.apache.http.impl.client.CloseableHttpClient;

public class GenerativeAiClient {
    private final CloseableHttpClient httpClient;
    private final RemoteJwtSupplier remoteJwtSupplier;
    private final RemoteRegistry remoteRegistry;

    public GenerativeAiClient(CloseableHttpClient httpClient, RemoteJwtSupplier remoteJwtSupplier,
            RemoteRegistry remoteRegistry) {
        this.httpClient = httpClient;
        this.remoteJwtSupplier = remoteJwtSupplier;
        this.remoteRegistry = remoteRegistry;
    }
}
