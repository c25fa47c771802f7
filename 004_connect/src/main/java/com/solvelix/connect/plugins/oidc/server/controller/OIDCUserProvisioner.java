/*
 * Creates or refreshes a local user from mapped OIDC claims. A known username only has changed
 * profile fields written back. A new username first has its RBAC role resolved from the token's
 * role names or the default. Then the user is stored and read back, a creation event is raised,
 * and the role is assigned. The controllers are shared statics obtained from the factory.
 */
package com.solvelix.connect.plugins.oidc.server.controller;

import com.solvelix.connect.model.ServerEvent;
import com.solvelix.connect.model.User;
import com.solvelix.connect.plugins.oidc.server.service.RBACService;
import com.solvelix.connect.server.controllers.ConfigurationController;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.EventController;
import com.solvelix.connect.server.controllers.UserController;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OIDCUserProvisioner {

	private final Logger logger = LogManager.getLogger(this.getClass());

	// Username: keep strict
	private static final int USERNAME_MAX = 40;

	/**
	 * Names and email longer than their limits are cut, not rejected; only an over-long username
	 * fails.
	 */
	private static final int NAME_MAX = 40;

	private static final int EMAIL_MAX = 255;

    private static final UserController userController = ControllerFactory.getFactory().createUserController();
	private static final EventController eventController = ControllerFactory.getFactory().createEventController();
	private static final ConfigurationController configurationController = ControllerFactory.getFactory().createConfigurationController();
	private final RBACService rbacService = new RBACService();

	/**
	 * Role conflicts and invalid usernames throw, and the caller reports them as login failures.
	 * Existing users keep their roles; only new users get one.
	 */
	public User provisionUser(ClaimMapper.MappedUser user, String defaultRole, JWTClaimsSet idClaims,
			JWTClaimsSet accessClaims) throws Exception {

		String username = requireUsername(user.username);
		String firstName = safeTruncate(user.firstName, NAME_MAX, "firstName");
		String lastName = safeTruncate(user.lastName, NAME_MAX, "lastName");
		String email = safeTruncate(user.email, EMAIL_MAX, "email");

		// A failed lookup is thrown, so that no second account is made for an existing user.
		User userData = userController.getUser(null, username);
		if (userData != null) {
			boolean changed = false;

			// Only update when provided and different.
			if (email != null && !email.equals(userData.getEmail())) {
				userData.setEmail(email);
				changed = true;
			}
			if (firstName != null && !firstName.equals(userData.getFirstName())) {
				userData.setFirstName(firstName);
				changed = true;
			}
			if (lastName != null && !lastName.equals(userData.getLastName())) {
				userData.setLastName(lastName);
				changed = true;
			}

			// Stored only when some field actually changed.
			if (changed) {
				userController.updateUser(userData);
			}
			return userData;
		}

		// Resolved before the user is created, so a role conflict or a bad default throws and no
		// account is made.
		String finalRole = resolveFinalRoleOrThrow(defaultRole, user.roles);

		User newUser = new User();
		newUser.setUsername(username);
		newUser.setFirstName(firstName);
		newUser.setLastName(lastName);
		newUser.setEmail(email);
		userController.updateUser(newUser);

		// Re-read so that the id used for the role assignment and the audit string come from the
		// stored record.
		newUser = userController.getUser(null, username);

		// raise server event
		Map<String, String> eventData = new HashMap<>();
		eventData.put("user", newUser.toAuditString());
		// idClaims is dereferenced here, so it must not be null; accessClaims is optional.
		eventData.put("idClaims", idClaims.toJSONObject().toString());
		if (accessClaims != null) {
			eventData.put("accessClaims", accessClaims.toJSONObject().toString());
		}
		String eventDesc = "OIDC Authentication - Create new user";
		logServerEvent(eventDesc, eventData);

		// Runs after the creation event. Any failure in assignment is swallowed, so the new user
		// is still returned.
		applyRbacRoleForNewUser(newUser.getId(), finalRole);
		return newUser;
	}

	/**
	 * Token role names and RBAC role names are compared after trimming and lower-casing. Example:
	 * token roles {"Admin "} against RBAC {r1:"admin", r2:"Viewer"} give r1, {"admin","viewer"}
	 * throws, and {"guest"} falls back to the default. With no token roles at all the default is
	 * returned without the existence check.
	 */
	private String resolveFinalRoleOrThrow(String defaultRole, Set<String> tokenRoleNames) throws Exception {
		if (tokenRoleNames == null || tokenRoleNames.isEmpty()) {
			return defaultRole;
		}
		Map<String, String> roleIdToName = rbacService.getRoleIdToName();
		Map<String, String> nameToRoleId = new HashMap<>();
		for (Map.Entry<String, String> e : roleIdToName.entrySet()) {
			String roleId = e.getKey();
			String roleName = e.getValue();
			if (roleId == null || roleName == null)
				continue;
			// If two role ids share a normalized name, the later entry in iteration order wins.
			nameToRoleId.put(roleName.trim().toLowerCase(), roleId);
		}
		// Keeps match order for the message, and counts two token names that hit the same id only
		// once.
		Set<String> candidateRoleIds = new LinkedHashSet<>();

		for (String roleName : tokenRoleNames) {
			if (roleName == null)
				continue;
			String norm = roleName.trim().toLowerCase();
			String roleId = nameToRoleId.get(norm);
			if (roleId != null) {
				candidateRoleIds.add(roleId);
			}
		}
		if (candidateRoleIds.size() > 1) {
			// map roleIds to readable names for message
			List<String> matchedNames = candidateRoleIds.stream().map(id -> roleIdToName.getOrDefault(id, id))
					.collect(Collectors.toList());
			throw new Exception("Multiple RBAC roles detected in token. Matched roles: " + matchedNames);
		}
		if (candidateRoleIds.size() == 1) {
			return candidateRoleIds.iterator().next();
		}
		if (defaultRole != null && !defaultRole.isBlank()) {
			// The default must be a role id, a key of the map, not a role name.
			if (!roleIdToName.containsKey(defaultRole)) {
			throw new Exception("Invalid default RBAC role configured. Please verify the role exists in the RBAC plugin.");
			}
		}
		return defaultRole;
	}

	/**
	 * Does nothing for a null or blank role. When the service reports no assignment, no event is
	 * raised, and exceptions are dropped.
	 */
	private void applyRbacRoleForNewUser(int userId, String roleId) {
		if (roleId == null || roleId.isBlank()) {
			return;
		}
		try {
			boolean ok = rbacService.assignUserRoleForNewUser(userId, roleId);
			if (!ok) {
				return;
			}
			Map<String, String> eventData = new HashMap<>();
			eventData.put("userId", String.valueOf(userId));
			eventData.put("roleId", roleId);
			String eventDesc = "OIDC Authentication - Add role for new user";
			logServerEvent(eventDesc, eventData);
		} catch (Exception e) {
			// ignore
		}
	}

	private void logServerEvent(String eventDesc, Map<String, String> eventData) {
		// The event is tagged with this server's id and always logged as informational and
		// successful.
		ServerEvent event = new ServerEvent(configurationController.getServerId(), eventDesc, ServerEvent.Level.INFORMATION, ServerEvent.Outcome.SUCCESS, eventData);
		eventController.dispatchEvent(event);
	}

	/**
	 * Requirement: username MUST NOT be null/empty, MUST be <= 40 chars.
	 */
	private String requireUsername(String username) {
		if (username == null || username.trim().isEmpty()) {
			logger.error("Invalid username: value is null or empty");
			throw new IllegalArgumentException("Username cannot be empty.");
		}
		// The length is measured after trimming, so " bob " counts as 3 characters and is stored
		// as "bob".
		String trimmed = username.trim();
		if (trimmed.length() > USERNAME_MAX) {
			logger.error("Invalid username length={}, exceeds max={}", trimmed.length(), USERNAME_MAX);
			throw new IllegalArgumentException("Username too long (max " + USERNAME_MAX + ").");
		}
		return trimmed;
	}

	/**
	 * Trims and then cuts to max characters. Example: a 45-character first name keeps its first 40
	 * and logs a warning; null stays null.
	 */
	private String safeTruncate(String s, int max, String fieldName) {
		if (s == null)
			return null;
		String v = s.trim();
		if (v.length() > max) {
			logger.warn("Truncating {}: length={} exceeds max {}", fieldName, v.length(), max);
			return v.substring(0, max);
		}
		return v;
	}

}
