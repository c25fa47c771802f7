package com.dorreto.licensemanager.server.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorreto.licensemanager.shared.LicenseStatus;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.ControllerFactory;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link MarketplaceEntitlementProvider} that entitles plugins by asking a remote license-check
 * web service over HTTP.
 *
 * <p>The provider is stateless: every {@link #check} / {@link #checkAll} call performs a fresh HTTP
 * round trip and returns an immediate answer. Server identity (IP, MAC addresses, Solvelix server id,
 * AWS account id, container image) is gathered best-effort; identity-collection failures
 * degrade to empty or fallback fields, and any HTTP/parse failure answers {@code false} / an
 * empty {@link CheckAllResult}.
 */
public class RemoteApiLicenseProvider implements MarketplaceEntitlementProvider {

    private final Logger logger = LogManager.getLogger(getClass());

    // Remote license-check endpoints.
    private static final String LICENSE_API_BASE_URL = "https://licensing.example/development";
    private static final String LICENSE_CHECK_URL = "/licenseCheck";
    private static final String LICENSE_CHECK_ALL_URL = "/checkAll";
    // Base URL override, read like the AWS metadata endpoint: system property first, then environment variable.
    private static final String LICENSE_API_BASE_URL_PROPERTY = "licenseManager.remoteApiBaseUrl";
    private static final String LICENSE_API_BASE_URL_ENV = "LICENSE_MANAGER_REMOTE_API_BASE_URL";

    // Documentation-range address used only to find the outbound interface; UDP connect sends no packet.
    private static final String ROUTE_PROBE_ADDRESS = "192.0.2.1";
    private static final String ROUTE_PROBE_ADDRESS_PROPERTY = "licenseManager.routeProbeAddress";
    private static final String ROUTE_PROBE_ADDRESS_ENV = "LICENSE_MANAGER_ROUTE_PROBE_ADDRESS";
    private static final int ROUTE_PROBE_PORT = 9;

    // Licence-check HTTP budget: connect, connection-request and socket read timeouts, plus a
    // byte cap and a time budget for reading the body.
    private static final int API_TIMEOUT_MS = 5000;
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final long API_BODY_BUDGET_MS = 10_000L;

    // Container-image identity HTTP budget (connect / connection pool / socket read, 1s) plus a
    // time budget for reading the body.
    private static final int ECS_TIMEOUT_MS = 1000;
    private static final long ECS_BODY_BUDGET_MS = 2000L;

    /** Used by {@link #getAccountId()}. */
    private final EC2MetadataProvider metadataProvider;

    /** Default constructor using {@link ImdsMetadataProvider}. */
    public RemoteApiLicenseProvider() {
        this(new ImdsMetadataProvider());
    }

    /**
     * Accepts any metadata provider, so {@link #check} can run without the real IMDS host.
     */
    public RemoteApiLicenseProvider(final EC2MetadataProvider metadataProvider) {
        this.metadataProvider = Objects.requireNonNull(metadataProvider, "metadataProvider");
    }

    @Override
    public boolean isPresent() {
        // The remote provider always considers itself present.
        return true;
    }

    @Override
    public boolean check(final String pluginName) {
        try {
            String accountId = "";
            boolean ecsEnvironment = isInEcsContainer();

            if (!ecsEnvironment) {
                accountId = getAccountId();
            }
            List<String> macAddresses = getMacAddresses();
            String ip = getIpAddress();
            String mcServerId = getSolvelixServerId();

            String containerInformation = ecsEnvironment ? System.getenv("ECS_CONTAINER_METADATA_URI_V4") : null;
            String image = ecsEnvironment ? getContainerImage(containerInformation) : "";

            URIBuilder builder = new URIBuilder(licenseApiBaseUrl() + LICENSE_CHECK_URL);
            builder.setParameter("ip", ip);
            builder.setParameter("macId", macAddresses.toString());
            builder.setParameter("solvelixServerId", mcServerId);
            builder.setParameter("accountId", accountId);
            builder.setParameter("Image", image);
            builder.setParameter("pluginName", pluginName);

            final String responseString = executeHttpGet(builder);
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode resp = mapper.readTree(responseString);
            final String licenseCheck = resp.path("licenseCheck").asText();

            // Only a "SUCCESS" answer entitles the plugin.
            return Objects.equals(licenseCheck, "SUCCESS");
        } catch (final SocketException | UnknownHostException | SocketTimeoutException | URISyntaxException e) {
            // Remote service unreachable: no usable answer.
            logger.debug("Remote license check unavailable: {}", e.getClass().getSimpleName());
            return false;
        } catch (final JsonProcessingException e) {
            // A response whose body is not JSON: JsonProcessingException is an IOException subtype, so this
            // specific catch must precede the generic IOException catch below.
            // The body is deliberately not logged.
            logger.warn("License check API answered but the response is not valid JSON ({}); the body is deliberately not logged",
                    e.getClass().getSimpleName());
            return false;
        } catch (final java.io.IOException e) {
            // Unusable HTTP response, e.g. an empty entity or one rejected by BoundedBodyReader.
            // Log class + bare message only: no body and no stack trace.
            logger.warn("License check API returned an unusable response: {}: {}", e.getClass().getSimpleName(), e.getMessage());
            return false;
        } catch (final Throwable t) {
            logger.error("Unexpected failure in remote license check", t);
            return false;
        }
    }

    @Override
    public CheckAllResult checkAll() {
        try {
            String accountId = "";
            boolean ecsEnvironment = isInEcsContainer();

            if (!ecsEnvironment) {
                accountId = getAccountId();
            }
            List<String> macAddresses = getMacAddresses();
            String ip = getIpAddress();
            String mcServerId = getSolvelixServerId();

            String containerInformation = ecsEnvironment ? System.getenv("ECS_CONTAINER_METADATA_URI_V4") : null;
            String image = ecsEnvironment ? getContainerImage(containerInformation) : "";

            URIBuilder builder = new URIBuilder(licenseApiBaseUrl() + LICENSE_CHECK_ALL_URL);
            builder.setParameter("ip", ip);
            builder.setParameter("macId", macAddresses.toString());
            builder.setParameter("solvelixServerId", mcServerId);
            builder.setParameter("accountId", accountId);
            builder.setParameter("Image", image);
            // No pluginName parameter: checkAll asks about all plugins at once.

            final String responseString = executeHttpGet(builder);
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode resp = mapper.readTree(responseString);

            Map<String, PluginLicenseInfo> plugins = new HashMap<>();
            JsonNode pluginsNode = resp.path("plugins");
            if (pluginsNode.isObject()) {
                pluginsNode.fields().forEachRemaining(entry -> {
                    JsonNode info = entry.getValue();
                    String raw = info.path("status").asText("UNLICENSED");
                    LicenseStatus status;
                    try {
                        status = LicenseStatus.valueOf(raw.toUpperCase());
                    } catch (IllegalArgumentException e1) {
                        status = LicenseStatus.UNLICENSED;
                    }
                    String expiresAt = info.path("expiresAt").isNull() ? null
                            : info.path("expiresAt").asText(null);
                    plugins.put(entry.getKey(), new PluginLicenseInfo(status, expiresAt));
                });
            }
            // No server-level expiry is taken from the response.
            return new CheckAllResult(null, plugins);
        } catch (final SocketException | UnknownHostException | SocketTimeoutException | URISyntaxException e) {
            logger.debug("Remote license check unavailable: {}", e.getClass().getSimpleName());
        } catch (final JsonProcessingException e) {
            // Non-JSON body; must precede the generic IOException catch (JsonProcessingException is an IOException subtype).
            logger.warn("License check API answered but the response is not valid JSON ({}); the body is deliberately not logged",
                    e.getClass().getSimpleName());
        } catch (final java.io.IOException e) {
            // Unusable response (empty/oversize entity): class + bare message only, never the body or a
            // stack trace.
            logger.warn("License check API returned an unusable response: {}: {}", e.getClass().getSimpleName(), e.getMessage());
        } catch (final Throwable t) {
            logger.error("Unexpected failure in remote license checkAll", t);
        }
        return CheckAllResult.empty();
    }

    protected boolean isInEcsContainer() {
        String uri = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
        return !(uri == null || uri.isEmpty());
    }

    protected String getAccountId() {
        return metadataProvider.getAccountId();
    }

    /**
     * Executes the licence-check HTTP GET and returns the body.
     *
     * Cannot return null: failure paths throw, which {@link #check} and {@link #checkAll} catch.
     *
     * @throws java.io.IOException       empty entity, or network / read failures
     * @throws Exception                 any other unexpected failure
     */
    protected String executeHttpGet(final URIBuilder builder) throws Exception {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(API_TIMEOUT_MS)
                .setConnectionRequestTimeout(API_TIMEOUT_MS)
                .setSocketTimeout(API_TIMEOUT_MS)
                .build();

        final String responseBody;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
            HttpGet httpGet = new HttpGet(builder.build());
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("Empty response from license check API");
                }
                // Bounded read: 256 KB cap and a time budget.
                responseBody = BoundedBodyReader.read(entity, httpGet, MAX_RESPONSE_BYTES, API_BODY_BUDGET_MS);
            }
        }
        return responseBody;
    }

    public List<String> getMacAddresses() {
        ArrayList<String> res = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();

                byte[] hardwareAddress = ni.getHardwareAddress();
                if (hardwareAddress != null) {
                    String[] hexadecimalFormat = new String[hardwareAddress.length];
                    for (int i = 0; i < hardwareAddress.length; i++) {
                        hexadecimalFormat[i] = String.format("%02X", hardwareAddress[i]);
                    }
                    res.add(String.join("-", hexadecimalFormat));
                }
            }
        } catch (Exception e) {
            logger.debug("Error when getting MAC addresses: {}", e.getMessage());
        }

        return res;
    }

    public String getIpAddress() {
        // The outbound address, not the loopback/first interface. UDP connect() sends no packet; it only engages the
        // kernel route lookup, so getLocalAddress() reveals the source address the kernel would use to reach
        // the target. A wildcard or missing local address yields "".
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            String probe = ImdsMetadataProvider.resolveSetting(ROUTE_PROBE_ADDRESS_PROPERTY, ROUTE_PROBE_ADDRESS_ENV);
            socket.connect(InetAddress.getByName(probe == null || probe.isBlank() ? ROUTE_PROBE_ADDRESS : probe.trim()), ROUTE_PROBE_PORT);
            InetAddress local = socket.getLocalAddress();
            if (local == null || local.isAnyLocalAddress()) {
                return "";
            }
            return local.getHostAddress();
        } catch (Exception e) {
            logger.debug("Error when getting IP address: {}", e.getMessage());
        }

        return "";
    }

    private static String licenseApiBaseUrl() {
        String base = ImdsMetadataProvider.resolveSetting(LICENSE_API_BASE_URL_PROPERTY, LICENSE_API_BASE_URL_ENV);
        return base == null || base.isBlank() ? LICENSE_API_BASE_URL : base.trim().replaceAll("/+$", "");
    }

    public String getSolvelixServerId() {
        ConfigurationController serverInstance = ControllerFactory.getFactory().createConfigurationController();
        return serverInstance.getServerId();
    }

    private String getContainerImage(String ecsEnvInformation) {
         RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(ECS_TIMEOUT_MS)
        .setConnectionRequestTimeout(ECS_TIMEOUT_MS)  // time to get a connection from the pool
        .setSocketTimeout(ECS_TIMEOUT_MS)             // time to read the response
        .build();

        try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
            URIBuilder builder = new URIBuilder(ecsEnvInformation);
            HttpGet httpget = new HttpGet(builder.build());

            try (CloseableHttpResponse response = httpclient.execute(httpget)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // Bounded read of a small JSON document: byte cap + time budget. Failures throw and are
                    // caught below, falling back to "Cannot find…".
                    String responseString = BoundedBodyReader.read(
                            entity, httpget, 256 * 1024, ECS_BODY_BUDGET_MS);
                    final ObjectMapper mapper = new ObjectMapper();
                    final JsonNode root = mapper.readTree(responseString);
                    return root.path("Image").asText("Cannot find the container image identity");
                }
            }
        } catch (Exception e) {
            logger.debug("Error when getting container image: {}", e.getMessage());
        }
        return "Cannot find the container image identity";
    }
}
