/*
 * Checks signed JWT ID tokens and access tokens against an OidcConfig and keys from a JwkCache.
 * Each check returns a ValidationResult holding the claims on success or the first failing
 * OidcError. Both token kinds first run the typ, algorithm allow-list, key ID, key lookup and
 * signature checks, then the issuer, audience and time checks. ID tokens additionally check azp,
 * issue age and nonce. Exceptions become failure results instead of propagating, and the overloads
 * funnel into the string forms.
 */
package com.solvelix.connect.plugins.oidc.shared.core.validate;

import com.solvelix.connect.plugins.oidc.shared.core.config.OidcConfig;
import com.solvelix.connect.plugins.oidc.shared.core.jwk.JwkCache;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class OidcTokenValidator {
  private final OidcConfig cfg;
  private final JwkCache jwkCache;

  public OidcTokenValidator(OidcConfig cfg, JwkCache jwkCache) {
    this.cfg = Objects.requireNonNull(cfg, "cfg");
    this.jwkCache = Objects.requireNonNull(jwkCache, "jwkCache");
  }

  /**
   * Checks run in a fixed order and return at the first failure, so the reported error is the
   * earliest failing check, and the signature is verified before any claim is read. expectedNonce
   * matters only when the config requires a nonce.
   */
  public ValidationResult validateIdToken(String idToken, String expectedNonce) {
    try {
      SignedJWT jwt = SignedJWT.parse(idToken);
      JWSHeader header = jwt.getHeader();

      // A missing typ header passes even in strict mode; only a present value other than JWT,
      // compared case-insensitively, fails.
      if (cfg.isStrictTypJwt() && header.getType() != null) {
        String typ = header.getType().toString();
        if (!"JWT".equalsIgnoreCase(typ)) {
          return ValidationResult.fail(OidcError.TYP_INVALID);
        }
      }

      JWSAlgorithm alg = header.getAlgorithm();
      Set<JWSAlgorithm> allowed = cfg.getAcceptedAlgs();
      // The header algorithm must be in the configured allow list; a null list rejects every
      // token.
      if (alg == null || allowed == null || !allowed.contains(alg)) {
        return ValidationResult.fail(OidcError.ALG_NOT_ALLOWED);
      }

      String kid = header.getKeyID();
      if (kid == null || kid.isBlank()) {
        return ValidationResult.fail(OidcError.KID_MISSING);
      }

      // Key selection is left to the cache, which receives the whole header; the kid check above
      // only guarantees that a non-blank ID is present.
      JWK jwk = jwkCache.findByHeader(header).orElse(null);
      if (jwk == null) {
        return ValidationResult.fail(OidcError.JWK_NOT_FOUND);
      }

      JWSVerifier verifier = buildVerifier(alg, jwk);
      // A key that is neither RSA nor EC yields no verifier and is reported as an invalid
      // signature.
      if (verifier == null || !jwt.verify(verifier)) {
        return ValidationResult.fail(OidcError.SIG_INVALID);
      }

      JWTClaimsSet claims = jwt.getJWTClaimsSet();
      Instant now = Instant.now();
      // A negative leeway is clamped to 0, and the same leeway widens the exp, nbf and iat checks.
      long leeway = Math.max(0, cfg.getLeewaySeconds());

      String expectedIssuer = cfg.getIssuer();
      // Exact comparison; a null configured issuer throws here, which the catch below reports as
      // OTHER.
      if (!expectedIssuer.equals(claims.getIssuer())) {
        return ValidationResult.fail(OidcError.ISS_MISMATCH);
      }

      List<String> audList = claims.getAudience();
      String expectedAud = cfg.getClientId();
      if (audList == null || audList.isEmpty() || !audList.contains(expectedAud)) {
        return ValidationResult.fail(OidcError.AUD_MISMATCH);
      }
      // With several audiences, azp must equal the client ID; a single matching audience needs no
      // azp.
      if (audList.size() > 1) {
        String azp = claims.getStringClaim("azp");
        if (azp == null || !azp.equals(expectedAud)) {
          return ValidationResult.fail(OidcError.AZP_REQUIRED_MISSING);
        }
      }

      Date exp = claims.getExpirationTime();
      // A missing exp always fails. With exp at 12:00:00 and 30 s leeway, the token still passes
      // at exactly 12:00:30 and fails after it.
      if (exp == null || now.isAfter(exp.toInstant().plusSeconds(leeway))) {
        return ValidationResult.fail(OidcError.TOKEN_EXPIRED);
      }

      Date nbf = claims.getNotBeforeTime();
      // nbf is optional; when present, the token is accepted from nbf minus the leeway.
      if (nbf != null && now.isBefore(nbf.toInstant().minusSeconds(leeway))) {
        return ValidationResult.fail(OidcError.TOKEN_NOT_YET_VALID);
      }

      // Applies only when the maximum age is positive and iat is present: a 300 s maximum and 30 s
      // leeway reject a token issued more than 330 s ago.
      if (cfg.getMaxIdTokenAgeSeconds() > 0) {
        Date iat = claims.getIssueTime();
        if (iat != null) {
          Instant minAllowed = now.minusSeconds(cfg.getMaxIdTokenAgeSeconds());
          if (iat.toInstant().isBefore(minAllowed.minusSeconds(leeway))) {
            return ValidationResult.fail(OidcError.IAT_TOO_OLD);
          }
        }
      }

      if (cfg.isRequireNonce()) {
        String nonce = claims.getStringClaim("nonce");
        // When required, the nonce must come both from the caller and from the token, and the two
        // must match exactly.
        if (expectedNonce == null || nonce == null || !expectedNonce.equals(nonce)) {
          return ValidationResult.fail(OidcError.NONCE_MISSING_OR_MISMATCH);
        }
      }

      return ValidationResult.ok(claims);

    } catch (ParseException e) {
      return ValidationResult.fail(OidcError.CLAIMS_PARSE_ERROR);
    } catch (Exception e) {
      return ValidationResult.fail(OidcError.OTHER);
    }
  }


  /**
   * Re-serializes to the compact form so every input type goes through the same string checks.
   */
  public ValidationResult validateIdToken(JWT jwt, String expectedNonce) {
    return validateIdToken(jwt.serialize(), expectedNonce);
  }

  public ValidationResult validateIdToken(SignedJWT jwt, String expectedNonce) {
    return validateIdToken(jwt.serialize(), expectedNonce);
  }

  /**
   * Same header, key, signature, issuer and time checks as validateIdToken, but the client ID may
   * appear as an audience or as azp, and neither issue age nor nonce is checked.
   */
  public ValidationResult validateAccessToken(String accessToken) {
    try {
      SignedJWT jwt = SignedJWT.parse(accessToken);
      JWSHeader header = jwt.getHeader();

      if (cfg.isStrictTypJwt() && header.getType() != null) {
        String typ = header.getType().toString();
        if (!"JWT".equalsIgnoreCase(typ)) return ValidationResult.fail(OidcError.TYP_INVALID);
      }

      JWSAlgorithm alg = header.getAlgorithm();
      Set<JWSAlgorithm> allowed = cfg.getAcceptedAlgs();
      if (alg == null || allowed == null || !allowed.contains(alg)) {
        return ValidationResult.fail(OidcError.ALG_NOT_ALLOWED);
      }

      String kid = header.getKeyID();
      if (kid == null || kid.isBlank()) return ValidationResult.fail(OidcError.KID_MISSING);

      JWK jwk = jwkCache.findByHeader(header).orElse(null);
      if (jwk == null) return ValidationResult.fail(OidcError.JWK_NOT_FOUND);

      JWSVerifier verifier = buildVerifier(alg, jwk);
      if (verifier == null || !jwt.verify(verifier)) return ValidationResult.fail(OidcError.SIG_INVALID);

      JWTClaimsSet claims = jwt.getJWTClaimsSet();
      Instant now = Instant.now();
      long leeway = Math.max(0, cfg.getLeewaySeconds());

      if (!cfg.getIssuer().equals(claims.getIssuer())) return ValidationResult.fail(OidcError.ISS_MISMATCH);

      // Minted for this client: the client ID is an audience or the authorized party.
      List<String> audList = claims.getAudience();
      if ((audList == null || !audList.contains(cfg.getClientId())) && !cfg.getClientId().equals(claims.getStringClaim("azp"))) {
        return ValidationResult.fail(OidcError.AUD_MISMATCH);
      }

      Date exp = claims.getExpirationTime();
      if (exp == null || now.isAfter(exp.toInstant().plusSeconds(leeway))) {
        return ValidationResult.fail(OidcError.TOKEN_EXPIRED);
      }

      Date nbf = claims.getNotBeforeTime();
      if (nbf != null && now.isBefore(nbf.toInstant().minusSeconds(leeway))) {
        return ValidationResult.fail(OidcError.TOKEN_NOT_YET_VALID);
      }

      return ValidationResult.ok(claims);
    } catch (ParseException e) {
      return ValidationResult.fail(OidcError.CLAIMS_PARSE_ERROR);
    } catch (Exception e) {
      return ValidationResult.fail(OidcError.OTHER);
    }
  }

  /**
   * A null or blank token value is reported as OTHER before any parsing.
   */
  public ValidationResult validateAccessToken(AccessToken accessToken) {
    if (accessToken == null || accessToken.getValue() == null || accessToken.getValue().isBlank()) {
      return ValidationResult.fail(OidcError.OTHER);
    }
    return validateAccessToken(accessToken.getValue());
  }

  /**
   * The verifier is chosen by key type alone; alg was already checked against the allow list by
   * the caller.
   */
  private JWSVerifier buildVerifier(JWSAlgorithm alg, JWK jwk) throws JOSEException {
    if (jwk instanceof RSAKey rk) return new RSASSAVerifier(rk.toRSAPublicKey());
    if (jwk instanceof ECKey ek) return new ECDSAVerifier(ek.toECPublicKey());
    return null;
  }
}
