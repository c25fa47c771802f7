package com.dorreto.licensemanager.server.validator;

import com.dorreto.licensemanager.shared.LicenseStatus;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unified online license validation over a resource-driven ORDERED provider chain.
 * Providers answer with normalized types only (CheckAllResult/PluginLicenseInfo).
 *
 * <p>The chain order and enabled set come from the {@code providers.properties} resource, e.g.
 * {@code providers=aws,azure,remote}. Provider identities are the finite set the code can build
 * ({@link #KNOWN_PROVIDER_NAMES}) — the resource selects and orders among them. A missing resource
 * or one naming no known provider yields the {@link #DEFAULT_PROVIDER_NAMES} default chain; unknown
 * or empty entries are skipped with a warn.</p>
 *
 * <p>On the checkAll path, ACTIVE/EXPIRING_SOON entries whose expiry date already passed are
 * treated as EXPIRED. The first provider whose answer grants entitlement wins; a non-granting
 * answer that still carries plugins is remembered (first one wins) and returned when nothing
 * grants. A provider that throws is logged and skipped.</p>
 */
public class OnlineLicenseValidator {

    /** Provider selection/order resource. */
    static final String PROVIDERS_RESOURCE = "providers.properties";

    /** Comma-separated, ordered provider selection key inside {@link #PROVIDERS_RESOURCE}. */
    static final String PROVIDERS_KEY = "providers";

    // Runtime provider identities — config selects and orders among these names only.
    static final String PROVIDER_AWS = "aws";
    static final String PROVIDER_AZURE = "azure";
    static final String PROVIDER_REMOTE = "remote";

    /** The provider identities the code can actually build; the resource picks a subset/order. */
    static final Set<String> KNOWN_PROVIDER_NAMES = Set.of(PROVIDER_AWS, PROVIDER_AZURE, PROVIDER_REMOTE);

    /** Chain used when the resource is missing/empty/unreadable or names no known provider. */
    static final List<String> DEFAULT_PROVIDER_NAMES = List.of(PROVIDER_AWS, PROVIDER_REMOTE);

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Asks the configured provider chain whether the instance is licensed for {@code pluginName};
     * true as soon as a present provider grants it.
     */
    public boolean check(String pluginName) {
        for (MarketplaceEntitlementProvider provider : providers()) {
            try {
                if (provider.isPresent() && provider.check(pluginName)) {
                    return true;
                }
            } catch (Throwable t) {
                logger.error("Marketplace provider {} failed during check; skipping it",
                        provider.getClass().getSimpleName(), t);
            }
        }
        return false;
    }

    /**
     * Asks the configured provider chain for the full entitlement result. Expired entries are
     * downgraded to EXPIRED per result; the first provider whose result
     * {@link #grantsEntitlement grants} wins. Otherwise the first non-granting result that carries
     * plugins is returned, or an empty result.
     */
    public CheckAllResult checkAll() {
        CheckAllResult firstNonGranting = null;
        for (MarketplaceEntitlementProvider provider : providers()) {
            try {
                if (!provider.isPresent()) {
                    continue;
                }
                CheckAllResult raw = provider.checkAll();
                if (raw == null) {
                    continue;
                }
                CheckAllResult result = sanitizeExpiries(raw);
                if (grantsEntitlement(result)) {
                    return result;
                }
                if (firstNonGranting == null && !result.getPlugins().isEmpty()) {
                    firstNonGranting = result;
                }
            } catch (Throwable t) {
                logger.error("Marketplace provider {} failed during checkAll; skipping it",
                        provider.getClass().getSimpleName(), t);
            }
        }
        return firstNonGranting != null ? firstNonGranting : CheckAllResult.empty();
    }

    /**
     * The ordered chain per {@link #PROVIDERS_RESOURCE}. The AWS and Remote providers share
     * one {@link ImdsMetadataProvider}.
     */
    protected List<MarketplaceEntitlementProvider> providers() {
        List<String> names = resolveProviderNames(loadProvidersResource());
        logger.info("License Manager online providers: {}", String.join(",", names));
        EC2MetadataProvider metadataProvider = null;
        List<MarketplaceEntitlementProvider> providers = new ArrayList<>(names.size());
        for (String name : names) {
            switch (name) {
                case PROVIDER_AWS:
                    if (metadataProvider == null) {
                        metadataProvider = new ImdsMetadataProvider();
                    }
                    providers.add(new AwsMarketplaceProvider(metadataProvider));
                    break;
                case PROVIDER_AZURE:
                    providers.add(new AzureMarketplaceProvider());
                    break;
                case PROVIDER_REMOTE:
                    if (metadataProvider == null) {
                        metadataProvider = new ImdsMetadataProvider();
                    }
                    providers.add(new RemoteApiLicenseProvider(metadataProvider));
                    break;
                default:
                    break; // unreachable: resolveProviderNames keeps KNOWN_PROVIDER_NAMES only
            }
        }
        return providers;
    }

    /**
     * The bundled selection resource, or {@code null} when it is not on the classpath. Any
     * read error is treated as "no configuration" — the caller falls back to the default chain.
     */
    protected Properties loadProvidersResource() {
        try (InputStream in = OnlineLicenseValidator.class.getResourceAsStream(PROVIDERS_RESOURCE)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (Exception e) {
            logger.warn("Could not read {}: {}", PROVIDERS_RESOURCE, e.getMessage());
            return null;
        }
    }

    /**
     * Interprets the {@link #PROVIDERS_KEY} value — comma-separated, order-preserving subset of
     * {@link #KNOWN_PROVIDER_NAMES}. Specifics:
     * <ul>
     *   <li>Absent or blank (or null properties): {@link #DEFAULT_PROVIDER_NAMES} default chain,
     *       with a warn.</li>
     *   <li>Naming no known provider: default chain, with a warn.</li>
     *   <li>Unknown entries in a non-empty list: skipped with a warn, the rest honored.</li>
     * </ul>
     */
    List<String> resolveProviderNames(Properties properties) {
        String value = properties == null ? null : properties.getProperty(PROVIDERS_KEY);
        if (value == null || value.isBlank()) {
            logger.warn("{} is missing or has no '{}' entry; using the default providers {}", PROVIDERS_RESOURCE, PROVIDERS_KEY,
                    String.join(",", DEFAULT_PROVIDER_NAMES));
            return DEFAULT_PROVIDER_NAMES;
        }

        Set<String> names = new LinkedHashSet<>();
        for (String raw : value.split(",")) {
            String name = raw.trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            if (KNOWN_PROVIDER_NAMES.contains(name)) {
                names.add(name);
            } else {
                logger.warn("Ignoring unknown license provider '{}' in {}", name, PROVIDERS_RESOURCE);
            }
        }
        if (names.isEmpty()) {
            logger.warn("{} lists no known provider; using the default providers {}", PROVIDERS_RESOURCE,
                    String.join(",", DEFAULT_PROVIDER_NAMES));
            return DEFAULT_PROVIDER_NAMES;
        }
        return List.copyOf(names);
    }

    /**
     * Downgrades any ACTIVE/EXPIRING_SOON entitlement whose expiresAt is already in the past to
     * EXPIRED. Returns the same instance when nothing changed.
     */
    private static CheckAllResult sanitizeExpiries(CheckAllResult result) {
        Map<String, PluginLicenseInfo> in = result.getPlugins();
        Map<String, PluginLicenseInfo> out = null;
        for (Map.Entry<String, PluginLicenseInfo> e : in.entrySet()) {
            PluginLicenseInfo info = e.getValue();
            if (info == null) {
                continue;
            }
            LicenseStatus status = info.getStatus();
            boolean licensed = status == LicenseStatus.ACTIVE || status == LicenseStatus.EXPIRING_SOON;
            if (licensed && isExpired(info.getExpiresAt())) {
                if (out == null) {
                    out = new HashMap<>(in);
                }
                out.put(e.getKey(), new PluginLicenseInfo(LicenseStatus.EXPIRED, info.getExpiresAt()));
            }
        }
        return out == null ? result : new CheckAllResult(result.getInnovarProduct(), out);
    }

    /**
     * True when this answer grants entitlement: a product entry is present, or any plugin
     * is ACTIVE or EXPIRING_SOON.
     */
    private static boolean grantsEntitlement(CheckAllResult result) {
        if (result.getInnovarProduct() != null) {
            return true;
        }
        for (PluginLicenseInfo info : result.getPlugins().values()) {
            if (info == null) {
                continue;
            }
            LicenseStatus status = info.getStatus();
            if (status == LicenseStatus.ACTIVE || status == LicenseStatus.EXPIRING_SOON) {
                return true;
            }
        }
        return false;
    }

    /** True when expiresAt names a date (leading YYYY-MM-DD) strictly before today in the system
     *  time zone; false when absent or unparseable. */
    private static boolean isExpired(String expiresAt) {
        if (expiresAt == null) {
            return false;
        }
        try {
            String dateStr = expiresAt.length() >= 10 ? expiresAt.substring(0, 10) : expiresAt;
            LocalDate expiry = LocalDate.parse(dateStr);
            return expiry.isBefore(LocalDate.now());
        } catch (Exception e) {
            return false;
        }
    }
}
