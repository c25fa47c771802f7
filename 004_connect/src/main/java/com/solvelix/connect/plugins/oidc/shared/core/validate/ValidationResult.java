/*
 * Holds the outcome of a token check: a success carries the verified claims and no error, a
 * failure carries an OidcError and no claims. Only the two factories create instances, and the
 * public final fields match the getters.
 */
package com.solvelix.connect.plugins.oidc.shared.core.validate;

import com.nimbusds.jwt.JWTClaimsSet;

public final class ValidationResult {
  public final boolean valid;
  public final OidcError error;
  public final JWTClaimsSet claims;

  private ValidationResult(boolean valid, OidcError error, JWTClaimsSet claims) {
    this.valid = valid;
    this.error = error;
    this.claims = claims;
  }

  public static ValidationResult ok(JWTClaimsSet claims) { return new ValidationResult(true, null, claims); }
  public static ValidationResult fail(OidcError error) { return new ValidationResult(false, error, null); }

  public boolean isValid() { return valid; }
  public OidcError getError() { return error; }
  public JWTClaimsSet getClaims() { return claims; }
}
