package com.dorreto.licensemanager.shared.model;

import com.dorreto.licensemanager.shared.LicenseCheckConstants;
import com.solvelix.connect.donkey.util.MapUtil;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * License Manager properties for Solvelix plugin storage.
 */
public class LicenseManagerProperties {

    private Map<String, Object> licenseMap;

    public LicenseManagerProperties() {
        this.licenseMap = new HashMap<>();
    }

    public LicenseManagerProperties(Properties properties) {
        fromProperties(properties);
    }

    /**
     * Deserializes the plugin properties to a license manager properties object.
     *
     * @param properties The plugin properties.
     */
    public void fromProperties(Properties properties) {
        final ObjectXMLSerializer serializer = ObjectXMLSerializer.getInstance();

        licenseMap = new HashMap<>();

        String licenseMapStr = properties.getProperty("licenseMap");
        if (licenseMapStr != null && !licenseMapStr.isEmpty()) {
            Map<String, Object> tempMap = MapUtil.<String, Object>deserializeMap(serializer, licenseMapStr);
            // Decode the Base64 strings back to byte arrays.
            for (Map.Entry<String, Object> entry : tempMap.entrySet()) {
                String base64 = (String) entry.getValue();
                byte[] data = Base64.getDecoder().decode(base64);
                licenseMap.put(entry.getKey(), data);
            }
        }
    }

    /**
     * Serializes the license manager properties object for storage on the plugin properties.
     *
     * @return The properties object.
     */
    public Properties toProperties() {
        final ObjectXMLSerializer serializer = ObjectXMLSerializer.getInstance();

        Properties properties = new Properties();

        Map<String, Object> tempMap = new HashMap<>();
        // Convert byte arrays to Base64 strings and serialize the map.
        for (Map.Entry<String, Object> entry : licenseMap.entrySet()) {
            byte[] data = (byte[]) entry.getValue();
            String base64 = Base64.getEncoder().encodeToString(data);
            tempMap.put(entry.getKey(), base64);
        }
        properties.setProperty("licenseMap", MapUtil.serializeMap(serializer, tempMap));

        return properties;
    }

    // Setter method for map
    public void setLicenseMap(Map<String, Object> licenseMap) {
        this.licenseMap = licenseMap;
    }

    // Getter method for map
    public Map<String, Object> getLicenseMap() {
        return this.licenseMap;
    }

    public void addLicense(String id, byte[] dlf) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("License id must not be null or empty.");
        }
        if (dlf == null) {
            throw new IllegalArgumentException("License data must not be null.");
        }
        licenseMap.put(id, dlf);
    }

    public byte[] removeLicenseById(String id) {
        if (id == null) {
            return null;
        }
        return (byte[]) licenseMap.remove(id);
    }

    public byte[] getLicenseById(String id) {
        if (id == null) {
            return null;
        }
        return (byte[]) licenseMap.get(id);
    }

    /**
     * Returns a read-only view of the license ids currently stored in this container.
     *
     * @return an unmodifiable set of ids.
     */
    public Set<String> getIds() {
        if (licenseMap == null || licenseMap.isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(new HashSet<>(licenseMap.keySet()));
    }

    /**
     * Removes all licenses from this container.
     */
    public void clearAll() {
        if (licenseMap != null) {
            licenseMap.clear();
        }
    }

    /**
     * Indicates whether this container still holds the legacy single-slot "current" key.
     *
     * @return true if a "current" entry exists.
     */
    public boolean hasLegacyKey() {
        return licenseMap != null && licenseMap.containsKey(LicenseCheckConstants.LEGACY_KEY);
    }

    /**
     * Detaches the license from the legacy single-slot "current" key, if present.
     *
     * @return the legacy license bytes, or null if no legacy entry exists.
     */
    public byte[] detachLegacyLicense() {
        if (!hasLegacyKey()) {
            return null;
        }
        return (byte[]) licenseMap.remove(LicenseCheckConstants.LEGACY_KEY);
    }
}
