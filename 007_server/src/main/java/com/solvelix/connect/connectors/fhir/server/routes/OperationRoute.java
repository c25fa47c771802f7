/*
 * Route that carries a "$" operation name at system, type or instance level. Route.parse passes
 * the raw path segment, so the name keeps its leading "$", for example "$validate". The
 * constructors chain downward, leaving the resource type and id null where the level does not
 * supply them.
 */
package com.solvelix.connect.connectors.fhir.server.routes;

// The "$operationName" operations can be directly under [base], [base]/[type] or [base]/[type]/[id].
public class OperationRoute extends Route {
    private String operationName;

    /**
     * System level: both the resource type and the resource id are null.
     */
    public OperationRoute(RouteType type, String operationName) {
        this(type, null, operationName);
    }

    /**
     * Type level: the resource id is null.
     */
    public OperationRoute(RouteType type, String resourceType, String operationName) {
        this(type, resourceType, null, operationName);
    }

    /**
     * The version id is null in every constructor here, so it prints as null unless
     * setResourceVersionId is called later.
     */
    public OperationRoute(RouteType type, String resourceType, String resourceId, String operationName) {
        super(type, resourceType, resourceId);
        this.operationName = operationName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Same layout as Route.toString, with the operation name appended.
     */
    @Override
    public String toString() {
        return new StringBuilder(getRouteType().toString())
                .append(" [type=")
                .append(getResourceType())
                .append(", id=")
                .append(getResourceId())
                .append(", vid=")
                .append(getResourceVersionId())
                .append(", operationName=")
                .append(operationName)
                .append(']')
                .toString();
    }
}
