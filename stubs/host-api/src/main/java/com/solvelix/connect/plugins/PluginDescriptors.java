// Stand-in for the Solvelix Connect host: reads the plugin descriptors (META-INF/solvelix-plugin.properties)
// on the class path, for the server and for the Administrator.
package com.solvelix.connect.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class PluginDescriptors {

    private PluginDescriptors() {
    }

    public static List<Properties> load(ClassLoader loader) {
        List<Properties> descriptors = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/solvelix-plugin.properties"))) {
                Properties descriptor = new Properties();
                try (InputStream in = url.openStream()) {
                    descriptor.load(in);
                }
                descriptors.add(descriptor);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return descriptors;
    }

    /** The comma-separated values of a key. */
    public static List<String> list(Properties descriptor, String key) {
        List<String> values = new ArrayList<>();
        for (String value : descriptor.getProperty(key, "").split(",")) {
            if (!value.isBlank()) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
