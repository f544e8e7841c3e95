// Stand-in for the host platform's TracingSpringConfig: the tracer.
package com.torneno.tracing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TracingSpringConfig {
    @Bean
    public SafeTracer safeTracer() {
        return new SafeTracer();
    }
}
