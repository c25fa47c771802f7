// Stand-in for the Solvelix Connect host: the Administrator's connection to the server. Each servlet
// interface becomes a Jersey proxy client against <server>/api; the session cookie is kept, and a failed
// call throws ClientException carrying the server's error text.
package com.solvelix.connect.client.core;

import com.solvelix.connect.client.core.api.servlets.ConfigurationServletInterface;
import com.solvelix.connect.client.core.api.servlets.ExtensionServletInterface;
import com.solvelix.connect.client.core.api.servlets.UserServletInterface;
import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.model.PublicServerSettings;
import com.solvelix.connect.model.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.proxy.WebResourceFactory;
import org.glassfish.jersey.jackson.JacksonFeature;

public class Client {

    private final String serverUrl;
    private final String[] protocols;
    private final String[] cipherSuites;
    private final Map<String, Cookie> cookies = new ConcurrentHashMap<>();
    private final WebTarget target;

    public Client(String serverUrl, String[] protocols, String[] cipherSuites) {
        this.serverUrl = serverUrl;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        javax.ws.rs.client.Client client = ClientBuilder.newBuilder().register(JacksonFeature.class)
                .register((javax.ws.rs.client.ClientResponseFilter) (request, response) -> {
                    for (NewCookie cookie : response.getCookies().values()) {
                        cookies.put(cookie.getName(), cookie.toCookie());
                    }
                }).register((javax.ws.rs.client.ClientRequestFilter) request -> cookies.values().forEach(
                        cookie -> request.getHeaders().add("Cookie", cookie))).build();
        target = client.target(serverUrl.replaceAll("/+$", "")).path("api");
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public <T> T getServlet(Class<T> servletInterface) {
        return getServlet(servletInterface, null, null);
    }

    /** The executeType is not used by this stand-in; the custom headers go with every call. */
    public <T> T getServlet(Class<T> servletInterface, Object executeType, Map<String, List<String>> customHeaders) {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        if (customHeaders != null) {
            customHeaders.forEach((name, values) -> headers.addAll(name, values.toArray()));
        }
        T resource = WebResourceFactory.newResource(servletInterface, target, false, headers, List.of(), new javax.ws.rs.core.Form());
        return servletInterface.cast(Proxy.newProxyInstance(servletInterface.getClassLoader(), new Class<?>[] { servletInterface }, (proxy, method, args) -> {
            try {
                return method.invoke(resource, args);
            } catch (InvocationTargetException e) {
                throw toClientException(e.getCause());
            }
        }));
    }

    static ClientException toClientException(Throwable cause) {
        if (cause instanceof WebApplicationException) {
            Response response = ((WebApplicationException) cause).getResponse();
            String text = response.hasEntity() ? response.readEntity(String.class) : null;
            if (text == null || text.isBlank()) {
                text = response.getStatus() + " " + response.getStatusInfo().getReasonPhrase();
            }
            return response.getStatus() == 401 ? new UnauthorizedException(text) : new ClientException(text, cause);
        }
        return cause instanceof ClientException ? (ClientException) cause : new ClientException(cause);
    }

    public LoginStatus login(String username, String password) throws ClientException {
        return getServlet(UserServletInterface.class).login(username, password);
    }

    public void logout() throws ClientException {
        getServlet(UserServletInterface.class).logout();
        cookies.clear();
    }

    public User getCurrentUser() throws ClientException {
        return getServlet(UserServletInterface.class).getCurrentUser();
    }

    public List<User> getAllUsers() throws ClientException {
        return getServlet(UserServletInterface.class).getAllUsers();
    }

    public String getServerId() throws ClientException {
        return getServlet(ConfigurationServletInterface.class).getServerId();
    }

    public PublicServerSettings getPublicServerSettings() throws ClientException {
        return getServlet(ConfigurationServletInterface.class).getPublicServerSettings();
    }

    public Map<String, Object> getAbout() throws ClientException {
        return getServlet(ConfigurationServletInterface.class).getAbout();
    }

    public Map<String, String[]> getProtocolsAndCipherSuites() throws ClientException {
        return getServlet(ConfigurationServletInterface.class).getProtocolsAndCipherSuites();
    }

    public Properties getUserPreferences(Integer userId, Set<String> names) throws ClientException {
        return getServlet(UserServletInterface.class).getUserPreferences(userId, names);
    }

    public void setUserNotificationAcknowledged(Integer userId) throws ClientException {
        getServlet(UserServletInterface.class).setUserNotificationAcknowledged(userId);
    }

    public Properties getPluginProperties(String pluginName) throws ClientException {
        return getServlet(ExtensionServletInterface.class).getPluginProperties(pluginName);
    }

    public void setPluginProperties(String pluginName, Properties properties) throws ClientException {
        getServlet(ExtensionServletInterface.class).setPluginProperties(pluginName, properties);
    }
}
