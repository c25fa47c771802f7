/*
 * Route for a search of one resource type within a compartment. Route.parse builds it for GET
 * [base]/[compartment]/[id]/[type], storing the compartment name and id in their own fields next
 * to the inherited route type and resource type.
 */
package com.solvelix.connect.connectors.fhir.server.routes;

public class CompartmentRoute extends Route {
    private String compartmentName;
    private String compartmentId;

    /**
     * Leaves the resource type null.
     */
    public CompartmentRoute(RouteType type, String compartmentName, String compartmentId) {
        this(type, compartmentName, compartmentId, null);
    }

    /**
     * The compartment id is kept in compartmentId, not in the inherited resourceId, so
     * getResourceId and getResourceVersionId stay null on this route.
     */
    public CompartmentRoute(RouteType type, String compartmentName, String compartmentId, String resourceType) {
        super(type, resourceType);
        this.compartmentName = compartmentName;
        this.compartmentId = compartmentId;
    }

    public String getCompartmentName() {
        return compartmentName;
    }

    public void setCompartmentName(String compartmentName) {
        this.compartmentName = compartmentName;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public void setCompartmentId(String compartmentId) {
        this.compartmentId = compartmentId;
    }

    /**
     * Same layout as Route.toString plus the compartment fields. The leading word is the route
     * type's interaction, because RouteType.toString prints that rather than the constant name.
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
                .append(", compartmentName=")
                .append(compartmentName)
                .append(", compartmentId=")
                .append(compartmentId)
                .append(']')
                .toString();
    }
}
