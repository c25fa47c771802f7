package com.solvelix.connect.plugins.oidc.shared.core.discovery;

/**
 * Where the endpoints of one issuer come from.
 */
public interface OidcDiscoveryProvider {

  /** The configured issuer. */
  String issuer();

  OidcDiscoveryInfo get() throws HttpOidcDiscoveryProvider.DiscoveryException;
}
