/*
 * Holds the discovery provider and token validator for one OidcConfig. The validator's key cache
 * is fed by the same discovery provider, so both share one discovery result. Construction rejects
 * an issuer that is not an absolute URI, throwing OIDCException. Creating the discovery provider
 * fetches nothing; it fetches on its first get.
 */
package com.solvelix.connect.plugins.oidc.server.controller;

import com.solvelix.connect.plugins.oidc.server.exception.OIDCException;
import com.solvelix.connect.plugins.oidc.shared.core.config.OidcConfig;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.HttpOidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.jwk.JwkCache;
import com.solvelix.connect.plugins.oidc.shared.core.validate.OidcTokenValidator;

import java.net.URI;

/**
 * The parts that sign-in with one issuer needs, made once per setting: discovery, its keys and the
 * token validator.
 */
public class OidcRuntime {

	private final OidcDiscoveryProvider discovery;
	private final OidcTokenValidator validator;

	public OidcRuntime(OidcConfig config) throws OIDCException {
		try {
			// An issuer such as "idp/realm" has no scheme, so it is not absolute and is refused
			// here.
			if (!new URI(config.getIssuer()).isAbsolute()) {
				throw new OIDCException("OIDC issuer must be an absolute URL: " + config.getIssuer());
			}
		} catch (java.net.URISyntaxException e) {
			throw new OIDCException("Invalid OIDC issuer: " + config.getIssuer(), e);
		}
		this.discovery = HttpOidcDiscoveryProvider.create(config.getIssuer());
		// The key cache gets this same discovery provider and the configured HTTP timeout.
		this.validator = new OidcTokenValidator(config, new JwkCache(discovery, config.getHttpTimeoutMs()));
	}

	public OidcDiscoveryProvider getDiscovery() {
		return discovery;
	}

	public OidcTokenValidator getValidator() {
		return validator;
	}
}
