/*
 * Stand-in for the host application's configuration (com.zoho.conf.Configuration).
 * A key is read from the system properties first, then from the properties file named by the
 * system property "conf.file" (default conf/configuration.properties under the working directory).
 */
package com.zoho.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Configuration {

    private static Properties fileProperties;

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : load().getProperty(key);
    }

    private static synchronized Properties load() {
        if (fileProperties == null) {
            fileProperties = new Properties();
            Path file = Paths.get(System.getProperty("conf.file", "conf/configuration.properties"));
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    fileProperties.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }
        return fileProperties;
    }
}
