/*
 * Turns an HTTP method and request path sent to a FHIR REST server into a Route. The route names
 * the interaction and holds the resource type, id and version id taken from the path. parse
 * removes the query string, normalizes the base and request paths, strips the base prefix without
 * regard to case and splits the rest on '/'. It then chooses a RouteType from the method and the
 * segment count, building OperationRoute or CompartmentRoute where extra fields are needed. Any
 * method or path shape it does not recognise yields null.
 */
package com.solvelix.connect.connectors.fhir.server.routes;

import com.solvelix.connect.connectors.fhir.shared.FhirCompartment;

import org.apache.commons.lang3.StringUtils;

public class Route {
    private RouteType routeType;
    private String resourceType;
    private String resourceId;
    private String resourceVersionId;

    /**
     * The shorter constructors chain to the four-argument one, passing null for each omitted
     * field.
     */
    public Route(RouteType type) {
        this(type, null);
    }

    public Route(RouteType type, String resourceType) {
        this(type, resourceType, null);
    }

    public Route(RouteType type, String resourceType, String resourceId) {
        this(type, resourceType, resourceId, null);
    }

    public Route(RouteType routeType, String resourceType, String resourceId, String resourceVersionId) {
        this.routeType = routeType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceVersionId = resourceVersionId;
    }

    public RouteType getRouteType() {
        return routeType;
    }

    public void setRouteType(RouteType routeType) {
        this.routeType = routeType;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceVersionId() {
        return resourceVersionId;
    }

    public void setResourceVersionId(String resourceVersionId) {
        this.resourceVersionId = resourceVersionId;
    }

    /**
     * Returns null when the path lies outside basePath or when the method and segment combination
     * is not handled. Methods are compared without case, and originalPath must be non-null.
     */
    public static Route parse(String basePath, String originalPath, String method) {
        // Parse the query string from the path
        String queryString = null;
        int questionMarkIndex;

        // The query string keeps its '?', so "/fhir?_id=1" gives "?_id=1". A bare "?" still counts
        // as present, which makes GET [base]? a SEARCH_ALL.
        if ((questionMarkIndex = originalPath.indexOf('?')) >= 0) {
            queryString = originalPath.substring(questionMarkIndex).trim();
            originalPath = originalPath.substring(0, questionMarkIndex).trim();
        }

        // Both paths get leading and trailing slashes so the prefix test respects segment
        // boundaries. With base "fhir" as "/fhir/", "/fhirx/Patient/" does not match, while
        // "/fhir" becomes "/fhir/" and matches. An empty base becomes "/" and matches every path.
        basePath = normalizePath(basePath, true);
        originalPath = normalizePath(originalPath, true);

        // Only allow paths that start with the expected base path
        if (StringUtils.startsWithIgnoreCase(originalPath, basePath)) {
            // Trim off the base path from the requested path
            String path = StringUtils.isNotEmpty(basePath) ? StringUtils.removeStartIgnoreCase(originalPath, basePath).trim() : originalPath;

            // Trim all leading and trailing slashes
            path = StringUtils.trimToEmpty(path);
            // After "/fhir/" is removed from "/fhir/Patient/123/", these loops turn "Patient/123/"
            // into "Patient/123".
            while (path.startsWith("/")) {
                path = path.substring(1).trim();
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1).trim();
            }

            // StringUtils.split merges adjacent separators and returns no empty tokens.
            // "Patient//123" therefore gives two segments, and an empty path gives zero.
            String[] splitPath = StringUtils.split(path, '/');

            // OPTIONS accepts any shape: no segments is the base, a lone "metadata" segment is the
            // metadata route, and anything else is a plain OPTIONS route.
            if (StringUtils.equalsIgnoreCase(method, "OPTIONS")) {
                if (splitPath.length == 0) {
                    // [base]
                    return new Route(RouteType.CONFORMANCE_OPTIONS);
                } else if (splitPath.length == 1 && StringUtils.equalsIgnoreCase(splitPath[0], "metadata")) {
                    // [base]/metadata
                    return new Route(RouteType.CONFORMANCE_OPTIONS_METADATA);
                } else {
                    // [base]/*
                    return new Route(RouteType.OPTIONS);
                }
            } else if (StringUtils.equalsIgnoreCase(method, "GET")) {
                // For GET [base], the presence of a query string decides between a system search
                // and the base route.
                if (splitPath.length == 0) {
                    // [base]
                    if (queryString != null) {
                        return new Route(RouteType.SEARCH_ALL);
                    } else {
                        return new Route(RouteType.BASE);
                    }
                } else if (splitPath.length == 1) {
                    // Reserved names are checked first. Anything else is taken as a resource type
                    // without verification, so GET /fhir/Foo becomes SEARCH_TYPE_GET with type
                    // "Foo".
                    if (StringUtils.equalsIgnoreCase(splitPath[0], "_history")) {
                        // [base]/_history
                        return new Route(RouteType.HISTORY_ALL);
                    } else if (StringUtils.equalsIgnoreCase(splitPath[0], "metadata")) {
                        // [base]/metadata
                        return new Route(RouteType.CONFORMANCE);
                    } else if (StringUtils.startsWith(splitPath[0], "$")) {
                        // [base]/$[operation]
                        return new OperationRoute(RouteType.OPERATION, splitPath[0]);
                    } else {
                        // [base]/[type]?
                        return new Route(RouteType.SEARCH_TYPE_GET, splitPath[0]);
                    }
                } else if (splitPath.length == 2) {
                    // "$validate" is tested before the general "$" prefix so it gets its own route
                    // type. "Patient/$validate" becomes VALIDATE_TYPE_GET, while
                    // "Patient/$everything" becomes OPERATION_TYPE; any other second segment is
                    // read as an id.
                    if (StringUtils.equalsIgnoreCase(splitPath[1], "_history")) {
                        // [base]/[type]/_history
                        return new Route(RouteType.HISTORY_TYPE, splitPath[0]);
                    } else if (StringUtils.equalsIgnoreCase(splitPath[1], "$validate")) {
                        // [base]/[type]/$validate?_format=[mime-type]
                        return new OperationRoute(RouteType.VALIDATE_TYPE_GET, splitPath[0], splitPath[1]);
                    } else if (StringUtils.startsWith(splitPath[1], "$")) {
                        // [base]/[type]/$[operation]
                        return new OperationRoute(RouteType.OPERATION_TYPE, splitPath[0], splitPath[1]);
                    } else {
                        // [base]/[type]/[id]
                        return new Route(RouteType.READ, splitPath[0], splitPath[1]);
                    }
                } else if (splitPath.length == 3) {
                    // The compartment test comes last, so "_history" and "$" segments win. A first
                    // segment that FhirCompartment.fromString does not recognise falls through to
                    // null.
                    if (StringUtils.equalsIgnoreCase(splitPath[2], "_history")) {
                        // [base]/[type]/[id]/_history
                        return new Route(RouteType.HISTORY_INSTANCE, splitPath[0], splitPath[1]);
                    } else if (StringUtils.equalsIgnoreCase(splitPath[2], "$validate")) {
                        // [base]/[type]/[id]/$validate?_format=[mime-type]
                        return new OperationRoute(RouteType.VALIDATE_INSTANCE_GET, splitPath[0], splitPath[1], splitPath[2]);
                    } else if (StringUtils.startsWith(splitPath[2], "$")) {
                        // [base]/[type]/[id]/$[operation]
                        return new OperationRoute(RouteType.OPERATION_INSTANCE, splitPath[0], splitPath[1], splitPath[2]);
                    } else if (FhirCompartment.fromString(splitPath[0]) != null) {
                        // [base]/[compartment]/[id]/[type]
                        return new CompartmentRoute(RouteType.SEARCH_TYPE_COMPARTMENT, splitPath[0], splitPath[1], splitPath[2]);
                    }
                } else if (splitPath.length == 4) {
                    // "Patient/1/_history/2" gives VREAD with type "Patient", id "1" and version
                    // id "2". Any other four-segment GET returns null.
                    if (StringUtils.equalsIgnoreCase(splitPath[2], "_history")) {
                        // [base]/[type]/[id]/_history/[vid]
                        return new Route(RouteType.VREAD, splitPath[0], splitPath[1], splitPath[3]);
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(method, "PUT")) {
                // The conditional parameters live in the query string, which is not stored on the
                // returned route.
                if (splitPath.length == 1) {
                    // [base]/[type]?[parameters]
                    return new Route(RouteType.UPDATE_CONDITIONAL, splitPath[0]);
                } else if (splitPath.length == 2) {
                    // [base]/[type]/[id]
                    return new Route(RouteType.UPDATE, splitPath[0], splitPath[1]);
                }
            } else if (StringUtils.equalsIgnoreCase(method, "POST")) {
                // POST to the base is always TRANSACTION, whatever the query string.
                if (splitPath.length == 0) {
                    // [base]
                    return new Route(RouteType.TRANSACTION);
                } else if (splitPath.length == 1) {
                    if (StringUtils.startsWith(splitPath[0], "$")) {
                        // [base]/$[operation]
                        return new OperationRoute(RouteType.OPERATION_POST, splitPath[0]);
                    } else {
                        // [base]/[type]?
                        return new Route(RouteType.CREATE, splitPath[0]);
                    }
                } else if (splitPath.length == 2) {
                    // Only "_search" and "$" segments are accepted here, so POST "Patient/123"
                    // returns null.
                    if (StringUtils.equalsIgnoreCase(splitPath[1], "_search")) {
                        // [base]/[type]/_search?[parameters]
                        return new Route(RouteType.SEARCH_TYPE_POST, splitPath[0]);
                    } else if (StringUtils.equalsIgnoreCase(splitPath[1], "$validate")) {
                        // [base]/[type]/$validate
                        return new OperationRoute(RouteType.VALIDATE_TYPE_POST, splitPath[0], splitPath[1]);
                    } else if (StringUtils.startsWith(splitPath[1], "$")) {
                        // [base]/[type]/$[operation]
                        return new OperationRoute(RouteType.OPERATION_TYPE_POST, splitPath[0], splitPath[1]);
                    }
                } else if (splitPath.length == 3) {
                    // A three-segment POST is accepted only for operations.
                    if (StringUtils.equalsIgnoreCase(splitPath[2], "$validate")) {
                        // [base]/[type]/[id]/$validate
                        return new OperationRoute(RouteType.VALIDATE_INSTANCE_POST, splitPath[0], splitPath[1], splitPath[2]);
                    } else if (StringUtils.startsWith(splitPath[2], "$")) {
                        // [base]/[type]/[id]/$[operation]
                        return new OperationRoute(RouteType.OPERATION_INSTANCE_POST, splitPath[0], splitPath[1], splitPath[2]);
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(method, "DELETE")) {
                if (splitPath.length == 1) {
                    // [base]/[type]?[parameters]
                    return new Route(RouteType.DELETE_CONDITIONAL, splitPath[0]);
                } else if (splitPath.length == 2) {
                    // [base]/[type]/[id]
                    return new Route(RouteType.DELETE, splitPath[0], splitPath[1]);
                }
            }
        }

        return null;
    }

    /**
     * Null or blank input becomes "/". For example "fhir" becomes "/fhir/" when trailingSlash is
     * true, which is how parse calls it.
     */
    private static String normalizePath(String path, boolean trailingSlash) {
        path = StringUtils.trimToEmpty(path);

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (trailingSlash && !path.endsWith("/")) {
            path += "/";
        }

        return path;
    }

    @Override
    public String toString() {
        // Prints the route type's interaction, not the constant name, followed by the three
        // resource fields.
        return new StringBuilder(routeType.toString())
                .append(" [type=")
                .append(resourceType)
                .append(", id=")
                .append(resourceId)
                .append(", vid=")
                .append(resourceVersionId)
                .append(']')
                .toString();
    }
}
