/*
 * Holds the client's launch settings, which are set once through the constructor and read through
 * getters with no setters. It also offers a static helper that installs a fixed cookie-spec
 * registry on an Apache HttpClientBuilder, which CrlDownloader calls before building its HTTP
 * client.
 */
package com.solvelix.connect.client.launcher;

import java.net.URL;
import java.util.List;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.impl.cookie.NetscapeDraftSpecProvider;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;

/**
 * Convenience class for holding launch information for the client.
 */
final class LaunchConfig {

    private String clientName;
    private String clientVersion;
    private String clientBuild;

    private List classpathEntries;
    private String mainClass;
    private List jvmArguments;

    private String serverUrl;
    private String keystorePath;
    private String keystorePassword;

    private String maxHeapSize;
    private String sslProtocols;
    private String sslCipherSuites;

    /**
     * Sets cookie specs for HTTP clients.
     */
    static void configureCookieSpecs(final HttpClientBuilder builder) {
        // The same public suffix matcher goes to the builder and to both RFC 6265 providers, so
        // every cookie domain check uses one suffix list.
        final PublicSuffixMatcher publicSuffixMatcher = PublicSuffixMatcherLoader.getDefault();
        builder.setPublicSuffixMatcher(publicSuffixMatcher);
        final RegistryBuilder<CookieSpecProvider> registryBuilder = RegistryBuilder.create();
        final CookieSpecProvider defaultProvider = new DefaultCookieSpecProvider();
        final CookieSpecProvider relaxedProvider = new RFC6265CookieSpecProvider(RFC6265CookieSpecProvider.CompatibilityLevel.RELAXED, publicSuffixMatcher);
        final CookieSpecProvider strictProvider = new RFC6265CookieSpecProvider(RFC6265CookieSpecProvider.CompatibilityLevel.STRICT, publicSuffixMatcher);
        // These three spec names all resolve to the same DefaultCookieSpecProvider instance, so a
        // request selecting any of them gets identical cookie handling.
        registryBuilder.register(CookieSpecs.DEFAULT, defaultProvider);
        registryBuilder.register(CookieSpecs.BEST_MATCH, defaultProvider);
        registryBuilder.register(CookieSpecs.BROWSER_COMPATIBILITY, defaultProvider);
        // STANDARD maps to the relaxed RFC 6265 level and STANDARD_STRICT to the strict level, and
        // both are built with the matcher above.
        registryBuilder.register(CookieSpecs.STANDARD, relaxedProvider);
        registryBuilder.register(CookieSpecs.STANDARD_STRICT, strictProvider);
        registryBuilder.register(CookieSpecs.NETSCAPE, new NetscapeDraftSpecProvider());
        registryBuilder.register(CookieSpecs.IGNORE_COOKIES, new IgnoreSpecProvider());
        // This registry replaces the builder's default one, so only the seven names registered
        // above resolve to a provider.
        builder.setDefaultCookieSpecRegistry(registryBuilder.build());
    }

    /**
     * Lists and strings are stored as passed, with no copying or null checks, so later changes to
     * a caller's list show through the getters.
     */
    LaunchConfig(final String clientName, final String clientVersion, final String clientBuild, final List classpathEntries, final String mainClass, final List jvmArguments, final String serverUrl, final String keystorePath, final String keystorePassword, final String maxHeapSize, final String sslProtocols, final String sslCipherSuites) {
        this.clientName = clientName;
        this.clientVersion = clientVersion;
        this.clientBuild = clientBuild;
        this.classpathEntries = classpathEntries;
        this.mainClass = mainClass;
        this.jvmArguments = jvmArguments;
        this.serverUrl = serverUrl;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.maxHeapSize = maxHeapSize;
        this.sslProtocols = sslProtocols;
        this.sslCipherSuites = sslCipherSuites;
    }

    public final String getClientName() {
        return clientName;
    }

    public final String getClientVersion() {
        return clientVersion;
    }

    public final String getClientBuild() {
        return clientBuild;
    }

    /**
     * The raw list is returned as List<URL> without checking its elements, so a non-URL element
     * fails only when a caller reads it as a URL.
     */
    final List<URL> getClasspathEntries() {
        return classpathEntries;
    }

    final String getMainClass() {
        return mainClass;
    }

    final List getJvmArguments() {
        return jvmArguments;
    }

    public final String getServerUrl() {
        return serverUrl;
    }

    public final String getKeystorePath() {
        return keystorePath;
    }

    public final String getKeystorePassword() {
        return keystorePassword;
    }

    final String getMaxHeapSize() {
        return maxHeapSize;
    }

    final String getSslProtocols() {
        return sslProtocols;
    }

    final String getSslCipherSuites() {
        return sslCipherSuites;
    }
}
