package com.dorreto.licensemanager.server.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorreto.licensemanager.shared.InnovarProduct;
import com.dorreto.licensemanager.shared.LicenseStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Azure Marketplace entitlement via IMDS probe.
 *
 * <p>Queries the local Instance Metadata Service at {@code 169.254.169.254}
 * and matches the reported {@code compute.plan.{publisher, product, name}}
 * against the Innovar Azure products via
 * {@link InnovarProduct#findAzureMatch}. A matched product unlocks all of
 * its plugins as active.
 *
 * <p>{@link #isPresent()} skips the probe only when both the DMI chassis
 * asset tag and the DMI system vendor indicate a non-Azure host; in a
 * container environment, or when the markers are unreadable or
 * inconclusive, the probe still runs.
 *
 * <p>The IMDS request uses short timeouts, bypasses any proxy, does not
 * follow redirects, and reads the body through {@link BoundedBodyReader}
 * with a byte cap and a time budget.
 */
public class AzureMarketplaceProvider implements MarketplaceEntitlementProvider {

    private final Logger logger = LogManager.getLogger(getClass());
    private static final ObjectMapper IMDS_MAPPER =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    // IMDS is link-local and should respond quickly; tight timeouts keep the
    // check responsive on non-Azure hosts. A slow body read is bounded separately
    // by BoundedBodyReader's time budget.
    private static final int IMDS_CONNECT_TIMEOUT_MS = 2_000;
    private static final int IMDS_READ_TIMEOUT_MS = 2_000;
    private static final long IMDS_BODY_BUDGET_MS = 4_000;
    // Fixed api-version so the parsed document shape does not change with the platform default.
    private static final String IMDS_API_VERSION = "2021-02-01";
    private static final String IMDS_ENDPOINT = "http://169.254.169.254";
    private static final String IMDS_INSTANCE_PATH = "/metadata/instance";
    // Endpoint override, read like the AWS one: system property first, then environment variable.
    private static final String IMDS_ENDPOINT_PROPERTY = "azure.instanceMetadataEndpoint";
    private static final String IMDS_ENDPOINT_ENV = "AZURE_INSTANCE_METADATA_ENDPOINT";
    // Maximum accepted size of the IMDS response body.
    private static final int MAX_IMDS_BYTES = 256 * 1024;
    private static final String K8S_SERVICE_ACCOUNT_TOKEN =
            "/var/run/secrets/kubernetes.io/serviceaccount/token";

    /**
     * Expected value of {@code /sys/class/dmi/id/chassis_asset_tag} on an Azure host.
     */
    private static final String AZURE_CHASSIS_ASSET_TAG = "7783-7084-3265-9085-8269-3286-77";

    private static final String CHASSIS_ASSET_TAG_PATH = "/sys/class/dmi/id/chassis_asset_tag";
    private static final String SYS_VENDOR_PATH = "/sys/class/dmi/id/sys_vendor";
    private static final String AZURE_DMI_VENDOR_PREFIX = "Microsoft";

    @Override
    public boolean isPresent() {
        try {
            if (isContainerEnv()) {
                // In a container environment, still probe so checkAll() decides.
                logger.debug("Azure entitlement provider: container/AKS environment detected; IMDS will be probed and is expected to report no marketplace plan (D-11)");
                return true;
            }
            // Check the local DMI markers before issuing the HTTP probe. If the
            // marker is unreadable, treat it as "can't tell" rather than
            // "definitely not Azure" and probe anyway.
            String tag = getChassisAssetTag();
            if (tag == null || tag.isEmpty()) {
                logger.debug("Azure VM marker unreadable on this platform; probing anyway");
                return true;
            }
            if (AZURE_CHASSIS_ASSET_TAG.equals(tag)) {
                return true;
            }
            // Tag is readable, non-empty, but not the Azure value —
            // confirm against sys_vendor before declaring non-Azure. If
            // both indicate non-Azure, skip the probe.
            String vendor = getSysVendor();
            if (vendor == null || vendor.isBlank()
                    || vendor.strip().toUpperCase(Locale.ROOT).startsWith(AZURE_DMI_VENDOR_PREFIX.toUpperCase(Locale.ROOT))) {
                // Unreadable / blank / matches — not definitively non-Azure.
                logger.debug("Chassis asset tag unrecognized but the DMI vendor is not conclusive; probing anyway");
                return true;
            }
            logger.debug("Chassis asset tag and DMI vendor both indicate a non-Azure host; skipping the IMDS probe");
            return false;
        } catch (Throwable t) {
            // Fail open: a read error on the gate must not drop a legitimate Azure host.
            logger.debug("Azure presence gate failed; probing anyway", t);
            return true;
        }
    }

    /**
     * Reads {@code /sys/class/dmi/id/chassis_asset_tag}, trimmed; returns
     * {@code null} if the file cannot be read. Overridable for tests.
     */
    protected String getChassisAssetTag() {
        return readLocalMarker(CHASSIS_ASSET_TAG_PATH);
    }

    /**
     * Reads {@code /sys/class/dmi/id/sys_vendor}, trimmed; returns
     * {@code null} if the file cannot be read. Overridable for tests.
     */
    protected String getSysVendor() {
        return readLocalMarker(SYS_VENDOR_PATH);
    }

    private String readLocalMarker(String path) {
        try {
            return Files.readString(Paths.get(path)).trim();
        } catch (Exception e) {
            logger.debug("Local marker {} unreadable on this platform: {}", path, e.getMessage());
            return null;
        }
    }

    @Override
    public CheckAllResult checkAll() {
        try {
            String json = getInstanceMetadataJson();
            if (json == null || json.isEmpty()) {
                logger.debug("Azure IMDS returned no instance metadata; no Azure entitlement");
                return CheckAllResult.empty();
            }

            JsonNode plan = IMDS_MAPPER.readTree(json).path("compute").path("plan");
            String publisher = plan.path("publisher").asText("");
            String product = plan.path("product").asText("");
            String name = plan.path("name").asText("");

            InnovarProduct matched = matchAzurePlan(publisher, product, name);
            if (matched == null) {
                logger.debug("No Innovar Azure Marketplace plan matched this host; falling through to the standard license path");
                return CheckAllResult.empty();
            }

            Map<String, PluginLicenseInfo> plugins = new HashMap<>();
            for (String plugin : matched.getPlugins()) {
                plugins.put(plugin, new PluginLicenseInfo(LicenseStatus.ACTIVE, null));
            }
            logger.debug("Matched Azure Marketplace product: {}", matched.getProductName());
            return new CheckAllResult(matched, plugins);
        } catch (JsonProcessingException e) {
            logger.debug("Azure IMDS response was not parseable JSON; not an Azure marketplace host");
            return CheckAllResult.empty();
        } catch (Throwable t) {
            logger.debug("Error in Azure checkAll", t);
            return CheckAllResult.empty();
        }
    }

    /**
     * Looks up the Innovar product for an Azure plan. Overridable for tests.
     */
    protected InnovarProduct matchAzurePlan(String publisher, String offer, String plan) {
        return InnovarProduct.findAzureMatch(publisher, offer, plan);
    }

    @Override
    public boolean check(String pluginName) {
        try {
            PluginLicenseInfo info = checkAll().getPlugins().get(pluginName);
            return info != null && info.getStatus() == LicenseStatus.ACTIVE;
        } catch (Throwable t) {
            logger.debug("Error in Azure check for {}", pluginName, t);
            return false;
        }
    }

    /**
     * Builds the IMDS instance request with the pinned api-version and the
     * {@code Metadata: true} header. Overridable for tests.
     */
    protected HttpGet buildImdsRequest() {
        String endpoint = ImdsMetadataProvider.resolveSetting(IMDS_ENDPOINT_PROPERTY, IMDS_ENDPOINT_ENV);
        endpoint = endpoint == null || endpoint.isBlank() ? IMDS_ENDPOINT : endpoint.trim().replaceAll("/+$", "");
        HttpGet httpGet = new HttpGet(endpoint + IMDS_INSTANCE_PATH + "?api-version=" + IMDS_API_VERSION + "&format=json");

        httpGet.setHeader("Metadata", "true");

        return httpGet;
    }

    /**
     * Probe Azure IMDS for instance data.
     *
     * <ul>
     *   <li>Connect, connection-request and socket timeouts of 2 s each.
     *   <li>No proxy — IMDS traffic must not go through an HTTP proxy
     *       ({@code setProxy(null)}).
     *   <li>Redirects are not followed.
     *   <li>Bounded body read with a byte cap and a time budget.
     * </ul>
     *
     * Returns an empty string on any non-200 status, missing body, rejected
     * body or error.
     */
    protected String getInstanceMetadataJson() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(IMDS_CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(IMDS_CONNECT_TIMEOUT_MS)
                .setSocketTimeout(IMDS_READ_TIMEOUT_MS)
                .setProxy(null) // never route IMDS traffic through a proxy
                .build();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                // IMDS requests never need to follow a 3xx.
                .disableRedirectHandling()
                .build()) {
            HttpGet httpGet = buildImdsRequest();
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    logger.debug("Azure IMDS returned HTTP {} for api-version={}", status, IMDS_API_VERSION);
                    return "";
                }
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return "";
                }
                // Bounded body read with a byte cap and a time budget.
                try {
                    return BoundedBodyReader.read(entity, httpGet, MAX_IMDS_BYTES, IMDS_BODY_BUDGET_MS);
                } catch (IOException e) {
                    logger.debug("Azure IMDS body rejected: {}", e.getMessage());
                    return "";
                }
            }
        } catch (Throwable t) {
            logger.debug("Azure IMDS unreachable", t);
            return "";
        }
    }

    /**
     * Detect whether this process is running in a Kubernetes pod: either
     * {@code KUBERNETES_SERVICE_HOST} is set or the service account token
     * file exists. Overridable for tests.
     */
    protected boolean isContainerEnv() {
        try {
            String k8sHost = System.getenv("KUBERNETES_SERVICE_HOST");
            if (k8sHost != null && !k8sHost.isEmpty()) return true;

            return Files.exists(Paths.get(K8S_SERVICE_ACCOUNT_TOKEN));
        } catch (Exception e) {
            logger.debug("Error when detecting container environment: {}", e.getMessage());
            return false;
        }
    }
}
