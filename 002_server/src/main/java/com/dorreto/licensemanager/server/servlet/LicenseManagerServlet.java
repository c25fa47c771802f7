/*
 * Exposes license management operations as the servlet side of LicenseManagerServletInterface.
 * Each call is handed to the LicenseManagerService singleton, or to LicenseCheckService for plugin
 * statuses, and the result is serialized to JSON with JsonUtils. A LicenseManagerApiException from
 * the service passes through unchanged, so its status and error code reach the caller. Any other
 * exception is wrapped as a 500 with code UNKNOWN_ERROR and a message naming the failed operation.
 * The servlet keeps no state of its own.
 */
package com.dorreto.licensemanager.server.servlet;

import com.dorreto.licensemanager.server.exception.LicenseManagerApiException;
import com.dorreto.licensemanager.server.service.LicenseCheckService;
import com.dorreto.licensemanager.server.service.LicenseManagerService;
import com.dorreto.licensemanager.shared.dto.response.RuntimePluginStatus;
import com.dorreto.licensemanager.shared.interfaces.LicenseManagerServletInterface;
import com.dorreto.licensemanager.shared.model.LicenseInfo;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.solvelix.connect.server.api.SolvelixServlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin servlet for license management operations.
 * All business logic is delegated to LicenseManagerService.
 */
public class LicenseManagerServlet extends SolvelixServlet implements LicenseManagerServletInterface {

    private final Logger logger = LogManager.getLogger(LicenseManagerServlet.class);

    /**
     * Registers under "Innovar License Manager Plugin", the same name LicenseStorage uses for the
     * plugin properties; the request and security context are injected by JAX-RS.
     */
    public LicenseManagerServlet(@Context HttpServletRequest request, @Context SecurityContext sc) {
        super(request, sc, "Innovar License Manager Plugin");
    }

    @Override
    public String parseLicense(String licenseJson) {
        try {
            // The service's string result is returned as is, without the JsonUtils serialization
            // the other read methods apply.
            return getManagerService().parseLicense(licenseJson);
        } catch (LicenseManagerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to parse license: " + e.getMessage());
        }
    }

    @Override
    public String getLicenses() {
        try {
            List<LicenseInfo> licenses = getManagerService().getLicenses();
            return JsonUtils.toJson(licenses);
        } catch (LicenseManagerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to list licenses: " + e.getMessage());
        }
    }

    @Override
    public String getLicense(String id) {
        try {
            LicenseInfo licenseInfo = getManagerService().getLicense(id);
            // A null from the service means the id is unknown; the 404 thrown here is caught by
            // the LicenseManagerApiException clause below and rethrown, so it never becomes a 500.
            if (licenseInfo == null) {
                throw new LicenseManagerApiException(Response.Status.NOT_FOUND, "LICENSE_NOT_FOUND", "No license with the given id.");
            }
            return JsonUtils.toJson(licenseInfo);
        } catch (LicenseManagerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to retrieve license: " + e.getMessage());
        }
    }

    @Override
    public String installLicense(String licenseJson) {
        try {
            // The service returns the installed LicenseInfo, which is echoed back as JSON.
            LicenseInfo licenseInfo = getManagerService().installLicense(licenseJson);
            return JsonUtils.toJson(licenseInfo);
        } catch (LicenseManagerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to install license: " + e.getMessage());
        }
    }

    @Override
    public void removeLicense(String id) {
        try {
            getManagerService().removeLicense(id);
        } catch (LicenseManagerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to remove license: " + e.getMessage());
        }
    }

    @Override
    public void removeAllLicenses() {
        try {
            getManagerService().removeAllLicenses();
        } catch (LicenseManagerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to remove all licenses: " + e.getMessage());
        }
    }

    @Override
    public boolean getPendingRestart() {
        // With a single catch, any exception here, including a LicenseManagerApiException, is
        // reported as a 500 UNKNOWN_ERROR.
        try {
            return getManagerService().isPendingRestart();
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to retrieve pending-restart flag: " + e.getMessage());
        }
    }

    @Override
    public String getPluginLicenseStatuses() {
        try {
            // Statuses come from the LicenseCheckService singleton rather than
            // LicenseManagerService; the list is serialized as one JSON array.
            List<RuntimePluginStatus> statuses = LicenseCheckService.getInstance().getPluginLicenseStatuses();
            return JsonUtils.toJson(statuses);
        } catch (Exception e) {
            throw new LicenseManagerApiException(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR", "Failed to retrieve plugin license statuses: " + e.getMessage());
        }
    }

    /**
     * Looked up on every call rather than held in a field, so each request uses the current
     * singleton.
     */
    private LicenseManagerService getManagerService() {
        return LicenseManagerService.getInstance();
    }
}
