/*
 * Fetches the issuer's OpenID discovery document over HTTP on the first get, keeps four of its
 * fields and returns the kept object on later calls. A failure is wrapped as a DiscoveryException
 * whose message begins with the DISCOVERY_FAILED message, and is not kept, so the next call tries
 * again. The cache is a volatile field without a lock, so two first calls at once may each fetch,
 * and the last one to finish is kept.
 */
package com.solvelix.connect.plugins.oidc.shared.core.discovery;

import com.solvelix.connect.plugins.oidc.shared.core.config.OidcConfig;
import com.solvelix.connect.plugins.oidc.shared.core.validate.OidcError;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.net.URI;

import net.minidev.json.JSONObject;

/**
 * Reads {@code <issuer>/.well-known/openid-configuration} once and keeps what it found.
 */
public final class HttpOidcDiscoveryProvider implements OidcDiscoveryProvider {

  private final String issuer;
  /**
   * Null until the first successful fetch.
   */
  private volatile OidcDiscoveryInfo cached;

  private HttpOidcDiscoveryProvider(String issuer) {
    this.issuer = issuer == null ? "" : issuer.trim();
  }

  public static HttpOidcDiscoveryProvider create(String issuer) {
    return new HttpOidcDiscoveryProvider(issuer);
  }

  @Override
  public String issuer() {
    return issuer;
  }

  @Override
  public OidcDiscoveryInfo get() throws DiscoveryException {
    OidcDiscoveryInfo info = cached;
    if (info != null) {
      return info;
    }
    String base = issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
    try {
      HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, new URI(base + "/.well-known/openid-configuration"));
      request.setConnectTimeout(OidcConfig.HTTP_TIMEOUT_MS);
      request.setReadTimeout(OidcConfig.HTTP_TIMEOUT_MS);
      HTTPResponse response = request.send();
      // Any status but 200 fails, redirects included.
      if (response.getStatusCode() != 200) {
        throw new DiscoveryException(OidcError.DISCOVERY_FAILED.getMessage() + " HTTP " + response.getStatusCode(), null);
      }
      JSONObject json = JSONObjectUtils.parse(response.getBody());
      // A key that is missing from the document gives a null field, not an error, so callers must
      // check the fields they use.
      info = new OidcDiscoveryInfo(JSONObjectUtils.getString(json, "issuer", null),
          JSONObjectUtils.getString(json, "authorization_endpoint", null),
          JSONObjectUtils.getString(json, "token_endpoint", null),
          JSONObjectUtils.getString(json, "jwks_uri", null));
    } catch (DiscoveryException e) {
      // Rethrown as it is, so its message is not prefixed a second time.
      throw e;
    } catch (Exception e) {
      throw new DiscoveryException(OidcError.DISCOVERY_FAILED.getMessage() + " " + e.getMessage(), e);
    }
    cached = info;
    return info;
  }

  public static class DiscoveryException extends Exception {

    public DiscoveryException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
