// Stand-in for the Solvelix Connect host: the plugins the Administrator loaded, from their descriptors.
package com.solvelix.connect.client.ui;

import com.solvelix.connect.plugins.PluginDescriptors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class LoadedExtensions {

    private static final LoadedExtensions INSTANCE = new LoadedExtensions();

    public static LoadedExtensions getInstance() {
        return INSTANCE;
    }

    /** Plugin name to version; the descriptors carry no version, so it is "". */
    public Map<String, String> getExtensionVersions() {
        Map<String, String> versions = new LinkedHashMap<>();
        for (Properties descriptor : PluginDescriptors.load(Thread.currentThread().getContextClassLoader())) {
            versions.put(descriptor.getProperty("name"), "");
        }
        return versions;
    }
}
