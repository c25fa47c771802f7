/*
 * Holds the OIDC settings as a bean and converts them to and from the flat plugin Properties and
 * the public-config response. fromProperties and toProperties map each field to its key, booleans
 * as text and lists joined with commas, so settings written by toProperties read back through
 * fromProperties. fromPublicConfig fills only the fields the server exposes without a session and
 * leaves the rest at their defaults. Setters pass strings through text and copy lists, so the
 * non-null rule holds for direct setter calls too, not only for the factory methods.
 */
package com.solvelix.connect.plugins.oidc.shared.model;

import com.solvelix.connect.plugins.oidc.shared.dto.response.OidcPublicConfigResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The OIDC settings, as the plugin properties hold them (keys "oidc.*"; lists comma-separated). Strings
 * and lists are never null.
 */
public class OIDCProperties {

	/**
	 * The fallback when no scopes are stored, and when the public config sends null or blank
	 * scopes.
	 */
	public static final String DEFAULT_SCOPES = "openid profile email";

	/**
	 * Keys shared by fromProperties and toProperties; renaming one makes values saved under the
	 * old key read back as defaults.
	 */
	private static final String ENABLED = "oidc.enabled";
	private static final String ISSUER = "oidc.issuer";
	private static final String CLIENT_ID = "oidc.clientId";
	private static final String CLIENT_SECRET = "oidc.clientSecret";
	private static final String REDIRECT_URIS = "oidc.redirectUris";
	private static final String SCOPES = "oidc.scopes";
	private static final String EXCLUSIVE_MODE = "oidc.exclusiveMode";
	private static final String EXCLUSIVE_ALLOW_EMERGENCY_ADMIN = "oidc.exclusiveAllowEmergencyAdmin";
	private static final String EMERGENCY_ADMIN_USERNAME = "oidc.emergencyAdminUsername";
	private static final String SERVICE_ACCOUNTS_API_ENABLED = "oidc.serviceAccountsApiEnabled";
	private static final String SERVICE_ACCOUNT_USERS = "oidc.serviceAccountUsers";
	private static final String USER_AUTO_PROVISION = "oidc.userAutoProvision";
	private static final String USER_DEFAULT_ROLE = "oidc.userDefaultRole";
	private static final String USER_USE_TOKEN_ROLES = "oidc.userUseTokenRoles";
	private static final String USER_ROLE_SOURCE = "oidc.userRoleSource";
	private static final String USER_ROLE_CLAIM_PATH = "oidc.userRoleClaimPath";

	/**
	 * Booleans default to false, so a missing key leaves each feature off.
	 */
	private boolean enabled;
	private String issuer = "";
	private String clientId = "";
	private String clientSecret = "";
	private List<String> redirectUris = new ArrayList<>();
	private String scopes = DEFAULT_SCOPES;
	private boolean exclusiveMode;
	private boolean exclusiveAllowEmergencyAdmin;
	private String emergencyAdminUsername = "";
	private boolean serviceAccountsApiEnabled;
	private List<String> serviceAccountUsers = new ArrayList<>();
	private boolean userAutoProvision;
	private String userDefaultRole = "";
	private boolean userUseTokenRoles;
	/**
	 * With this default, turning on userUseTokenRoles without picking a source reads roles from
	 * "groups".
	 */
	private String userRoleSource = "groups";
	private String userRoleClaimPath = "";

	public OIDCProperties() {
	}

	/** OIDC disabled, every other setting at its default. */
	public static OIDCProperties getDefault() {
		// Each call builds a new instance, so callers can change the result without touching any
		// shared default.
		return new OIDCProperties();
	}

	/** Reads the "oidc.*" keys; missing keys keep their defaults and other keys are ignored. */
	public static OIDCProperties fromProperties(Properties properties) {
		// Starts from a fresh instance so the field initializers supply the default for every
		// missing key.
		OIDCProperties p = new OIDCProperties();
		// Boolean.parseBoolean gives true only for "true" in any case: "TRUE" gives true, while
		// "yes", "1" or a missing key give false.
		p.setEnabled(Boolean.parseBoolean(properties.getProperty(ENABLED)));
		// The default applies only when the key is absent; a key stored as an empty string stays
		// empty.
		p.setIssuer(properties.getProperty(ISSUER, p.issuer));
		p.setClientId(properties.getProperty(CLIENT_ID, p.clientId));
		p.setClientSecret(properties.getProperty(CLIENT_SECRET, p.clientSecret));
		p.setRedirectUris(split(properties.getProperty(REDIRECT_URIS)));
		p.setScopes(properties.getProperty(SCOPES, p.scopes));
		p.setExclusiveMode(Boolean.parseBoolean(properties.getProperty(EXCLUSIVE_MODE)));
		p.setExclusiveAllowEmergencyAdmin(Boolean.parseBoolean(properties.getProperty(EXCLUSIVE_ALLOW_EMERGENCY_ADMIN)));
		p.setEmergencyAdminUsername(properties.getProperty(EMERGENCY_ADMIN_USERNAME, p.emergencyAdminUsername));
		p.setServiceAccountsApiEnabled(Boolean.parseBoolean(properties.getProperty(SERVICE_ACCOUNTS_API_ENABLED)));
		p.setServiceAccountUsers(split(properties.getProperty(SERVICE_ACCOUNT_USERS)));
		p.setUserAutoProvision(Boolean.parseBoolean(properties.getProperty(USER_AUTO_PROVISION)));
		p.setUserDefaultRole(properties.getProperty(USER_DEFAULT_ROLE, p.userDefaultRole));
		p.setUserUseTokenRoles(Boolean.parseBoolean(properties.getProperty(USER_USE_TOKEN_ROLES)));
		// An unknown value is kept as is; resolveRoleClaimPath then treats it as a custom claim
		// source.
		p.setUserRoleSource(properties.getProperty(USER_ROLE_SOURCE, p.userRoleSource));
		p.setUserRoleClaimPath(properties.getProperty(USER_ROLE_CLAIM_PATH, p.userRoleClaimPath));
		return p;
	}

	/** The settings that the server hands out without a session. */
	public static OIDCProperties fromPublicConfig(OidcPublicConfigResponse config) {
		// Secret, exclusive-mode, service-account and provisioning settings are not in the public
		// config, so they stay at their defaults here.
		OIDCProperties p = new OIDCProperties();
		p.setEnabled(config.isEnabled());
		// A null issuer or client id becomes "" through the setter's text call.
		p.setIssuer(config.getIssuer());
		p.setClientId(config.getClientId());
		// A null list becomes an empty list; otherwise the setter copies it, so later changes to
		// the response's list do not reach these settings.
		p.setRedirectUris(config.getRedirectUris());
		// Only non-blank scopes replace DEFAULT_SCOPES, so a response with scopes "  " still gives
		// "openid profile email".
		if (config.getScopes() != null && !config.getScopes().isBlank()) {
			p.setScopes(config.getScopes());
		}
		return p;
	}

	public Properties toProperties() {
		// Writes every key, the client secret included, so the result is a full snapshot rather
		// than a partial update.
		Properties properties = new Properties();
		properties.setProperty(ENABLED, String.valueOf(enabled));
		properties.setProperty(ISSUER, issuer);
		properties.setProperty(CLIENT_ID, clientId);
		properties.setProperty(CLIENT_SECRET, clientSecret);
		// Joined with "," and no spaces; fromProperties splits, trims and drops empty entries, so
		// the list reads back equal when no element holds a comma or surrounding spaces.
		properties.setProperty(REDIRECT_URIS, String.join(",", redirectUris));
		properties.setProperty(SCOPES, scopes);
		properties.setProperty(EXCLUSIVE_MODE, String.valueOf(exclusiveMode));
		properties.setProperty(EXCLUSIVE_ALLOW_EMERGENCY_ADMIN, String.valueOf(exclusiveAllowEmergencyAdmin));
		properties.setProperty(EMERGENCY_ADMIN_USERNAME, emergencyAdminUsername);
		properties.setProperty(SERVICE_ACCOUNTS_API_ENABLED, String.valueOf(serviceAccountsApiEnabled));
		properties.setProperty(SERVICE_ACCOUNT_USERS, String.join(",", serviceAccountUsers));
		properties.setProperty(USER_AUTO_PROVISION, String.valueOf(userAutoProvision));
		properties.setProperty(USER_DEFAULT_ROLE, userDefaultRole);
		properties.setProperty(USER_USE_TOKEN_ROLES, String.valueOf(userUseTokenRoles));
		properties.setProperty(USER_ROLE_SOURCE, userRoleSource);
		properties.setProperty(USER_ROLE_CLAIM_PATH, userRoleClaimPath);
		return properties;
	}

	/**
	 * The claim that roles are read from: none unless roles come from the token, else "groups", "roles"
	 * or the custom claim path.
	 */
	public String resolveRoleClaimPath() {
		// Roles are not taken from the token at all, so null means no claim, not a claim named
		// "null".
		if (!userUseTokenRoles) {
			return null;
		}
		// Switching on a null string would throw, but userRoleSource cannot be null because its
		// setter passes through text; the match is case-sensitive, so "Groups" falls to the
		// default branch.
		switch (userRoleSource) {
		case "groups":
		case "roles":
			return userRoleSource;
		default:
			// Any other source uses the custom path: " realm.roles " gives "realm.roles", and a
			// blank path gives null.
			return userRoleClaimPath.isBlank() ? null : userRoleClaimPath.trim();
		}
	}

	private static List<String> split(String value) {
		// Null and blank both give an empty, modifiable list, so callers can add to it.
		if (value == null || value.isBlank()) {
			return new ArrayList<>();
		}
		// Example: " a ,, b " gives [a, b]: each piece is trimmed and empty pieces are dropped.
		return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
	}

	private static String text(String value) {
		// Every String setter goes through here, which turns null into "" and keeps the non-null
		// rule.
		return value == null ? "" : value;
	}

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getIssuer() { return issuer; }
	public void setIssuer(String issuer) { this.issuer = text(issuer); }
	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = text(clientId); }
	public String getClientSecret() { return clientSecret; }
	public void setClientSecret(String clientSecret) { this.clientSecret = text(clientSecret); }
	public List<String> getRedirectUris() { return redirectUris; }
	/**
	 * Copies the caller's list, so an immutable input such as List.of is still modifiable here;
	 * the getter returns this same list, and changes made through it change the settings.
	 */
	public void setRedirectUris(List<String> redirectUris) { this.redirectUris = redirectUris == null ? new ArrayList<>() : new ArrayList<>(redirectUris); }
	public String getScopes() { return scopes; }
	public void setScopes(String scopes) { this.scopes = text(scopes); }
	public boolean isExclusiveMode() { return exclusiveMode; }
	public void setExclusiveMode(boolean exclusiveMode) { this.exclusiveMode = exclusiveMode; }
	public boolean isExclusiveAllowEmergencyAdmin() { return exclusiveAllowEmergencyAdmin; }
	public void setExclusiveAllowEmergencyAdmin(boolean exclusiveAllowEmergencyAdmin) { this.exclusiveAllowEmergencyAdmin = exclusiveAllowEmergencyAdmin; }
	public String getEmergencyAdminUsername() { return emergencyAdminUsername; }
	public void setEmergencyAdminUsername(String emergencyAdminUsername) { this.emergencyAdminUsername = text(emergencyAdminUsername); }
	public boolean isServiceAccountsApiEnabled() { return serviceAccountsApiEnabled; }
	public void setServiceAccountsApiEnabled(boolean serviceAccountsApiEnabled) { this.serviceAccountsApiEnabled = serviceAccountsApiEnabled; }
	public List<String> getServiceAccountUsers() { return serviceAccountUsers; }
	public void setServiceAccountUsers(List<String> serviceAccountUsers) { this.serviceAccountUsers = serviceAccountUsers == null ? new ArrayList<>() : new ArrayList<>(serviceAccountUsers); }
	public boolean isUserAutoProvision() { return userAutoProvision; }
	public void setUserAutoProvision(boolean userAutoProvision) { this.userAutoProvision = userAutoProvision; }
	public String getUserDefaultRole() { return userDefaultRole; }
	public void setUserDefaultRole(String userDefaultRole) { this.userDefaultRole = text(userDefaultRole); }
	public boolean isUserUseTokenRoles() { return userUseTokenRoles; }
	public void setUserUseTokenRoles(boolean userUseTokenRoles) { this.userUseTokenRoles = userUseTokenRoles; }
	public String getUserRoleSource() { return userRoleSource; }
	public void setUserRoleSource(String userRoleSource) { this.userRoleSource = text(userRoleSource); }
	public String getUserRoleClaimPath() { return userRoleClaimPath; }
	public void setUserRoleClaimPath(String userRoleClaimPath) { this.userRoleClaimPath = text(userRoleClaimPath); }
}
