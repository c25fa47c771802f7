/*
 * Lists the reasons a token is rejected, each paired with a fixed human-readable message returned
 * by getMessage.
 */
package com.solvelix.connect.plugins.oidc.shared.core.validate;

public enum OidcError {
  DISCOVERY_FAILED("Failed to fetch OIDC discovery metadata."),
  JWKS_FETCH_FAILED("Failed to fetch JWKS."),
  KID_MISSING("Missing key ID (kid) in token header."),
  JWK_NOT_FOUND("Unable to find matching JWK for token."),
  ALG_NOT_ALLOWED("Algorithm not allowed."),
  CRIT_HEADER_UNSUPPORTED("Unsupported critical header."),
  TYP_INVALID("Invalid token type (typ). Expected 'JWT'."),
  SIG_INVALID("Invalid token signature."),
  ISS_MISMATCH("Issuer mismatch."),
  AUD_MISMATCH("Audience mismatch."),
  /**
   * The validator reports this only for ID tokens with more than one audience whose azp is absent
   * or differs from the client ID.
   */
  AZP_REQUIRED_MISSING("azp claim missing or does not match client ID."),
  TOKEN_EXPIRED("Token has expired."),
  TOKEN_NOT_YET_VALID("Token not yet valid."),
  IAT_TOO_OLD("Token issued too long ago."),
  NONCE_MISSING_OR_MISMATCH("Nonce missing or does not match expected value."),
  /**
   * Reported when the validator catches a ParseException while parsing the token or reading its
   * claims.
   */
  CLAIMS_PARSE_ERROR("Failed to parse token claims."),
  /**
   * Catch-all for any other exception during validation, and for a null or blank AccessToken
   * value.
   */
  OTHER("Unknown or unexpected error.");

  private final String message;
  OidcError(String m) { this.message = m; }
  public String getMessage() { return message; }
}
