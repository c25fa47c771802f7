/*
 * Contract for turning ID-token and access-token claims into an immutable user record of name,
 * email and role names.
 */
package com.solvelix.connect.plugins.oidc.server.controller;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Set;

public interface ClaimMapper {

	MappedUser map(JWTClaimsSet idClaims, JWTClaimsSet accessClaims) throws Exception;

	final class MappedUser {
		public final String username;
		public final String firstName;
		public final String lastName;
		public final String email;
		public final Set<String> roles;

		public MappedUser(String username, String firstName, String lastName, String email, Set<String> roles) {
			this.username = username;
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			// A null role set becomes empty; any other set is copied into an unmodifiable set, and
			// null elements throw.
			this.roles = roles == null ? Set.of() : Set.copyOf(roles);
		}
	}
}
