// Stand-in for the Solvelix Connect host: plugin properties, kept in files under the data folder.
package com.solvelix.connect.server.controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class ExtensionController {

    private static final ExtensionController INSTANCE = new ExtensionController();

    public static ExtensionController getInstance() {
        return INSTANCE;
    }

    public synchronized Properties getPluginProperties(String pluginName) throws IOException {
        Properties properties = new Properties();
        File file = file(pluginName);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public synchronized void setPluginProperties(String pluginName, Properties properties) throws IOException {
        try (OutputStream out = new FileOutputStream(file(pluginName))) {
            properties.store(out, pluginName);
        }
    }

    /** Only the given keys of the plugin's properties. */
    public synchronized Properties getPluginProperties(String pluginName, Set<String> keys) throws IOException {
        Properties stored = getPluginProperties(pluginName);
        Properties properties = new Properties();
        for (String key : keys) {
            if (stored.getProperty(key) != null) {
                properties.setProperty(key, stored.getProperty(key));
            }
        }
        return properties;
    }

    /** With merge, the given properties replace only their own keys; without, all that was stored. */
    public synchronized void setPluginProperties(String pluginName, Properties properties, boolean merge) throws IOException {
        Properties stored = merge ? getPluginProperties(pluginName) : new Properties();
        stored.putAll(properties);
        setPluginProperties(pluginName, stored);
    }

    /** An extension is enabled when its plugin descriptor is on the class path. */
    public boolean isExtensionEnabled(String pluginName) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader();
        Enumeration<URL> descriptors = loader.getResources("META-INF/solvelix-plugin.properties");
        while (descriptors.hasMoreElements()) {
            Properties descriptor = new Properties();
            try (InputStream in = descriptors.nextElement().openStream()) {
                descriptor.load(in);
            }
            if (pluginName.equals(descriptor.getProperty("name"))) {
                return true;
            }
        }
        return false;
    }

    private File file(String pluginName) {
        return new File(HostData.folder("extensions"), URLEncoder.encode(pluginName, StandardCharsets.UTF_8) + ".properties");
    }
}
