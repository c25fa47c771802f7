/*
 * Plain bean for the body of the connection-test call: the dialog sends it as JSON text, and the
 * JsonUtils mapper binds each JSON field to the setter of the same name.
 */
package com.solvelix.connect.plugins.oidc.shared.dto.request;

/**
 * What the test dialog sends for a server-side connection test: the settings under test and the result
 * of the browser's authorization request.
 */
public class RunOidcConnectionTestRequest {

    /**
     * Fields left out of the JSON stay null, and extra fields are skipped because the shared
     * mapper ignores unknown properties.
     */
    private String issuer;
    private String clientId;
    private String clientSecret;
    /**
     * The authorization code and its PKCE code verifier go together: the verifier belongs to the
     * authorization request that produced this code.
     */
    private String code;
    private String codeVerifier;
    private String redirectUri;
    /**
     * Nonce and state are the values the authorization request carried, sent back here together
     * with the code it produced.
     */
    private String nonce;
    private String state;

    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCodeVerifier() { return codeVerifier; }
    public void setCodeVerifier(String codeVerifier) { this.codeVerifier = codeVerifier; }
    public String getRedirectUri() { return redirectUri; }
    public void setRedirectUri(String redirectUri) { this.redirectUri = redirectUri; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
