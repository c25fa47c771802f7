/*
 * Manages stored licenses: it previews a license, lists or reads stored ones, and installs or
 * removes them. Incoming license text is validated against this server's id before it is parsed or
 * stored. Each change loads the stored set through LicenseStorage, edits it, saves it as the
 * plugin's properties, rebuilds LicenseCheckService's offline cache and marks a restart as
 * pending. Request errors are raised as LicenseManagerApiException with an HTTP status and an
 * error code.
 */
package com.dorreto.licensemanager.server.service;

import com.dorreto.licensemanager.server.exception.LicenseManagerApiException;
import com.dorreto.licensemanager.server.validator.LicenseValidator;
import com.dorreto.licensemanager.shared.model.LicenseInfo;
import com.dorreto.licensemanager.shared.model.LicenseManagerProperties;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.dorreto.licensemanager.shared.util.LicenseFingerprint;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManagerService {
    private static final Logger logger = LogManager.getLogger(LicenseManagerService.class);
    private static LicenseManagerService instance = null;

    /**
     * Set by every install and removal; nothing in this class clears it, so once set it stays true
     * for the rest of the process.
     */
    private volatile boolean pendingRestart = false;

    public static LicenseManagerService getInstance() {
        synchronized (LicenseManagerService.class) {
            if (instance == null) {
                instance = new LicenseManagerService();
            }
            return instance;
        }
    }

    protected LicenseManagerService() {
    }

    /**
     * True once a license has been installed or removed in this server run.
     */
    public boolean isPendingRestart() {
        return pendingRestart;
    }

    protected String getServerId() throws Exception {
        return ControllerFactory.getFactory().createConfigurationController().getServerId();
    }

    protected LicenseValidator newLicenseValidator(String serverId) {
        return new LicenseValidator(serverId);
    }

    /**
     * Validates and describes a license without storing it, and the returned JSON carries the same
     * id that installLicense would assign. A validation failure becomes 400 INVALID_REQUEST with
     * the validator's message, while a failure in getServerId is thrown unchanged.
     */
    public String parseLicense(String licenseJson) throws Exception {
        byte[] licenseBytes = licenseJson.getBytes(StandardCharsets.UTF_8);
        String serverId = getServerId();
        LicenseValidator validator = newLicenseValidator(serverId);
        try {
            validator.validateLicense(licenseBytes);
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.BAD_REQUEST, "INVALID_REQUEST", e.getMessage());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> licenseMap = JsonUtils.getMapper().readValue(licenseBytes, Map.class);
        LicenseInfo licenseInfo = new LicenseInfo(licenseMap, licenseBytes);
        licenseInfo.setId(LicenseFingerprint.ofSignature((String) licenseMap.get("signature")));
        return JsonUtils.toJson(licenseInfo);
    }

    public List<LicenseInfo> getLicenses() throws Exception {
        LicenseManagerProperties props = LicenseStorage.loadAndMigrate();
        List<LicenseInfo> result = new ArrayList<>();
        Map<String, Object> map = props.getLicenseMap();
        if (map == null || map.isEmpty()) {
            return result;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String id = entry.getKey();
            byte[] bytes = (byte[]) entry.getValue();
            if (bytes == null) {
                continue;
            }
            // An entry that fails to parse is left out of the list instead of failing the whole
            // call.
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> parsed = JsonUtils.getMapper().readValue(bytes, Map.class);
                LicenseInfo info = new LicenseInfo(parsed, bytes);
                // The id is the storage key as stored, not one recomputed from the signature.
                info.setId(id);
                result.add(info);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public LicenseInfo getLicense(String id) throws Exception {
        if (id == null || id.isEmpty()) {
            return null;
        }
        LicenseManagerProperties props = LicenseStorage.loadAndMigrate();
        // Returns null for an empty or unknown id; unlike getLicenses, a stored entry that fails
        // to parse throws here.
        byte[] bytes = props.getLicenseById(id);
        if (bytes == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> parsed = JsonUtils.getMapper().readValue(bytes, Map.class);
        LicenseInfo info = new LicenseInfo(parsed, bytes);
        info.setId(id);
        return info;
    }

    public LicenseInfo installLicense(String licenseJson) throws Exception {
        byte[] licenseBytes = licenseJson.getBytes(StandardCharsets.UTF_8);
        String serverId = getServerId();
        LicenseValidator validator = newLicenseValidator(serverId);
        try {
            validator.validateLicense(licenseBytes);
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.BAD_REQUEST, "INVALID_REQUEST", e.getMessage());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> parsedMap = JsonUtils.getMapper().readValue(licenseBytes, Map.class);
        // The id comes from the signature field through the same derivation parseLicense uses.
        String id = LicenseFingerprint.ofSignature((String) parsedMap.get("signature"));

        LicenseManagerProperties props = LicenseStorage.loadAndMigrate();
        props.addLicense(id, licenseBytes);
        // Saved under the name the plugin reports as its point name, so the stored set belongs to
        // that plugin's settings.
        ExtensionController.getInstance().setPluginProperties(
                "Innovar License Manager Plugin", props.toProperties());

        // refreshOfflineCache loads storage itself instead of taking props, so it runs after the
        // save; the online cache is left untouched.
        LicenseCheckService.getInstance().refreshOfflineCache();

        pendingRestart = true;
        LicenseInfo licenseInfo = new LicenseInfo(parsedMap, licenseBytes);
        licenseInfo.setId(id);
        return licenseInfo;
    }

    public void removeLicense(String id) throws Exception {
        if (id == null || id.isEmpty()) {
            // An empty id and an unknown id both give the same 404 LICENSE_NOT_FOUND response.
            throw new LicenseManagerApiException(Response.Status.NOT_FOUND, "LICENSE_NOT_FOUND", "No license with the given id.");
        }
        LicenseManagerProperties props = LicenseStorage.loadAndMigrate();
        if (props.getLicenseById(id) == null) {
            throw new LicenseManagerApiException(Response.Status.NOT_FOUND, "LICENSE_NOT_FOUND", "No license with the given id.");
        }
        props.removeLicenseById(id);
        ExtensionController.getInstance().setPluginProperties(
                "Innovar License Manager Plugin", props.toProperties());

        LicenseCheckService.getInstance().refreshOfflineCache();

        pendingRestart = true;
    }

    public void removeAllLicenses() throws Exception {
        LicenseManagerProperties props = LicenseStorage.loadAndMigrate();
        props.clearAll();
        ExtensionController.getInstance().setPluginProperties(
                "Innovar License Manager Plugin", props.toProperties());

        // After clearAll, the offline map rebuilds empty, so the merged view holds only online
        // entries until the next refreshLicense.
        LicenseCheckService.getInstance().refreshOfflineCache();

        pendingRestart = true;
    }
}
