/*
 * Tracks which products are licensed in three maps: an offline map from stored licenses that
 * validate for this server, an online map from a remote check of all plugins, and a merged map
 * built from both. refreshLicense rebuilds all three, while refreshOfflineCache rebuilds only the
 * offline side and re-merges it with the online map it already holds. Each map is built as a new
 * instance and then assigned to its volatile field, so readers see either the old complete map or
 * the new one. checkPlugin and getPluginLicenseStatuses read only the merged map.
 */
package com.dorreto.licensemanager.server.service;

import com.dorreto.licensemanager.server.validator.CheckAllResult;
import com.dorreto.licensemanager.server.validator.LicenseValidator;
import com.dorreto.licensemanager.server.validator.OnlineLicenseValidator;
import com.dorreto.licensemanager.server.validator.PluginLicenseInfo;
import com.dorreto.licensemanager.shared.InnovarPlugin;
import com.dorreto.licensemanager.shared.InnovarProduct;
import com.dorreto.licensemanager.shared.LicenseStatus;
import com.dorreto.licensemanager.shared.dto.response.RuntimePluginStatus;
import com.dorreto.licensemanager.shared.model.LicenseManagerProperties;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.solvelix.connect.server.controllers.ControllerFactory;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseCheckService {
    private static final Logger logger = LogManager.getLogger(LicenseCheckService.class);
    /**
     * Window used by getPluginLicenseStatuses: an ACTIVE entry whose expiry date is today or up to
     * 29 days ahead is reported as EXPIRING_SOON.
     */
    static final int EXPIRING_SOON_DAYS = 30;
    private static LicenseCheckService instance = null;

    /**
     * All three maps are keyed by product or plugin id; onlineCache is read again by
     * refreshOfflineCache, and mergedCache is the map that answers queries.
     */
    private volatile Map<String, CacheEntry> offlineCache = new ConcurrentHashMap<>();
    private volatile Map<String, CacheEntry> onlineCache  = new ConcurrentHashMap<>();
    private volatile Map<String, CacheEntry> mergedCache  = new ConcurrentHashMap<>();

    public static LicenseCheckService getInstance() {
        // Locking on the class ensures the lazy instance is created only once, even when several
        // threads call this first at the same time.
        synchronized (LicenseCheckService.class) {
            if (instance == null) {
                instance = new LicenseCheckService();
            }
            return instance;
        }
    }

    protected LicenseCheckService() {
    }

    /**
     * Protected and non-final, like newLicenseValidator and onlineCheckAll, so a subclass can
     * replace the server id, the validator and the remote check.
     */
    protected String getServerId() throws Exception {
        return ControllerFactory.getFactory().createConfigurationController().getServerId();
    }

    protected LicenseValidator newLicenseValidator(String serverId) {
        return new LicenseValidator(serverId);
    }

    /**
     * The Innovar product reported by the most recent successful online check, or null if no
     * online check has succeeded yet.
     */
    private volatile InnovarProduct lastKnownInnovarProduct;

    public InnovarProduct getInnovarProduct() {
        return lastKnownInnovarProduct;
    }

    public boolean checkPlugin(String productName) {
        try {
            CacheEntry entry = mergedCache.get(productName);
            // Reads the stored status without the date-based rewrite done by computeStatus, so an
            // ACTIVE entry close to its expiry still grants access; EXPIRED or UNLICENSED entries
            // and unknown ids return false.
            return entry != null && (entry.status == LicenseStatus.ACTIVE || entry.status == LicenseStatus.EXPIRING_SOON);
        } catch (Exception e) {
            // ConcurrentHashMap throws NullPointerException for a null key, so a null product name
            // ends here as false.
            return false;
        }
    }

    public void refreshLicense() {
        Map<String, CacheEntry> newOffline;
        try {
            newOffline = rebuildOfflineCache();
        } catch (Exception e) {
            // If stored licenses cannot be read, all three maps are emptied, and checkPlugin
            // returns false for every product until a later refresh succeeds.
            offlineCache = new ConcurrentHashMap<>();
            onlineCache  = new ConcurrentHashMap<>();
            mergedCache  = new ConcurrentHashMap<>();
            logger.error("Failed to rebuild offline cache; cleared all caches", e);
            return;
        }
        offlineCache = newOffline;

        Map<String, CacheEntry> newOnline;
        try {
            CheckAllResult checkAllResult = onlineCheckAll();
            // Updated only when the online check succeeds, so a failed check keeps the product
            // that was last known.
            lastKnownInnovarProduct = checkAllResult.getInnovarProduct();
            newOnline = convertToEntries(checkAllResult.getPlugins());
            onlineCache = newOnline;
        } catch (Exception e) {
            logger.warn("onlineCheckAll failed; online cache cleared, using offline-only merged view", e);
            // A failed remote check keeps no stale online data; the merged view is rebuilt from
            // the offline entries alone.
            onlineCache = new ConcurrentHashMap<>();
            mergedCache = buildMergedCache(newOffline, new ConcurrentHashMap<>());
            return;
        }

        // Reached only when both the offline and the online side succeeded.
        mergedCache = buildMergedCache(newOffline, newOnline);
    }

    /**
     * Rebuilds the offline-side cache from the stored licenses and re-merges it with the current
     * online cache. The online cache is reused as-is — it is independent of stored licenses.
     */
    public void refreshOfflineCache() {
        Map<String, CacheEntry> newOffline;
        try {
            newOffline = rebuildOfflineCache();
        } catch (Exception e) {
            offlineCache = new ConcurrentHashMap<>();
            onlineCache  = new ConcurrentHashMap<>();
            mergedCache  = new ConcurrentHashMap<>();
            logger.error("Failed to rebuild offline cache; cleared all caches", e);
            return;
        }
        offlineCache = newOffline;
        // Merges with whatever onlineCache holds at this moment, which is the result of the most
        // recent refreshLicense, or an empty map if that refresh's online check failed.
        mergedCache  = buildMergedCache(newOffline, onlineCache);
    }

    private Map<String, CacheEntry> rebuildOfflineCache() throws Exception {
        LicenseManagerProperties props = LicenseStorage.loadAndMigrate();
        Map<String, Object> map = props.getLicenseMap();
        Map<String, CacheEntry> newOffline = new ConcurrentHashMap<>();
        if (map == null || map.isEmpty()) {
            // An empty store returns before getServerId, so no server lookup happens when no
            // licenses are stored.
            return newOffline;
        }

        String serverId = getServerId();
        LicenseValidator validator = newLicenseValidator(serverId);

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            byte[] bytes = (byte[]) entry.getValue();
            if (bytes == null) {
                continue;
            }
            // Any failure to parse or inspect one license, including a field of the wrong type,
            // skips only that license, and the others are still counted.
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> parsed = JsonUtils.getMapper().readValue(bytes, Map.class);
                @SuppressWarnings("unchecked")
                List<String> products = (List<String>) parsed.get("products");
                // A null expiresAt means the license has no expiry; see toExpiresAt.
                String expiresAt = toExpiresAt((String) parsed.get("expiration"));
                if (products == null || products.isEmpty()) {
                    continue;
                }
                // The inspection supplies the two facts used below: whether the license belongs to
                // this server and whether it is past its expiry.
                LicenseValidator.Inspection inspection = validator.inspect(bytes);
                // Only licenses that are genuine for this server grant access.
                if (!inspection.genuineForServer()) {
                    continue;
                }
                if (!inspection.expired) {
                    for (String product : products) {
                        CacheEntry existing = newOffline.get(product);
                        // A product takes the ACTIVE entry of a non-expired license unless it
                        // already has an ACTIVE entry with an equal or later expiry, so among
                        // valid licenses the latest expiry wins, with null counting as latest.
                        if (existing == null
                                || existing.status != LicenseStatus.ACTIVE
                                || isLaterExpiry(expiresAt, existing.expiresAt)) {
                            newOffline.put(product, new CacheEntry(LicenseStatus.ACTIVE, expiresAt, "offline"));
                        }
                    }
                } else {
                    for (String product : products) {
                        CacheEntry existing = newOffline.get(product);
                        // EXPIRED is recorded only when the product has no entry yet or holds an
                        // EXPIRED entry with an earlier expiry; an ACTIVE entry from another
                        // license wins in either reading order, because the branch above
                        // overwrites any non-ACTIVE entry.
                        if (existing != null
                                && (existing.status == LicenseStatus.ACTIVE
                                || !isLaterExpiry(expiresAt, existing.expiresAt))) {
                            continue;
                        }
                        newOffline.put(product, new CacheEntry(LicenseStatus.EXPIRED, expiresAt, "offline"));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return newOffline;
    }

    private static Map<String, CacheEntry> convertToEntries(Map<String, PluginLicenseInfo> plugins) {
        Map<String, CacheEntry> result = new ConcurrentHashMap<>();
        for (Map.Entry<String, PluginLicenseInfo> e : plugins.entrySet()) {
            PluginLicenseInfo info = e.getValue();
            if (info != null) {
                // Online entries with a null status become UNLICENSED through the CacheEntry
                // constructor.
                result.put(e.getKey(), new CacheEntry(info.getStatus(), info.getExpiresAt(), "online"));
            }
        }
        return result;
    }

    private static Map<String, CacheEntry> buildMergedCache(
            Map<String, CacheEntry> offline, Map<String, CacheEntry> online) {
        // Builds the union of both key sets: a key held by one side only is copied as it is, and a
        // key held by both is combined by mergeEntries.
        Map<String, CacheEntry> merged = new ConcurrentHashMap<>();
        for (Map.Entry<String, CacheEntry> e : offline.entrySet()) {
            String key = e.getKey();
            CacheEntry on = online.get(key);
            merged.put(key, on == null ? e.getValue() : mergeEntries(e.getValue(), on));
        }
        for (Map.Entry<String, CacheEntry> e : online.entrySet()) {
            if (!offline.containsKey(e.getKey())) {
                merged.put(e.getKey(), e.getValue());
            }
        }
        return merged;
    }

    private static CacheEntry mergeEntries(CacheEntry offline, CacheEntry online) {
        LicenseStatus status;
        String expiresAt;
        // The lower ordinal wins, so the status declared earlier in LicenseStatus takes precedence
        // and keeps its own expiry; equal statuses combine their expiries. Every combined entry is
        // tagged "both".
        if (offline.status.ordinal() < online.status.ordinal()) {
            status = offline.status;
            expiresAt = offline.expiresAt;
        } else if (online.status.ordinal() < offline.status.ordinal()) {
            status = online.status;
            expiresAt = online.expiresAt;
        } else {
            status = offline.status;
            expiresAt = mergeExpiresAt(status, offline.expiresAt, online.expiresAt);
        }
        return new CacheEntry(status, expiresAt, "both");
    }

    private static String mergeExpiresAt(LicenseStatus status, String a, String b) {
        if (status == LicenseStatus.ACTIVE) {
            // For ACTIVE a null expiry counts as the latest, so null beats any date.
            return isLaterExpiry(a, b) ? a : b;
        }
        // For other statuses a known date is preferred over null, and of two dates the later one
        // is kept.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return isLaterExpiry(a, b) ? a : b;
    }

    public List<RuntimePluginStatus> getPluginLicenseStatuses() {
        LocalDate today = LocalDate.now();
        Map<String, RuntimePluginStatus> byPlugin = new LinkedHashMap<>();
        for (Map.Entry<String, CacheEntry> e : mergedCache.entrySet()) {
            String pluginId = e.getKey();
            CacheEntry entry = e.getValue();
            LicenseStatus status = computeStatus(entry, today);
            byPlugin.put(pluginId, new RuntimePluginStatus(pluginId, status, entry.source, entry.expiresAt));
        }
        // Every id in InnovarPlugin.ALL appears in the result; ids absent from the merged map are
        // listed as UNLICENSED with no source and no expiry.
        for (String pluginId : InnovarPlugin.ALL) {
            byPlugin.computeIfAbsent(pluginId, id ->
                    new RuntimePluginStatus(id, LicenseStatus.UNLICENSED, null, null));
        }
        List<RuntimePluginStatus> result = new ArrayList<>(byPlugin.values());
        // The order is ACTIVE, EXPIRING_SOON, EXPIRED, UNLICENSED, then any other status, with
        // ties broken alphabetically by plugin id.
        result.sort(Comparator
                .comparingInt((RuntimePluginStatus s) -> statusPriority(s.getStatus()))
                .thenComparing(RuntimePluginStatus::getPluginId));
        return result;
    }

    private static LicenseStatus computeStatus(CacheEntry entry, LocalDate today) {
        if (entry.status == LicenseStatus.ACTIVE) {
            return isExpiringSoon(entry.expiresAt, today) ? LicenseStatus.EXPIRING_SOON : LicenseStatus.ACTIVE;
        }
        return entry.status;
    }

    private static int statusPriority(LicenseStatus status) {
        switch (status) {
            case ACTIVE: return 0;
            case EXPIRING_SOON: return 1;
            case EXPIRED: return 2;
            case UNLICENSED: return 3;
            default: return 4;
        }
    }

    private static String toExpiresAt(String expirationStr) {
        if (expirationStr == null) {
            return null;
        }
        try {
            Instant instant = Instant.parse(expirationStr);
            // A parseable instant in year 9999 or later becomes null, meaning no expiry; strings
            // that fail to parse are kept verbatim, so a plain date string passes through
            // unchanged.
            if (instant.atZone(ZoneOffset.UTC).getYear() >= 9999) {
                return null;
            }
            return expirationStr;
        } catch (Exception e) {
            return expirationStr;
        }
    }

    /**
     * Null counts as the latest expiry: (null, date) gives true, (date, null) gives false and
     * (null, null) gives false. Non-null values are compared as strings, which follows time order
     * when both use the same ISO-8601 layout.
     */
    private static boolean isLaterExpiry(String a, String b) {
        if (a == null) {
            return b != null;
        }
        if (b == null) {
            return false;
        }
        return a.compareTo(b) > 0;
    }

    private static boolean isExpiringSoon(String expiresAt, LocalDate today) {
        if (expiresAt == null) {
            return false;
        }
        try {
            // The first ten characters are read as the yyyy-MM-dd date part. Relative to today, an
            // expiry today or 29 days ahead counts as soon, 30 days ahead does not, and a past
            // date does not, so that entry stays ACTIVE. Text that cannot be parsed gives false.
            String dateStr = expiresAt.length() >= 10 ? expiresAt.substring(0, 10) : expiresAt;
            LocalDate expiry = LocalDate.parse(dateStr);
            return !expiry.isBefore(today) && expiry.isBefore(today.plusDays(EXPIRING_SOON_DAYS));
        } catch (Exception e) {
            return false;
        }
    }

    protected CheckAllResult onlineCheckAll() {
        return new OnlineLicenseValidator().checkAll();
    }

    static final class CacheEntry {
        final LicenseStatus status;
        final String expiresAt;
        final String source;
        CacheEntry(LicenseStatus status, String expiresAt, String source) {
            // A null status is turned into UNLICENSED, so mergeEntries and computeStatus never
            // receive a null status.
            this.status = status != null ? status : LicenseStatus.UNLICENSED;
            this.expiresAt = expiresAt;
            this.source = source;
        }
    }
}
