package com.solvelix.connect.plugins.oidc.server.internal;

import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The RBAC plugin's properties as the OIDC plugin reads and writes them: "roles" is a JSON array of
 * roles ({"id": ..., "name": ...}), "users" a JSON object from user id to role id.
 */
public final class AccessControlProps {

	private AccessControlProps() {
	}

	/** Role id to role name. */
	public static Map<String, String> getRoleMap(Properties rbacProps) throws Exception {
		Map<String, String> roles = new LinkedHashMap<>();
		String json = rbacProps.getProperty("roles");
		if (json == null || json.isBlank()) {
			return roles;
		}
		for (JsonNode role : JsonUtils.getMapper().readTree(json)) {
			if (role.hasNonNull("id") && role.hasNonNull("name")) {
				roles.put(role.get("id").asText(), role.get("name").asText());
			}
		}
		return roles;
	}

	/** The "users" value with this user given this role, or null when the user has it already. */
	public static String addUser(Properties rbacProps, int userId, String roleId) throws Exception {
		String json = rbacProps.getProperty("users");
		ObjectNode users = json == null || json.isBlank() ? JsonUtils.getMapper().createObjectNode() : (ObjectNode) JsonUtils.getMapper().readTree(json);
		String key = String.valueOf(userId);
		if (users.has(key) && roleId.equals(users.get(key).asText())) {
			return null;
		}
		users.put(key, roleId);
		return JsonUtils.toJson(users);
	}
}
