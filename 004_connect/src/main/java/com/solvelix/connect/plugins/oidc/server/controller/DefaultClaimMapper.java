/*
 * Maps claims by taking the identity fields only from the ID token. Role names are read at a
 * configured claim path, first from the access token and then from the ID token.
 */
package com.solvelix.connect.plugins.oidc.server.controller;

import com.solvelix.connect.plugins.oidc.shared.core.util.JwtClaimUtils;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Set;

public class DefaultClaimMapper implements ClaimMapper {

	private final String roleClaimPath;

	public DefaultClaimMapper(String roleClaimPath) {
		// A null or blank path turns off role lookup, so roles stay empty. Any other path is
		// trimmed of surrounding spaces.
		this.roleClaimPath = (roleClaimPath == null || roleClaimPath.isBlank()) ? null : roleClaimPath.trim();
	}

	@Override
	public MappedUser map(JWTClaimsSet idClaims, JWTClaimsSet accessClaims) throws Exception {
		String username = JwtClaimUtils.resolveUsername(idClaims);
		String email = JwtClaimUtils.getEmail(idClaims);
		String firstName = JwtClaimUtils.getGivenName(idClaims);
		String lastName = JwtClaimUtils.getFamilyName(idClaims);

		Set<String> roles = Set.of();
		if (roleClaimPath != null) {
			// 1) Try access token first
			if (accessClaims != null) {
				roles = JwtClaimUtils.getStringSetByClaimPath(accessClaims, roleClaimPath);
			}

			// 2) Fallback to ID token
			if ((roles == null || roles.isEmpty()) && idClaims != null) {
				roles = JwtClaimUtils.getStringSetByClaimPath(idClaims, roleClaimPath);
			}
		}

		return new MappedUser(username, firstName, lastName, email, roles);
	}
}
