/*
 * Decides logins for the OIDC plugin: a password that carries an encoded authorization-code
 * payload is exchanged at the discovered token endpoint, the returned ID token is validated, and
 * claims are mapped to a local user who is found or auto-provisioned. Other logins fall through to
 * the local flow unless exclusive SSO mode blocks them. A process-wide singleton holds the current
 * properties and an OidcRuntime. init or update must run before token logins, because discovery
 * and token validation go through that runtime. Both fields are volatile, so a later update
 * replaces them for all callers.
 */
package com.solvelix.connect.plugins.oidc.server.controller;

import com.solvelix.connect.client.core.ControllerException;
import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.model.User;
import com.solvelix.connect.plugins.oidc.server.exception.OIDCException;
import com.solvelix.connect.plugins.oidc.shared.core.config.OidcConfig;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.HttpOidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryInfo;
import com.solvelix.connect.plugins.oidc.shared.core.util.OidcCredentialUtil;
import com.solvelix.connect.plugins.oidc.shared.core.validate.OidcError;
import com.solvelix.connect.plugins.oidc.shared.core.validate.ValidationResult;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.UserController;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OIDCController {

	private final Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Lazily created by getInstance under the class lock.
	 */
	private static OIDCController instance = null;
	/**
	 * Starts from the defaults until init or update replaces it; every decision reads this field
	 * at call time.
	 */
	private volatile OIDCProperties currentProperties = OIDCProperties.getDefault();
	private final UserController userController = ControllerFactory.getFactory().createUserController();

	// runtime assembly
	private volatile OidcRuntime oidcRuntime;

	/**
	 * Synchronizes on the class on every call, so only one instance is ever built, even if threads
	 * race on the first call.
	 */
	public static OIDCController getInstance() {
		synchronized (OIDCController.class) {
			if (instance == null) {
				instance = new OIDCController();
			}
			return instance;
		}
	}

	/**
	 * Replaces all properties. When OIDC is disabled the runtime is dropped; otherwise a runtime
	 * is always built from issuer, client id and secret.
	 */
	public void init(Properties properties) throws OIDCException {
		this.currentProperties = OIDCProperties.fromProperties(properties);
		if (!currentProperties.isEnabled()) {
			this.oidcRuntime = null;
			return;
		}
		this.oidcRuntime = new OidcRuntime(
				OidcConfig.create(currentProperties.getIssuer(), currentProperties.getClientId(), currentProperties.getClientSecret()));
	}

	public void update(Properties properties) throws OIDCException {
		// The old connection values are captured before currentProperties is overwritten, because
		// the comparison below needs them.
		String oldIssuer = currentProperties.getIssuer();
		String oldClientId = currentProperties.getClientId();
		String oldClientSecret = currentProperties.getClientSecret();

		this.currentProperties = OIDCProperties.fromProperties(properties);
		if (!currentProperties.isEnabled()) {
			this.oidcRuntime = null;
			return;
		}

		// Rebuild only if OIDC-related config changed
		boolean changed = (oidcRuntime == null) || !Objects.equals(currentProperties.getIssuer(), oldIssuer)
				|| !Objects.equals(currentProperties.getClientId(), oldClientId)
				|| !Objects.equals(currentProperties.getClientSecret(), oldClientSecret);

		if (changed) {
			this.oidcRuntime = new OidcRuntime(
					OidcConfig.create(currentProperties.getIssuer(), currentProperties.getClientId(), currentProperties.getClientSecret()));
		}
	}

	/**
	 * @return LoginStatus if handled here, null to fallback to default login flow
	 */
	public LoginStatus authorizeUser(String username, String password) throws ControllerException {
		// Returning null here hands the login to the default flow, just as when OIDC is off.
		if (!currentProperties.isEnabled()) {
			return null;
		}

		// 1) OIDC token login
		if (OidcCredentialUtil.isOidcPassword(password)) {
			// The username argument is ignored on this path; the identity comes only from the
			// token exchange.
			return validateOIDCToken(OidcCredentialUtil.extractIdToken(password));
		}

		// 2) Strict SSO mode
		if (currentProperties.isExclusiveMode()) {

			// emergency admin: local login
			if (currentProperties.isExclusiveAllowEmergencyAdmin()
					&& currentProperties.getEmergencyAdminUsername().equalsIgnoreCase(username)) {
				return null;
			}

			// allow service accounts local login
			if (currentProperties.isServiceAccountsApiEnabled()
					&& currentProperties.getServiceAccountUsers().stream().anyMatch(u -> u.equals(username))) {
				return null;
			}

			 // Every other local login is refused while exclusive mode is on.
			 return new LoginStatus(LoginStatus.Status.FAIL,
			 "Local login is disabled. Please sign in using Single Sign-On (SSO)."
			 );
		}

		// 3) continue normal user/pass flow
		return null;
	}

	/**
	 * Runs the steps in order and returns FAIL with a message at the first problem; it never
	 * returns null. Issuer and client credentials come from a fresh OidcConfig built from the
	 * current properties, while discovery and validation use the shared runtime.
	 */
	private LoginStatus validateOIDCToken(String encodedPayload) {
		OidcConfig oidcConfig = OidcConfig.create(currentProperties.getIssuer(), currentProperties.getClientId(), currentProperties.getClientSecret());

		try {
			// 1) Decode base64url → JSON
			byte[] jsonBytes;
			try {
				// The base64url decoder rejects characters outside the URL-safe alphabet; trailing
				// padding is accepted but not required.
				jsonBytes = Base64.getUrlDecoder().decode(encodedPayload);
			} catch (IllegalArgumentException ex) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Invalid OIDC payload (base64url).");
			}
			String json = new String(jsonBytes, StandardCharsets.UTF_8);
			JSONObject jsonObject;
			try {
				jsonObject = JSONObjectUtils.parse(json);
			} catch (Exception ex) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Invalid OIDC payload (JSON).");
			}

			// 2) Payload version + grant type
			if (JSONObjectUtils.getInt(jsonObject, "v", -1) != 1) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Unsupported OIDC payload version.");
			}
			String grantType = JSONObjectUtils.getString(jsonObject, "grant_type", null);
			if (!"authorization_code".equals(grantType)) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Unsupported grant_type.");
			}

			// 3) Pull required fields
			String issuerFromPayload = JSONObjectUtils.getString(jsonObject, "issuer", null);
			String authCode = JSONObjectUtils.getString(jsonObject, "code", null);
			String codeVerifier = JSONObjectUtils.getString(jsonObject, "code_verifier", null);
			String redirectUri = JSONObjectUtils.getString(jsonObject, "redirect_uri", null);
			String stateFromPayload = JSONObjectUtils.getString(jsonObject, "state", null); // only required, not enforced here
			String expectedNonce = JSONObjectUtils.getString(jsonObject, "nonce", null);

			// All five fields are required. The issuer is optional and is checked against
			// configuration below.
			if (authCode == null || codeVerifier == null || redirectUri == null || stateFromPayload == null || expectedNonce == null) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Missing required OIDC fields.");
			}

			// 4) Discovery (validate issuer + token_endpoint)
			String tokenEndpoint;
			String discoveredIssuer;
			try {
				// A payload issuer must match the configured issuer
				String expectedIssuer = (issuerFromPayload != null) ? issuerFromPayload : oidcConfig.getIssuer();
				if (issuerFromPayload != null && !issuerFromPayload.equals(oidcConfig.getIssuer())) {
					return new LoginStatus(LoginStatus.Status.FAIL, "Issuer mismatch.");
				}
				// Use the shared runtime discovery provider
				OidcDiscoveryInfo disc = oidcRuntime.getDiscovery().get();
				discoveredIssuer = disc.issuer;
				tokenEndpoint = disc.tokenEndpoint;

				if (!Objects.equals(discoveredIssuer, expectedIssuer)) {
					return new LoginStatus(LoginStatus.Status.FAIL, "OIDC discovery issuer mismatch: expected " + expectedIssuer + " but got " + discoveredIssuer);
				}
			} catch (HttpOidcDiscoveryProvider.DiscoveryException ex) {
				return new LoginStatus(LoginStatus.Status.FAIL, "OIDC discovery failed: " + ex.getMessage());
			} catch (Exception ex) {
				// Errors other than DiscoveryException are logged, and the user sees only a
				// generic message.
				logger.error("OIDC discovery error. Error: " + ex.getMessage());
				return new LoginStatus(LoginStatus.Status.FAIL, "OIDC discovery error.");
			}

			// 5) Token exchange at discovered token_endpoint (include client auth)
			URI tokenUri = new URI(tokenEndpoint);
			// Only an https token endpoint is accepted; plain http fails.
			if (tokenUri == null || !"https".equalsIgnoreCase(tokenUri.getScheme())) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Invalid token endpoint from discovery.");
			}

			ClientID clientId = new ClientID(oidcConfig.getClientId());
			AuthorizationCodeGrant grant = new AuthorizationCodeGrant(new AuthorizationCode(authCode), URI.create(redirectUri), new CodeVerifier(codeVerifier));

			TokenRequest tokenRequest;
			String clientSecret = oidcConfig.getClientSecret();
			// With a non-blank secret the client authenticates with HTTP Basic. Otherwise the
			// request carries only the client id next to the PKCE code verifier.
			if (clientSecret != null && !clientSecret.isBlank()) {
				ClientSecretBasic auth = new ClientSecretBasic(clientId, new Secret(clientSecret));
				tokenRequest = new TokenRequest(tokenUri, auth, grant);
			} else {
				tokenRequest = new TokenRequest(tokenUri, clientId, grant);
			}

			HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
			// The same configured timeout bounds both connecting and reading.
			httpRequest.setConnectTimeout(oidcConfig.getHttpTimeoutMs());
			httpRequest.setReadTimeout(oidcConfig.getHttpTimeoutMs());

			HTTPResponse httpResponse = httpRequest.send();
			// A response the parser can't read throws ParseException, which becomes "Token parse
			// error." below.
			TokenResponse tokenResponse = OIDCTokenResponseParser.parse(httpResponse);

			if (!tokenResponse.indicatesSuccess()) {
				ErrorObject errorObject = tokenResponse.toErrorResponse().getErrorObject();

				int status = httpResponse.getStatusCode();
				logger.error("[OIDC] Token error | httpStatus={} | error={} | description={} | error_uri={}", status, errorObject.getCode(), errorObject.getDescription(),
						errorObject.getURI());

				// Example: an invalid_grant error with a description gives "Token error:
				// invalid_grant – " followed by the description; without a description, only the
				// code.
				return new LoginStatus(LoginStatus.Status.FAIL, "Token error: " + errorObject.getCode() + (errorObject.getDescription() != null ? " – " + errorObject.getDescription() : ""));
			}

			TokenResponse successResponse = tokenResponse.toSuccessResponse();
			// A plain OAuth success that carries no OIDC tokens is not an OIDCTokenResponse.
			if (!(successResponse instanceof OIDCTokenResponse)) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Token response has no id_token. Make sure scope includes 'openid' and the client is OIDC-enabled.");
			}

			OIDCTokenResponse oidcTokenResponse = (OIDCTokenResponse) successResponse;

			OIDCTokens oidcTokens = oidcTokenResponse.getOIDCTokens();
			JWT idToken = oidcTokens != null ? oidcTokens.getIDToken() : null;
			if (idToken == null) {
				return new LoginStatus(LoginStatus.Status.FAIL, "Missing ID Token.");
			}

			// 6) Validate ID Token
			ValidationResult validation = oidcRuntime.getValidator().validateIdToken(idToken, expectedNonce);
			if (!validation.isValid()) {
				OidcError error = validation.getError();
				String errorMessage = "ID Token invalid: " + (error != null ? (error.getMessage() + " (" + error.name() + ")") : "Unknown error");
				return new LoginStatus(LoginStatus.Status.FAIL, errorMessage);
			}

			JWTClaimsSet idClaims = validation.getClaims();

			JWTClaimsSet accessClaims = null;
			AccessToken accessToken = oidcTokens != null ? oidcTokens.getAccessToken() : null;
			// The access token is optional. When it fails validation or throws, accessClaims stays
			// null, so roles can come only from the ID token.
			if (accessToken != null && accessToken.getValue() != null && !accessToken.getValue().isBlank()) {
				try {
					ValidationResult atv = oidcRuntime.getValidator().validateAccessToken(accessToken);
					if (atv.isValid() && atv.getClaims() != null) {
						accessClaims = atv.getClaims();
					}
				} catch (Exception ignored) {
				}
			}

			// 7) Map claims -> internal user principal
			ClaimMapper mapper = new DefaultClaimMapper(currentProperties.resolveRoleClaimPath());
			ClaimMapper.MappedUser mapped = mapper.map(idClaims, accessClaims);

			// 8) Auto-provision or resolve user (depending on configuration)
			if (currentProperties.isUserAutoProvision()) {
				User userData = null;
				try {
					userData = new OIDCUserProvisioner().provisionUser(mapped, currentProperties.getUserDefaultRole(), idClaims, accessClaims);
				} catch (Exception e) {
					return new LoginStatus(LoginStatus.Status.FAIL, "Failed to provision user from OIDC token. " + "Error: " + e.getMessage());
				}

				if (userData == null) {
					return new LoginStatus(LoginStatus.Status.FAIL, "Failed to provision user from OIDC token");
				}
				// Success carries the username of the stored record, not the raw claim.
				return new LoginStatus(LoginStatus.Status.SUCCESS, null, userData.getUsername());
			}

			User userData = null;
			try {
				// The lookup is by username only, since no id is passed.
				userData = userController.getUser(null, mapped.username);
			} catch (Exception e) {
				logger.error("OIDC user lookup failed", e);
				return new LoginStatus(LoginStatus.Status.FAIL, "Failed to look up user. Error: " + e.getMessage());
			}
			if (userData == null) {
				return new LoginStatus(LoginStatus.Status.FAIL, "User not found. Auto-provision is disabled.");
			}
			return new LoginStatus(LoginStatus.Status.SUCCESS, null, userData.getUsername());

		} catch (ParseException e) {
			return new LoginStatus(LoginStatus.Status.FAIL, "Token parse error.");
		} catch (Exception e) {
			logger.error("OIDC token validation failed", e);
			return new LoginStatus(LoginStatus.Status.FAIL, "OIDC validation error.");
		}
	}

	public OIDCProperties getCurrentProperties() {
		return currentProperties;
	}

	/**
	 * Returns true when OIDC is off or exclusive mode is off. In exclusive mode only an existing
	 * user whose name matches the emergency admin, with that option enabled, passes. Lookup errors
	 * return false.
	 */
	public boolean verifyLoginForUi(Integer userId) {

		// 0) If OIDC is disabled, allow UI access
		if (!currentProperties.isEnabled()) {
			return true;
		}

		// 1) If not in SSO strict mode, allow UI access
		if (!currentProperties.isExclusiveMode()) {
			return true;
		}

		// 2) Verify user identity (userId must exist)
		try {
			UserController uc = ControllerFactory.getFactory().createUserController();
			// The user is looked up by id only.
			User user = uc.getUser(userId, null);

			if (user == null) {
				logger.error("[OIDC] verifyLoginForUi failed: {}", "User is not found.");
				return false;
			}

			if (!currentProperties.isExclusiveAllowEmergencyAdmin()) {
				return false;
			}

			// The name match ignores case, as in authorizeUser.
			if (!currentProperties.getEmergencyAdminUsername().equalsIgnoreCase(user.getUsername())) {
				return false;
			}

			return true;
		} catch (Exception e) {
			logger.error("[OIDC] verifyLoginForUi failed: {}", e.getMessage(), e);
			return false;
		}
	}
}
