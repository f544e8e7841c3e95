// Stand-in for the host platform's TracingHttpRequestInterceptor: tracing is not rebuilt, so it
// leaves each request as it is.
package com.torneno.object.remote.tracing;

import com.torneno.tracing.SafeTracer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class TracingHttpRequestInterceptor implements HttpRequestInterceptor {
    private final SafeTracer safeTracer;

    public TracingHttpRequestInterceptor(SafeTracer safeTracer) {
        this.safeTracer = safeTracer;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
    }
}
