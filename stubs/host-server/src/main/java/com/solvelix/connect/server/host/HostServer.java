// Stand-in for the Solvelix Connect server: reads the plugin descriptors on the class path, inits and
// starts each server plugin, and serves the plugins' servlets and the host's own calls under /api with
// Jersey on Jetty, and the Administrator's web start files (WebstartServlet). Settings: solvelix.port (8080),
// solvelix.dataDir (appdata), solvelix.webstartDir (stubs/webstart/target/webstart).
package com.solvelix.connect.server.host;

import com.solvelix.connect.plugins.PluginDescriptors;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class HostServer {

    private static final Logger logger = LogManager.getLogger(HostServer.class);
    private static HostServer instance;

    /** The started server plugins by plugin point name. */
    private final Map<String, ServicePlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Class<?>> servlets = new ArrayList<>();
    private Server jetty;

    public static HostServer getInstance() {
        return instance;
    }

    /** Reads the descriptors, inits and starts the server plugins, and serves on the port (0: a free one). */
    public int start(int port) throws Exception {
        instance = this;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Properties descriptor : PluginDescriptors.load(loader)) {
            for (String name : PluginDescriptors.list(descriptor, "serverClasses")) {
                startPlugin(name, loader);
            }
            for (String name : PluginDescriptors.list(descriptor, "servlets")) {
                servlets.add(Class.forName(name, true, loader));
            }
        }

        ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(SessionFilter.class)
                .register(UserServlet.class).register(ConfigurationServlet.class).register(ExtensionServlet.class);
        servlets.forEach(config::register);

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");
        WebstartServlet.register(context);
        jetty.setHandler(context);
        jetty.start();
        return connector.getLocalPort();
    }

    private void startPlugin(String className, ClassLoader loader) {
        try {
            ServicePlugin plugin = (ServicePlugin) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            plugin.init(ExtensionController.getInstance().getPluginProperties(plugin.getPluginPointName()));
            plugin.start();
            plugins.put(plugin.getPluginPointName(), plugin);
            logger.info("Started plugin {}", plugin.getPluginPointName());
        } catch (Throwable t) {
            logger.error("Plugin {} failed to initialize and is not started", className, t);
        }
    }

    public List<ServicePlugin> getPlugins() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    /** Saves a plugin's properties and hands them to the plugin, if it was started. */
    void setPluginProperties(String name, Properties properties) throws IOException {
        ExtensionController.getInstance().setPluginProperties(name, properties);
        ServicePlugin plugin = plugins.get(name);
        if (plugin != null) {
            plugin.update(properties);
        }
    }

    public void stop() throws Exception {
        for (ServicePlugin plugin : getPlugins()) {
            try {
                plugin.stop();
            } catch (Throwable t) {
                logger.error("Plugin {} failed to stop", plugin.getPluginPointName(), t);
            }
        }
        plugins.clear();
        jetty.stop();
    }

    public static void main(String[] args) throws Exception {
        HostServer server = new HostServer();
        int port = server.start(Integer.getInteger("solvelix.port", 8080));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                logger.error("Stop failed", e);
            }
        }));
        logger.info("Solvelix Connect host stand-in serving http://127.0.0.1:{}/api", port);
    }
}
