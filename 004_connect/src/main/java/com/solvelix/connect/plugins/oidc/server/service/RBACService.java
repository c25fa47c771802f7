/*
 * Reads RBAC role names and assigns a role to a new user through another plugin's exported API,
 * found by reflection. If that API is missing or fails, it reads and writes that plugin's "roles"
 * and "users" properties directly. Each public call first tries the exported API, then swallows
 * any error and falls back. Failures end as null, an empty map or false, never as exceptions. The
 * resolved API is cached per instance, so a new RBACService looks it up again.
 */
package com.solvelix.connect.plugins.oidc.server.service;

import com.solvelix.connect.plugins.oidc.server.internal.AccessControlProps;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class RBACService {

    private static final String RBAC_PLUGIN_POINT = "Role-Based Access Control";
    /**
     * Loaded by name with Class.forName, so this service works whether or not that class is on the
     * classpath.
     */
    private static final String RBAC_PROVIDER_CLASS = "com.dorreto.roleBased.server.export.RbacApiProvider";

    /**
     * Starts null and is set once in getExportedApi. It is volatile so the unlocked read there
     * sees a fully built object.
     */
    private volatile ExportedRbacApi exportedApi;

    public boolean isExportedApiAvailable() {
        return getExportedApi().available;
    }

    public String getExportedApiVersionOrNull() {
        ExportedRbacApi api = getExportedApi();
        if (!api.available) {
            return null;
        }
        try {
            // A null version from the exported API comes back as "". Only a thrown error turns
            // into null here.
            return api.getApiVersion();
        } catch (Exception ignored) {
            return null;
        }
    }

    public Map<String, String> getRoleIdToName() {
        ExportedRbacApi api = getExportedApi();
        if (api.available) {
            try {
                // This can return null if the exported method does. OIDCServlet checks for null
                // before using it.
                return api.getRoleIdToName();
            } catch (Exception ignored) {
                // fall back to direct plugin-property reads
            }
        }
        return getRoleIdToNameFallback();
    }

    public boolean assignUserRoleForNewUser(final int userId, final String roleId) {
        // A null or blank role is rejected before either path runs, so neither the API nor the
        // properties are touched.
        if (roleId == null || roleId.isBlank()) {
            return false;
        }

        ExportedRbacApi api = getExportedApi();
        if (api.available) {
            try {
                // A null Boolean from the API throws when unboxed. That lands in the catch below
                // and triggers the fallback.
                return api.assignUserRoleForNewUser(userId, roleId);
            } catch (Exception ignored) {
                // fall back to direct plugin-property writes
            }
        }

        return assignUserRoleForNewUserFallback(userId, roleId);
    }

    private ExportedRbacApi getExportedApi() {
        // Double-checked lookup: the cached value is returned without locking. Only the first
        // callers synchronize, and just one of them calls tryResolve. UNAVAILABLE is cached too,
        // so a failed lookup is never retried on this instance.
        ExportedRbacApi cached = exportedApi;
        if (cached != null) {
            return cached;
        }

        synchronized (this) {
            if (exportedApi == null) {
                exportedApi = ExportedRbacApi.tryResolve();
            }
            return exportedApi;
        }
    }

    private Map<String, String> getRoleIdToNameFallback() {
        try {
            ExtensionController ec = ExtensionController.getInstance();
            if (!ec.isExtensionEnabled(RBAC_PLUGIN_POINT)) {
                return Collections.emptyMap();
            }
            // Asks only for the "roles" property. A disabled extension, null properties or any
            // exception all give an empty map.
            Properties props = ec.getPluginProperties(RBAC_PLUGIN_POINT, Collections.singleton("roles"));
            if (props == null) {
                return Collections.emptyMap();
            }
            return AccessControlProps.getRoleMap(props);
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    private boolean assignUserRoleForNewUserFallback(final int userId, final String roleId) {
        // Stricter than the public method: user ids of zero or below are also refused, but only on
        // this path.
        if (userId <= 0 || roleId == null || roleId.isBlank()) {
            return false;
        }

        try {
            ExtensionController ec = ExtensionController.getInstance();
            if (!ec.isExtensionEnabled(RBAC_PLUGIN_POINT)) {
                return false;
            }

            Properties props = ec.getPluginProperties(RBAC_PLUGIN_POINT, Collections.singleton("users"));
            if (props == null) {
                return false;
            }

            // A null result means no update string was built, so nothing is written and false is
            // returned.
            String updatedUsersStr = AccessControlProps.addUser(props, userId, roleId);
            if (updatedUsersStr == null) {
                return false;
            }

            Properties toSet = new Properties();
            toSet.setProperty("users", updatedUsersStr);
            // Writes back only the "users" key, with the updated string from addUser.
            ec.setPluginProperties(RBAC_PLUGIN_POINT, toSet, true);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static final class ExportedRbacApi {

        /**
         * Shared marker for "API not found". Its method fields are null, so callers must check
         * available before calling any of them.
         */
        static final ExportedRbacApi UNAVAILABLE = new ExportedRbacApi(false, null, null, null, null);

        final boolean available;
        final Object apiInstance;
        final Method getApiVersion;
        final Method getRoleIdToName;
        final Method assignUserRoleForNewUser;

        private ExportedRbacApi(
                boolean available,
                Object apiInstance,
                Method getApiVersion,
                Method getRoleIdToName,
                Method assignUserRoleForNewUser) {
            this.available = available;
            this.apiInstance = apiInstance;
            this.getApiVersion = getApiVersion;
            this.getRoleIdToName = getRoleIdToName;
            this.assignUserRoleForNewUser = assignUserRoleForNewUser;
        }

        static ExportedRbacApi tryResolve() {
            try {
                Class<?> providerClass = Class.forName(RBAC_PROVIDER_CLASS);
                Method getInstance = providerClass.getMethod("getInstance");
                // getInstance is called as a static method, so the target is null. A null instance
                // counts as unavailable.
                Object apiInstance = invoke(getInstance, null);
                if (apiInstance == null) {
                    return UNAVAILABLE;
                }

                Class<?> apiClass = apiInstance.getClass();
                Method getApiVersion = apiClass.getMethod("getApiVersion");
                Method getRoleIdToName = apiClass.getMethod("getRoleIdToName");
                // Resolved with a primitive int parameter. An exported method that takes Integer
                // would not match and would leave the API unavailable.
                Method assignUserRoleForNewUser = apiClass.getMethod(
                        "assignUserRoleForNewUser",
                        int.class,
                        String.class);

                return new ExportedRbacApi(
                        true,
                        apiInstance,
                        getApiVersion,
                        getRoleIdToName,
                        assignUserRoleForNewUser);
            } catch (Exception ignored) {
                return UNAVAILABLE;
            }
        }

        String getApiVersion() throws Exception {
            Object value = invoke(getApiVersion, apiInstance);
            return value == null ? "" : value.toString();
        }

        @SuppressWarnings("unchecked")
        Map<String, String> getRoleIdToName() throws Exception {
            return (Map<String, String>) invoke(getRoleIdToName, apiInstance);
        }

        boolean assignUserRoleForNewUser(int userId, String roleId) throws Exception {
            // invoke autoboxes userId to Integer, which Method.invoke unboxes for the int
            // parameter.
            return (Boolean) invoke(assignUserRoleForNewUser, apiInstance, userId, roleId);
        }

        private static Object invoke(Method method, Object target, Object... args) throws Exception {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Unwraps reflection's wrapper so callers see the API's own exception. A
                // non-Exception cause, such as an Error, is wrapped in RuntimeException instead.
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
