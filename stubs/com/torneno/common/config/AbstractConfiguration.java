// Stand-in for the host platform's AbstractConfiguration: reads the properties bundle of the given
// name from the classpath (a.b.c -> a/b/c.properties); the host setting <bundle>.<key> overrides a
// key, and a missing bundle or key gives the default.
package com.torneno.common.config;

import com.torneno.hoststandin.HostSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public abstract class AbstractConfiguration {
    private final String bundleName;
    private final Properties bundle = new Properties();

    protected AbstractConfiguration(String bundleName, boolean reloadable) {
        this.bundleName = bundleName;
        String resource = bundleName.replace('.', '/') + ".properties";
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                bundle.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String get(String key) {
        String value = HostSettings.get(bundleName + "." + key);
        return value != null ? value : bundle.getProperty(key);
    }

    public int getInt(String key, int defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public double getDouble(String key, double defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Double.parseDouble(value.trim());
    }
}
