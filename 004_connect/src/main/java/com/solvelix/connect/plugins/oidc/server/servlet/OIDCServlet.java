/*
 * REST endpoints for the OIDC plugin: a license check, the public sign-in configuration, UI login
 * checks, a settings refresh and a connection test. Settings and the login check come from the
 * OIDC controller. The refresh adds RBAC role names from a fresh RBACService. getPublicConfig
 * always returns JSON, even when it fails, while the refresh and connection test wrap any failure
 * in ClientException.
 */
package com.solvelix.connect.plugins.oidc.server.servlet;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.plugins.oidc.server.controller.OIDCController;
import com.solvelix.connect.plugins.oidc.server.controller.OidcConnectionTest;
import com.solvelix.connect.plugins.oidc.server.license.LicenseCheck;
import com.solvelix.connect.plugins.oidc.server.service.RBACService;
import com.solvelix.connect.plugins.oidc.shared.dto.request.RunOidcConnectionTestRequest;
import com.solvelix.connect.plugins.oidc.shared.dto.response.OidcPublicConfigResponse;
import com.solvelix.connect.plugins.oidc.shared.interfaces.OIDCServletInterface;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;
import com.solvelix.connect.server.api.DontCheckAuthorized;
import com.solvelix.connect.server.api.SolvelixServlet;
import com.solvelix.connect.util.ConnectionTestResponse;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OIDCServlet extends SolvelixServlet implements OIDCServletInterface {

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Must equal the plugin point name in OIDCAuthorizationPlugin so both license checks cover the
     * same plugin.
     */
    final String pluginName = "OIDC Authentication";

    public OIDCServlet(@Context HttpServletRequest request, @Context SecurityContext sc) {
        super(request, sc, false);
    }

    @Override
    public ConnectionTestResponse licenseCheck() {
        LicenseCheck licenseCheck = new LicenseCheck();
        boolean licenseValidated;
        try {
            licenseValidated = licenseCheck.execute(pluginName);
        } catch (Exception e) {
            // An exception from the check gives the same FAILURE message as a check that returns
            // false.
            return new ConnectionTestResponse(ConnectionTestResponse.Type.FAILURE, "Failed license check");
        }
        if (licenseValidated) {
            return new ConnectionTestResponse(ConnectionTestResponse.Type.SUCCESS, "Validated License");
        } else {
            return new ConnectionTestResponse(ConnectionTestResponse.Type.FAILURE, "Failed license check");
        }
    }

    @Override
    @DontCheckAuthorized
    public String getPublicConfig() throws ClientException {
        try {
            // Only enabled, issuer, client id, redirect URIs and scopes are copied into the
            // response, so nothing else from the properties reaches this endpoint, which is marked
            // @DontCheckAuthorized.
            OIDCProperties properties = OIDCController.getInstance().getCurrentProperties();
            OidcPublicConfigResponse response = new OidcPublicConfigResponse();
            response.setEnabled(properties.isEnabled());
            response.setIssuer(properties.getIssuer());
            response.setClientId(properties.getClientId());
            response.setRedirectUris(properties.getRedirectUris());
            response.setScopes(properties.getScopes());

            return JsonUtils.toJson(response);
        }catch (Exception e){
            // Null properties or a JSON error land here, and the result becomes enabled=false with
            // the error message. For a NullPointerException that message may be null.
            try {
                OidcPublicConfigResponse response = new OidcPublicConfigResponse();
                response.setEnabled(false);
                response.setError(e.getMessage());

                return JsonUtils.toJson(response);
            }catch (Exception ex) {
                // Last resort if even the error response cannot be serialized: a hand-built JSON
                // string.
                return "{\"enabled\":false,\"error\":\"" + e.getMessage() + "\"}";
            }
        }
    }

    @Override
    public boolean verifyLoginForUi(Integer userId) throws ClientException {
        return OIDCController.getInstance().verifyLoginForUi(userId);
    }

    @Override
    public Properties getPluginPropertiesRefresh() throws ClientException {
        try {
            Properties out = new Properties();

            OIDCProperties current = OIDCController.getInstance().getCurrentProperties();
            if (current != null) {
                // Null current settings give no OIDC keys, but the role step below still runs.
                out.putAll(current.toProperties());
            }

            RBACService rbacService = new RBACService();
            // Never throws, because RBACService swallows its own errors. Unavailable RBAC gives an
            // empty map or null, and "rbac.roles" is then left out.
            Map<String, String> roles = rbacService.getRoleIdToName();
            if (roles != null && !roles.isEmpty()) {
                out.setProperty("rbac.roles", JsonUtils.toJson(roles));
            }

            return out;
        } catch (Exception e) {
            throw new ClientException("Failed to load plugin properties refresh", e);
        }
    }

    @Override
    public Properties runOidcConnectionTest(String serializedRequest) throws ClientException {
        try {
            // Any failure, from parsing or from the test itself, is rethrown below as
            // ClientException.
            RunOidcConnectionTestRequest payload = JsonUtils.fromJson(serializedRequest, RunOidcConnectionTestRequest.class);

            String clientId = payload.getClientId();
            String clientSecret = payload.getClientSecret();
            String code = payload.getCode();
            String codeVerifier = payload.getCodeVerifier();
            String issuer = payload.getIssuer();
            String nonce = payload.getNonce();
            String redirectUri = payload.getRedirectUri();
            String state = payload.getState();

            OidcConnectionTest test = new OidcConnectionTest();
            // The arguments go in a different order than they were read: issuer first, then
            // clientId, clientSecret, code, codeVerifier, redirectUri, nonce, state. This must
            // match the runOidcConnectionTest parameter list.
            return test.runOidcConnectionTest(issuer, clientId, clientSecret, code, codeVerifier, redirectUri, nonce, state);
        }catch (Exception e){
            throw new ClientException("Failed to run Oidc Connection Test", e);
        }
    }
}
