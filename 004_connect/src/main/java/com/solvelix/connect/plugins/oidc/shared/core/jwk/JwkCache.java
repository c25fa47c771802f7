package com.solvelix.connect.plugins.oidc.shared.core.jwk;

import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.validate.OidcError;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/**
 * The issuer's signing keys, read from the discovered jwks_uri. An unknown key id makes it read them
 * again (keys rotate), at most once a minute.
 */
public final class JwkCache {

  private static final long REFRESH_MIN_INTERVAL_MS = 60_000;

  private final OidcDiscoveryProvider discovery;
  private final int timeoutMs;
  private volatile JWKSet keys;
  private volatile long loadedAt;

  public JwkCache(OidcDiscoveryProvider discovery, int timeoutMs) {
    this.discovery = discovery;
    this.timeoutMs = timeoutMs;
  }

  /** The signing key that the header names (kid, and a key type and use that fit its algorithm). */
  public Optional<JWK> findByHeader(JWSHeader header) throws Exception {
    JWKSelector selector = new JWKSelector(JWKMatcher.forJWSHeader(header));
    if (keys == null) {
      load();
    }
    List<JWK> found = selector.select(keys);
    if (found.isEmpty() && System.currentTimeMillis() - loadedAt >= REFRESH_MIN_INTERVAL_MS) {
      load();
      found = selector.select(keys);
    }
    return found.stream().findFirst();
  }

  private synchronized void load() throws Exception {
    try {
      HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, new URI(discovery.get().jwksUri));
      request.setConnectTimeout(timeoutMs);
      request.setReadTimeout(timeoutMs);
      HTTPResponse response = request.send();
      response.ensureStatusCode(200);
      keys = JWKSet.parse(response.getBody());
      loadedAt = System.currentTimeMillis();
    } catch (Exception e) {
      throw new Exception(OidcError.JWKS_FETCH_FAILED.getMessage() + " " + e.getMessage(), e);
    }
  }
}
