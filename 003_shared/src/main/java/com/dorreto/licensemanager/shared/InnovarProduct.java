package com.dorreto.licensemanager.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An Innovar product the licensing system recognizes. Each product pairs an optional
 * <b>product code</b> with an optional <b>Azure Marketplace image identity</b>
 * ({@code publisher}/{@code offer}/{@code plan}) and lists the plugins it includes.
 *
 * <p>The BridgeLink container and enterprise products share one plugin list via {@link Bundles}.
 */
public enum InnovarProduct {

    // ── BridgeLink ──
    BRIDGELINK_CONTAINER(
            "7hqi4voqmjy4dvxg8i0uzsts3",
            "BridgeLink® Container Image",
            Bundles.FLAGSHIP
    ),
    BRIDGELINK_ENTERPRISE(
            "92kdwwzbaq4mx7mi7rp7cdxjk",
            "BridgeLink® Enterprise Edition",
            Bundles.FLAGSHIP
    ),
    BRIDGELINK_STANDARD(
            "2y6fjbf96v5dvusd5gk9amaop",
            "BridgeLink® Standard Edition",
            List.of(
                    InnovarPlugin.SSL_SETTINGS,
                    InnovarPlugin.COGNITO_AUTH,
                    InnovarPlugin.ROLE_BASED
            )
    ),

    // ── OSS Solvelix ──
    OSS_SOLVELIX_CONTAINER(
            "6grgvk2l0exkxkh4gvbzydtz2",
            "OSS Solvelix® Connect Container Image",
            List.of(
                    InnovarPlugin.SSL_SETTINGS,
                    InnovarPlugin.OPEN_AI,
                    InnovarPlugin.ROLE_BASED,
                    InnovarPlugin.OIDC,
                    InnovarPlugin.SIEM
            )
    ),
    OSS_SOLVELIX_ENTERPRISE(
            "8q47l800bdohfvnovjrg0kfws",
            "OSS Solvelix® Connect Enterprise Ed.",
            List.of(
                    InnovarPlugin.SSL_SETTINGS,
                    InnovarPlugin.OPEN_AI,
                    InnovarPlugin.ROLE_BASED,
                    InnovarPlugin.OIDC,
                    InnovarPlugin.SIEM
            )
    ),
    OSS_SOLVELIX_ADVANCED(
            "d6bbwanpnbur78ts89lcjlwlo",
            "OSS Solvelix® Connect Adv Ed.",
            List.of(
                    InnovarPlugin.SSL_SETTINGS,
                    InnovarPlugin.COGNITO_AUTH,
                    InnovarPlugin.ROLE_BASED
            )
    ),

    // ── BridgeLink Enterprise Edition on Azure Marketplace — Azure image identity only (no product code) ──
    BRIDGELINK_AZURE_ENTERPRISE(
            null,
            "BridgeLink® Enterprise (Azure)",
            Bundles.AZURE_COMPLETE,
            "innovar",
            "bridgelink-complete",
            "bridgelink-complete-win"
    );

    /** Plugin bundles shared across products. */
    static final class Bundles {
        /** Every flagship plugin, including Channel Coordinator. */
        static final List<String> FLAGSHIP = List.of(
                InnovarPlugin.SSL_SETTINGS,
                InnovarPlugin.OPEN_AI,
                InnovarPlugin.ROLE_BASED,
                InnovarPlugin.OIDC,
                InnovarPlugin.SIEM,
                InnovarPlugin.CLAUDE_AI,
                InnovarPlugin.CHANNEL_COORDINATOR
        );
        /** Plugins carried by the Azure BridgeLink® Enterprise ({@code bridgelink-complete}) product. */
        static final List<String> AZURE_COMPLETE = List.of(
                InnovarPlugin.SSL_SETTINGS,
                InnovarPlugin.ROLE_BASED,
                InnovarPlugin.OIDC,
                InnovarPlugin.CLAUDE_AI
        );

        private Bundles() { }
    }

    private final String productCode;
    private final String productName;
    private final List<String> plugins;
    private final String azurePublisher;   // null when the product is not offered on Azure Marketplace
    private final String azureOffer;
    private final String azurePlan;

    /**
     * For products not sold on Azure Marketplace. The three Azure fields stay null, and
     * isUnpublished then keeps these products out of every Azure match.
     */
    InnovarProduct(String productCode, String productName, List<String> plugins) {
        this(productCode, productName, plugins, null, null, null);
    }

    /**
     * The plugin lists come from List.of, which makes them unmodifiable. Callers of getPlugins
     * therefore cannot alter a product's bundle.
     */
    InnovarProduct(String productCode, String productName, List<String> plugins,
                   String azurePublisher, String azureOffer, String azurePlan) {
        this.productCode = productCode;
        this.productName = productName;
        this.plugins = plugins;
        this.azurePublisher = azurePublisher;
        this.azureOffer = azureOffer;
        this.azurePlan = azurePlan;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    /** The plugins this product includes, returned exactly as declared. */
    public List<String> getPlugins() {
        return plugins;
    }

    public String getAzurePublisher() {
        return azurePublisher;
    }

    public String getAzureOffer() {
        return azureOffer;
    }

    public String getAzurePlan() {
        return azurePlan;
    }

    /**
     * Resolves this server's product from the product codes it reports, or {@code null} when none match.
     * The first matching product wins.
     */
    public static InnovarProduct findMatch(Set<String> hostProductCodes) {
        // Products are checked in declaration order, so a host that reports several codes resolves
        // to the earliest one declared. hostProductCodes must not be null. Products with a null
        // code, such as the Azure-only entry, never match here.
        for (InnovarProduct product : values()) {
            if (product.productCode != null && hostProductCodes.contains(product.productCode)) {
                return product;
            }
        }
        return null;
    }

    /**
     * True when {@code value} is an unset or placeholder marker rather than a real ID:
     * null, blank, or starting with a placeholder prefix ({@value #UNPUBLISHED_PREFIX}, {@code TODO},
     * {@code TBD}; matched case-insensitively after stripping whitespace).
     */
    static boolean isUnpublished(String value) {
        if (value == null || value.isBlank()) return true;
        String upper = value.strip().toUpperCase(java.util.Locale.ROOT);
        for (String prefix : UNPUBLISHED_PREFIXES) {
            if (upper.startsWith(prefix)) return true;
        }
        return false;
    }

    static final String UNPUBLISHED_PREFIX = "PLACEHOLDER";
    /**
     * Enum constants are initialized before the other static fields, so this array is still null
     * while the constructors run. The constructors must never call isUnpublished.
     */
    private static final String[] UNPUBLISHED_PREFIXES = {UNPUBLISHED_PREFIX, "TODO", "TBD"};

    /** Suffix that, appended to a product's offer, is also accepted as a matching offer. */
    static final String PREVIEW_OFFER_SUFFIX = "-preview";

    /** A (product, publisher, offer, plan) binding. */
    static record AzureBinding(InnovarProduct product, String publisher, String offer, String plan) { }

    /** One binding per product, precomputed once and reused by every lookup. */
    static final List<AzureBinding> AZURE_BINDINGS = buildAzureBindings();

    /**
     * This runs after every constant is built, so the Azure fields it reads are already set. The
     * list covers every product, including those with no Azure identity. Those are filtered out at
     * match time, not here. List.copyOf makes the result unmodifiable.
     */
    private static List<AzureBinding> buildAzureBindings() {
        List<AzureBinding> bindings = new ArrayList<>(values().length);
        for (InnovarProduct product : values()) {
            bindings.add(new AzureBinding(product, product.azurePublisher, product.azureOffer, product.azurePlan));
        }
        return List.copyOf(bindings);
    }

    /**
     * Matches a license triple against a product triple.
     *
     * <p>A product triple with any unset or placeholder field never matches. Publisher and plan must
     * be exactly equal; the offer must equal the product offer either bare or followed by
     * {@link #PREVIEW_OFFER_SUFFIX}.
     */
    static boolean matchesAzureTriple(String licensePublisher, String licenseOffer, String licensePlan,
                                      String productPublisher, String productOffer, String productPlan) {
        if (isUnpublished(productPublisher) || isUnpublished(productOffer) || isUnpublished(productPlan)) {
            return false;
        }
        // Comparisons here are case-sensitive, unlike the placeholder check. Example: the license
        // offer "bridgelink-complete-preview" matches the product offer "bridgelink-complete", but
        // "bridgelink-complete-beta" does not.
        return licensePublisher != null && licenseOffer != null && licensePlan != null
                && licensePublisher.equals(productPublisher)
                && (licenseOffer.equals(productOffer)
                    || licenseOffer.equals(productOffer + PREVIEW_OFFER_SUFFIX))
                && licensePlan.equals(productPlan);
    }

    /**
     * Resolves the product from an Azure publisher/offer/plan triple, or {@code null} when none match.
     */
    public static InnovarProduct findAzureMatch(
            String licensePublisher, String licenseOffer, String licensePlan) {
        return findAzureMatchIn(AZURE_BINDINGS, licensePublisher, licenseOffer, licensePlan);
    }

    /** {@link #findAzureMatch} against an explicit binding list. */
    static InnovarProduct findAzureMatchIn(List<AzureBinding> bindings,
            String licensePublisher, String licenseOffer, String licensePlan) {
        // The license side must be fully present; the bound side is checked in matchesAzureTriple.
        if (licensePublisher == null || licensePublisher.isEmpty()
                || licenseOffer == null || licenseOffer.isEmpty()
                || licensePlan == null || licensePlan.isEmpty()) {
            return null;
        }
        // Bindings are checked in list order and the first match wins. Two products bound to the
        // same triple therefore resolve to the earlier one.
        for (AzureBinding binding : bindings) {
            if (matchesAzureTriple(licensePublisher, licenseOffer, licensePlan,
                    binding.publisher(), binding.offer(), binding.plan())) {
                return binding.product();
            }
        }
        return null;
    }

}
