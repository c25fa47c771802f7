/*
 * Bean serialized for the public-config call, which is answered before login;
 * OIDCProperties.fromPublicConfig turns it back into settings.
 */
package com.solvelix.connect.plugins.oidc.shared.dto.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The OIDC settings that the login window may read before anyone has logged in: no secret in here.
 */
public class OidcPublicConfigResponse {

    private boolean enabled;
    private String issuer;
    private String clientId;
    /**
     * Starts as an empty list, so a response whose setter is never called serializes an empty
     * array rather than null; a null set later is kept as null.
     */
    private List<String> redirectUris = new ArrayList<>();
    private String scopes;
    /**
     * OIDCProperties.fromPublicConfig does not copy this field.
     */
    private String error;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public List<String> getRedirectUris() { return redirectUris; }
    public void setRedirectUris(List<String> redirectUris) { this.redirectUris = redirectUris; }
    public String getScopes() { return scopes; }
    public void setScopes(String scopes) { this.scopes = scopes; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
}
