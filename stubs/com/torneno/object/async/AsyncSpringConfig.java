// Stand-in for the host platform's AsyncSpringConfig: the async run service and the service context.
package com.torneno.object.async;

import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AsyncSpringConfig {
    @Bean
    public AsyncRunService asyncRunService() {
        return new AsyncRunService();
    }

    @Bean
    public ServiceContextProvider serviceContextProvider() {
        return new ServiceContextProvider();
    }
}
