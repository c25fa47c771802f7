/*
 * Holds four values from an IdP's discovery document, fixed when it is made.
 * HttpOidcDiscoveryProvider leaves a field null when the document lacks that key, so readers must
 * check for null.
 */
package com.solvelix.connect.plugins.oidc.shared.core.discovery;

/**
 * The parts of an IdP's discovery document that sign-in needs.
 */
public final class OidcDiscoveryInfo {

  public final String issuer;
  public final String authorizationEndpoint;
  public final String tokenEndpoint;
  public final String jwksUri;

  public OidcDiscoveryInfo(String issuer, String authorizationEndpoint, String tokenEndpoint, String jwksUri) {
    this.issuer = issuer;
    this.authorizationEndpoint = authorizationEndpoint;
    this.tokenEndpoint = tokenEndpoint;
    this.jwksUri = jwksUri;
  }
}
