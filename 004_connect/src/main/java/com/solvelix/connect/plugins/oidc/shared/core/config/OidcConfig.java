package com.solvelix.connect.plugins.oidc.shared.core.config;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.Set;

/**
 * What token checks need to know about one IdP client: who it is, and how strictly tokens are checked.
 */
public final class OidcConfig {

  /** RSA and EC signatures only: the validator verifies with RSA and EC keys. */
  private static final Set<JWSAlgorithm> ACCEPTED_ALGS = Set.of(
      JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512,
      JWSAlgorithm.PS256, JWSAlgorithm.PS384, JWSAlgorithm.PS512,
      JWSAlgorithm.ES256, JWSAlgorithm.ES384, JWSAlgorithm.ES512);

  public static final int HTTP_TIMEOUT_MS = 10_000;

  private final String issuer;
  private final String clientId;
  private final String clientSecret;

  private OidcConfig(String issuer, String clientId, String clientSecret) {
    this.issuer = issuer == null ? "" : issuer.trim();
    this.clientId = clientId == null ? "" : clientId.trim();
    this.clientSecret = clientSecret;
  }

  public static OidcConfig create(String issuer, String clientId, String clientSecret) {
    return new OidcConfig(issuer, clientId, clientSecret);
  }

  public String getIssuer() { return issuer; }
  public String getClientId() { return clientId; }
  public String getClientSecret() { return clientSecret; }
  public int getHttpTimeoutMs() { return HTTP_TIMEOUT_MS; }
  public boolean isStrictTypJwt() { return true; }
  public Set<JWSAlgorithm> getAcceptedAlgs() { return ACCEPTED_ALGS; }
  public long getLeewaySeconds() { return 60; }
  public long getMaxIdTokenAgeSeconds() { return 600; }
  public boolean isRequireNonce() { return true; }
}
