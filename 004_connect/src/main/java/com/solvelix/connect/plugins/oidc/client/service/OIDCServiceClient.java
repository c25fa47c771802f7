/*
 * Provides client-side access to the OIDC plugin servlet through one lazily created shared
 * instance. Each operation looks up the servlet from the platform client and calls it. When a
 * ClientException has an EntityException as its cause, the server's error body is turned into an
 * OIDCClientException that carries a parsed ErrorResponse. Other failures are logged or wrapped,
 * depending on the method.
 */
package com.solvelix.connect.plugins.oidc.client.service;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.EntityException;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.plugins.oidc.client.exception.OIDCClientException;
import com.solvelix.connect.plugins.oidc.shared.dto.request.RunOidcConnectionTestRequest;
import com.solvelix.connect.plugins.oidc.shared.dto.response.ErrorResponse;
import com.solvelix.connect.plugins.oidc.shared.interfaces.OIDCServletInterface;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;
import com.solvelix.connect.util.ConnectionTestResponse;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OIDCServiceClient {

    /**
     * Created by getInstance on first use. The field is only read and written under the class
     * lock, so concurrent first calls still share one instance.
     */
    private static OIDCServiceClient instance = null;

    public static OIDCServiceClient getInstance() {
        synchronized (OIDCServiceClient.class) {
            if (instance == null) {
                instance = new OIDCServiceClient();
            }
            return instance;
        }
    }

    private final Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Returns true only when the servlet's response type is SUCCESS. Any exception, including one
     * from a null response, is logged and turned into false rather than propagated.
     */
    public boolean licenseCheck() {
        try {
            ConnectionTestResponse response = getServlet().licenseCheck();
            if (response.getType().equals(ConnectionTestResponse.Type.SUCCESS)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Unexpected error: " + e.getMessage());
            return false;
        }
    }

    public Properties getPluginPropertiesRefresh() throws ClientException {
        try {
            return getServlet().getPluginPropertiesRefresh();
        } catch (ClientException e) {
            // rethrowParsedClientError always throws, so the return null after it never runs and
            // only satisfies the compiler.
            rethrowParsedClientError(e);
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete value", e);
        }
    }

    /**
     * Copies the eight OIDC values into a request DTO and sends it to the servlet as one JSON
     * string. Server entity errors surface as OIDCClientException, and other non-client failures
     * as RuntimeException.
     */
    public Properties runOidcConnectionTest(
            String issuer,
            String clientId,
            String clientSecret,
            String code,
            String codeVerifier,
            String redirectUri,
            String nonce,
            String state
    ) throws ClientException {
        try {
            RunOidcConnectionTestRequest request = new RunOidcConnectionTestRequest();
            request.setClientId(clientId);
            request.setClientSecret(clientSecret);
            request.setCode(code);
            request.setCodeVerifier(codeVerifier);
            request.setIssuer(issuer);
            request.setNonce(nonce);
            request.setRedirectUri(redirectUri);
            request.setState(state);
            return getServlet().runOidcConnectionTest(JsonUtils.toJson(request));
        } catch (ClientException e) {
            rethrowParsedClientError(e);
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Failed to run Oidc Connection Test", e);
        }
    }

    /**
     * Fetched from the platform client on every call, so no servlet reference is kept in this
     * class.
     */
    private OIDCServletInterface getServlet() {
        return PlatformUI.SOLVELIX_FRAME.solvelixClient.getServlet(OIDCServletInterface.class);
    }

    private void rethrowParsedClientError(ClientException e) throws ClientException {
        rethrowParsedClientError(e, true);
    }

    /**
     * Both branches throw. With an EntityException cause, the entity text is parsed as an
     * ErrorResponse and wrapped together with the original exception; with any other cause, the
     * original exception is rethrown unchanged.
     */
    private void rethrowParsedClientError(ClientException e, boolean log) throws ClientException {
        Throwable cause = e.getCause();

        if (cause instanceof EntityException) {
            EntityException entityException = (EntityException) cause;
            String entity = (String) entityException.getEntity();
            ErrorResponse apiResponse;

            try {
                apiResponse = JsonUtils.fromJson(entity, ErrorResponse.class);

                if (log) {
                    logger.error("Parsed API error: {}", JsonUtils.toJson(apiResponse));
                }
            } catch (Exception parseException) {
                if (log) {
                    logger.error("Failed to parse server error response: {}", entity, parseException);
                }

                // A body that is not valid ErrorResponse JSON still produces an
                // OIDCClientException, but with a fixed UNPARSEABLE_RESPONSE code instead of the
                // server's content.
                apiResponse = new ErrorResponse(
                        "UNPARSEABLE_RESPONSE",
                        "Failed to parse server error"
                );
            }

            throw new OIDCClientException(apiResponse, e);
        } else {
            throw e;
        }
    }

}
