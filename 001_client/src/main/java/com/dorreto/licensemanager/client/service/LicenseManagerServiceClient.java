/*
 * Wraps each call the client makes to the License Manager servlet. Each call looks up the servlet
 * proxy from the main frame's client and calls it. When the servlet returns a JSON string, that
 * string is read into a typed object with the shared mapper. Every public method catches
 * ClientException and rethrows it through withServerMessage, which replaces a JSON error body with
 * its message text so that dialogs show the server's sentence. One lazily created instance is
 * shared through getInstance.
 */
package com.dorreto.licensemanager.client.service;

import com.dorreto.licensemanager.shared.dto.response.RuntimePluginStatus;
import com.dorreto.licensemanager.shared.interfaces.LicenseManagerServletInterface;
import com.dorreto.licensemanager.shared.model.LicenseInfo;
import com.dorreto.licensemanager.shared.model.LicenseManagerErrorCodes;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.ui.PlatformUI;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client side of the License Manager servlet. Parses the JSON bodies the servlet returns, and turns a
 * failed call into a ClientException whose message is the server's error message.
 */
public class LicenseManagerServiceClient {

    /**
     * Set only inside getInstance, while the class lock is held.
     */
    private static LicenseManagerServiceClient instance = null;

    public static LicenseManagerServiceClient getInstance() {
        // Locking on the class means two threads calling for the first time at once still end up
        // with the same instance.
        synchronized (LicenseManagerServiceClient.class) {
            if (instance == null) {
                instance = new LicenseManagerServiceClient();
            }
            return instance;
        }
    }

    private final Logger logger = LogManager.getLogger(this.getClass());

    public List<LicenseInfo> getLicenses() throws ClientException {
        try {
            // A ClientException from parse is also caught here. Its text starts with an error code
            // rather than JSON, so withServerMessage passes it on unchanged.
            return parse(getServlet().getLicenses(), new TypeReference<List<LicenseInfo>>() {});
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    /** Validates the license on the server without storing it. */
    public LicenseInfo parseLicense(String licenseJson) throws ClientException {
        try {
            return parse(getServlet().parseLicense(licenseJson), new TypeReference<LicenseInfo>() {});
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    public LicenseInfo installLicense(String licenseJson) throws ClientException {
        try {
            return parse(getServlet().installLicense(licenseJson), new TypeReference<LicenseInfo>() {});
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    public void removeLicense(String id) throws ClientException {
        try {
            // There is no body to parse here, so only a failure needs translating.
            getServlet().removeLicense(id);
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    public void removeAllLicenses() throws ClientException {
        try {
            getServlet().removeAllLicenses();
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    public boolean getPendingRestart() throws ClientException {
        try {
            return getServlet().getPendingRestart();
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    public List<RuntimePluginStatus> getPluginLicenseStatuses() throws ClientException {
        try {
            return parse(getServlet().getPluginLicenseStatuses(), new TypeReference<List<RuntimePluginStatus>>() {});
        } catch (ClientException e) {
            throw withServerMessage(e);
        }
    }

    private LicenseManagerServletInterface getServlet() {
        // Looked up on every call, not cached. This requires PlatformUI's frame field to be set,
        // meaning the main frame must already exist.
        return PlatformUI.SOLVELIX_FRAME.solvelixClient.getServlet(LicenseManagerServletInterface.class);
    }

    private <T> T parse(String body, TypeReference<T> type) throws ClientException {
        try {
            // The TypeReference keeps the full generic type, so a List<LicenseInfo> reply is
            // filled with LicenseInfo objects rather than plain maps.
            return JsonUtils.getMapper().readValue(body, type);
        } catch (Exception e) {
            logger.error("Failed to parse server response: {}", body, e);
            // The new message is the unparseable-response error code, a colon, then the mapper's
            // message. The parse error is kept as the cause, and the raw body is logged above.
            throw new ClientException(LicenseManagerErrorCodes.UNPARSEABLE_RESPONSE + ": " + e.getMessage(), e);
        }
    }

    /** The server's error body is JSON {"error": code, "message": text}; the user is shown the text. */
    private ClientException withServerMessage(ClientException e) {
        // The failed call's message is treated as the response body.
        String body = e.getMessage();
        try {
            JsonNode error = JsonUtils.getMapper().readTree(body);
            // Text that is not JSON makes readTree throw, and the catch below absorbs it. Only a
            // body with a non-null "message" is replaced. For example,
            // {"error":"LICENSE_NOT_FOUND","message":"No license with the given id."} becomes a
            // ClientException whose message is "No license with the given id.", with the original
            // exception as its cause.
            if (error != null && error.hasNonNull("message")) {
                logger.error("License Manager error {}: {}", error.path("error").asText(), error.get("message").asText());
                return new ClientException(error.get("message").asText(), e);
            }
        } catch (Exception parseException) {
            // Not a License Manager error body: keep the text as it came.
        }
        logger.error("License Manager call failed: {}", body);
        // Any other failure is handed back as the same exception object, so its message stays as
        // it was.
        return e;
    }
}
