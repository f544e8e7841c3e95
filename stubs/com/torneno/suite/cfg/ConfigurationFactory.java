// Stand-in for the host platform's ConfigurationFactory: one shared instance per configuration class.
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationFactory {
    private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

    private ConfigurationFactory() {
    }

    public static <T> T getConfiguration(Class<T> configurationClass) {
        return configurationClass.cast(CONFIGURATIONS.computeIfAbsent(configurationClass, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
