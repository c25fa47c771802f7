/*
 * Checks one SSO login with settings passed in, not the saved ones, and reports the outcome as
 * string properties. Each call builds a fresh OidcRuntime, so discovery is fetched anew. The
 * discovered issuer must match and the token endpoint must be https; then the code is exchanged
 * with its PKCE verifier and the ID token is checked against the nonce. The first failing step
 * ends the run and is returned, not thrown, through fail, which clears anything set so far. A
 * missing or rejected access token does not fail the test and is only reported.
 */
package com.solvelix.connect.plugins.oidc.server.controller;

import com.solvelix.connect.plugins.oidc.shared.core.config.OidcConfig;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryInfo;
import com.solvelix.connect.plugins.oidc.shared.core.validate.ValidationResult;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.net.URI;
import java.util.Properties;

/**
 * The server side of the Test Connection dialog: the settings under test, not the saved ones, go through
 * the steps of an SSO login (discovery, code exchange with PKCE, ID-token and access-token checks). The
 * answer holds "ok", and the claims or "error.code" and "message".
 */
public class OidcConnectionTest {

	public Properties runOidcConnectionTest(String issuer, String clientId, String clientSecret, String code, String codeVerifier,
			String redirectUri, String nonce, String state) {
		Properties out = new Properties();
		try {
			// OidcConfig trims the issuer and client id, and the issuer comparison below uses the
			// trimmed value.
			OidcConfig config = OidcConfig.create(issuer, clientId, clientSecret);
			OidcRuntime runtime = new OidcRuntime(config);

			OidcDiscoveryInfo disc;
			try {
				disc = runtime.getDiscovery().get();
			} catch (Exception e) {
				return fail(out, "DISCOVERY_FAILED", e.getMessage());
			}
			if (!config.getIssuer().equals(disc.issuer)) {
				return fail(out, "ISSUER_MISMATCH", "OIDC discovery issuer mismatch: expected " + config.getIssuer() + " but got " + disc.issuer);
			}
			URI tokenUri = new URI(disc.tokenEndpoint);
			if (!"https".equalsIgnoreCase(tokenUri.getScheme())) {
				return fail(out, "INVALID_TOKEN_ENDPOINT", "Invalid token endpoint from discovery.");
			}

			ClientID id = new ClientID(config.getClientId());
			AuthorizationCodeGrant grant = new AuthorizationCodeGrant(new AuthorizationCode(code), URI.create(redirectUri), new CodeVerifier(codeVerifier));
			// A null or blank secret makes a public-client request that sends only the client id;
			// otherwise the secret is sent by HTTP Basic.
			TokenRequest tokenRequest = clientSecret != null && !clientSecret.isBlank()
					? new TokenRequest(tokenUri, new ClientSecretBasic(id, new Secret(clientSecret)), grant)
					: new TokenRequest(tokenUri, id, grant);
			HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
			// The same timeout from the config bounds both connecting and reading.
			httpRequest.setConnectTimeout(config.getHttpTimeoutMs());
			httpRequest.setReadTimeout(config.getHttpTimeoutMs());
			TokenResponse tokenResponse = OIDCTokenResponseParser.parse(httpRequest.send());
			if (!tokenResponse.indicatesSuccess()) {
				ErrorObject error = tokenResponse.toErrorResponse().getErrorObject();
				return fail(out, "TOKEN_ERROR", "Token error: " + error.getCode() + (error.getDescription() != null ? " – " + error.getDescription() : ""));
			}
			// A success response without an id_token does not parse as an OIDCTokenResponse and so
			// ends here.
			if (!(tokenResponse.toSuccessResponse() instanceof OIDCTokenResponse oidcResponse)) {
				return fail(out, "NO_ID_TOKEN", "Token response has no id_token. Make sure scope includes 'openid' and the client is OIDC-enabled.");
			}
			OIDCTokens tokens = oidcResponse.getOIDCTokens();
			if (tokens.getIDToken() == null) {
				return fail(out, "NO_ID_TOKEN", "Missing ID Token.");
			}

			// The nonce passed in must match the token's, since the config requires a nonce.
			ValidationResult idResult = runtime.getValidator().validateIdToken(tokens.getIDToken(), nonce);
			if (!idResult.isValid()) {
				return fail(out, idResult.getError().name(), "ID Token invalid: " + idResult.getError().getMessage());
			}
			// Set before the access token is checked; if a later step throws, fail clears it.
			out.setProperty("id.claims.json", prettyJson(idResult.getClaims()));

			AccessToken accessToken = tokens.getAccessToken();
			// An access token that is absent, null or blank counts as not present, not as an
			// error.
			if (accessToken == null || accessToken.getValue() == null || accessToken.getValue().isBlank()) {
				out.setProperty("access.token.status", "not_present");
			} else {
				ValidationResult accessResult = runtime.getValidator().validateAccessToken(accessToken);
				if (accessResult.isValid()) {
					out.setProperty("access.token.status", "validated");
					out.setProperty("access.claims.json", prettyJson(accessResult.getClaims()));
				} else {
					out.setProperty("access.token.status", "not validated (" + accessResult.getError().getMessage() + ")");
				}
			}
			out.setProperty("ok", "true");
			return out;
		} catch (Exception e) {
			// Catches everything else, including an OIDCException from OidcRuntime and a bad URI,
			// as UNKNOWN_ERROR.
			return fail(out, "UNKNOWN_ERROR", e.getMessage());
		}
	}

	/**
	 * Turns the claims into a JSON object map and prints it indented.
	 */
	private static String prettyJson(JWTClaimsSet claims) throws Exception {
		return JsonUtils.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(claims.toJSONObject());
	}

	/**
	 * Clearing first keeps partial results out of a failure answer; a null message is replaced
	 * because Properties cannot hold null values.
	 */
	private static Properties fail(Properties out, String code, String message) {
		out.clear();
		out.setProperty("ok", "false");
		out.setProperty("error.code", code);
		out.setProperty("message", message == null ? "OIDC test failed." : message);
		return out;
	}
}
