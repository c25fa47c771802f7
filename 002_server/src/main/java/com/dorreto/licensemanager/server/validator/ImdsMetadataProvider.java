package com.dorreto.licensemanager.server.validator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal IMDSv2 metadata access (the GET is sent without a token when none was obtained) —
 * connect/read timeout 1s. Body reads are bounded in size and wall-clock time via
 * {@link BoundedBodyReader}; a cap hit throws and is not retried. Any failure yields an empty answer.
 */
public class ImdsMetadataProvider implements EC2MetadataProvider {

    private static final Logger logger = LogManager.getLogger(ImdsMetadataProvider.class);

    private static final String IPV4_ENDPOINT = "http://169.254.169.254";
    private static final String IPV6_ENDPOINT = "http://[fd00:ec2::254]";

    private static final String ENDPOINT_PROPERTY      = "aws.ec2MetadataServiceEndpoint";
    private static final String ENDPOINT_ENV           = "AWS_EC2_METADATA_SERVICE_ENDPOINT";
    private static final String ENDPOINT_MODE_PROPERTY = "aws.ec2MetadataServiceEndpointMode";
    private static final String ENDPOINT_MODE_ENV      = "AWS_EC2_METADATA_SERVICE_ENDPOINT_MODE";
    private static final String ENDPOINT_MODE_IPV6     = "ipv6";
    private static final String DISABLED_PROPERTY      = "aws.disableEc2Metadata";
    private static final String DISABLED_ENV           = "AWS_EC2_METADATA_DISABLED";

    private static final String TOKEN_PATH             = "/latest/api/token";
    private static final String PRODUCT_CODES_PATH     = "/latest/meta-data/product-codes";
    private static final String INSTANCE_IDENTITY_PATH = "/latest/dynamic/instance-identity/document";
    private static final String TOKEN_TTL_HEADER       = "x-aws-ec2-metadata-token-ttl-seconds";
    private static final String TOKEN_HEADER           = "x-aws-ec2-metadata-token";
    private static final String TOKEN_TTL_SECONDS      = "21600";

    private static final int TIMEOUT_MS = 1000;

    // Bounded body reads (see BoundedBodyReader).
    private static final int MAX_BODY_BYTES = 256 * 1024;
    private static final long BODY_BUDGET_MS = 2_000L;

    // Bounded retry for the metadata GET: attempts = 1 initial + (MAX_ATTEMPTS - 1) exponential-backoff
    // retries (waits of RETRY_BASE_WAIT_MS * 2^1 = 500ms, * 2^2 = 1000ms).
    private static final int MAX_ATTEMPTS = 3;
    private static final int RETRY_BASE_WAIT_MS = 250;

    @Override
    public List<String> getProductCodes() {
        String body = getMetadata(PRODUCT_CODES_PATH);
        if (body == null || body.isBlank()) {
            return Collections.emptyList();
        }
        List<String> codes = new ArrayList<>();
        for (String line : body.split("\\r?\\n")) {
            String code = line.trim();
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes;
    }

    @Override
    public String getAccountId() {
        String body = getMetadata(INSTANCE_IDENTITY_PATH);
        if (body == null || body.isBlank()) {
            return "";
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(body);
            return root.path("accountId").asText("");
        } catch (Exception e) {
            logger.debug("Error when parsing instance identity document: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Fetches a metadata path using an IMDSv2 token when one is issued, otherwise without a token.
     * Returns null if disabled, unreachable, or on any non-200 response.
     */
    private String getMetadata(String path) {
        if (isMetadataDisabled()) {
            return null;
        }
        String endpoint = resolveEndpoint();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build();

        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .disableRedirectHandling()
                .build()) {
            // A non-200 token response yields a null token; the GET then simply omits the token header.
            String token = getToken(httpClient, endpoint);
            return getWithRetry(httpClient, endpoint + path, token);
        } catch (Throwable t) {
            logger.debug("Error when calling EC2 metadata {}: {}", path, t.getMessage());
            return null;
        }
    }

    /**
     * Bounded retry for the metadata GET: retries failed calls up to {@code MAX_ATTEMPTS} total,
     * pausing {@code RETRY_BASE_WAIT_MS * 2^attempt} between tries, and rethrows the last
     * {@link Exception} on exhaustion so {@link #getMetadata}'s surrounding catch fails open.
     * {@link BoundedBodyReader.BoundExceededException} is rethrown at once and never retried.
     */
    private String getWithRetry(CloseableHttpClient httpClient, String url, String token) throws Exception {
        int attempt = 0;
        while (true) {
            try {
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("Accept", "*/*");
                if (token != null && !token.isEmpty()) {
                    httpGet.setHeader(TOKEN_HEADER, token);
                }
                // On 200, return the body; on any other code, return null without retrying.
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        return null;
                    }
                    HttpEntity entity = response.getEntity();
                    return entity != null ? BoundedBodyReader.read(entity, httpGet,
                            MAX_BODY_BYTES, BODY_BUDGET_MS) : null;
                }
            } catch (BoundedBodyReader.BoundExceededException e) {
                throw e;
            } catch (Exception e) {
                if (++attempt >= MAX_ATTEMPTS) {
                    throw e;
                }
                pause(attempt);
            }
        }
    }

    /** Obtains a short-lived IMDSv2 session token, or null on a non-200 response. */
    private String getToken(CloseableHttpClient httpClient, String endpoint) throws Exception {
        HttpPut tokenRequest = new HttpPut(endpoint + TOKEN_PATH);
        tokenRequest.setHeader(TOKEN_TTL_HEADER, TOKEN_TTL_SECONDS);
        try (CloseableHttpResponse response = httpClient.execute(tokenRequest)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            return entity != null ? BoundedBodyReader.read(entity, tokenRequest,
                    MAX_BODY_BYTES, BODY_BUDGET_MS).trim() : null;
        }
    }

    /** Resolves the metadata endpoint: explicit endpoint > IPv6 mode > default IPv4. */
    String resolveEndpoint() {
        String explicit = resolveSetting(ENDPOINT_PROPERTY, ENDPOINT_ENV);
        if (explicit != null && !explicit.trim().isEmpty()) {
            String endpoint = explicit.trim();
            return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        }
        String mode = resolveSetting(ENDPOINT_MODE_PROPERTY, ENDPOINT_MODE_ENV);
        if (mode != null && mode.trim().equalsIgnoreCase(ENDPOINT_MODE_IPV6)) {
            return IPV6_ENDPOINT;
        }
        return IPV4_ENDPOINT;
    }

    /** True when IMDS access is explicitly disabled via env var or system property. */
    private boolean isMetadataDisabled() {
        String value = resolveSetting(DISABLED_PROPERTY, DISABLED_ENV);
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /** System property wins over environment variable. */
    static String resolveSetting(String property, String environmentVariable) {
        String value = System.getProperty(property);
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        return System.getenv(environmentVariable);
    }

    /** Pauses for the bounded-retry backoff: {@code RETRY_BASE_WAIT_MS * 2^attempt} milliseconds. */
    private static void pause(int attempt) {
        try {
            Thread.sleep((long) (RETRY_BASE_WAIT_MS * Math.pow(2, attempt)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
