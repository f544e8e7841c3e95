// Stand-in helper for the host platform's settings, which can't be had: every stand-in reads its
// setting here, from a Java system property or else from the properties file named by the system
// property host.settings.
package com.torneno.hoststandin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class HostSettings {
    private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();

    private HostSettings() {
    }

    public static String get(String key) {
        String value = System.getProperty(key);
        String file = System.getProperty("host.settings");
        if (value == null && file != null) {
            value = FILES.computeIfAbsent(file, HostSettings::load).getProperty(key);
        }
        return value;
    }

    public static boolean isOn(String key) {
        return Boolean.parseBoolean(get(key));
    }

    private static Properties load(String file) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file))) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
