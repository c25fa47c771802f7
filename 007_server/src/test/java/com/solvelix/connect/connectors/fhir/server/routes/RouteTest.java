/*
 * Exercises Route.parse, which takes a context path, a request path with an optional query and an
 * HTTP method, and gives a typed route or null. Each case states the route type plus the resource
 * type, id and version id read from the path; operation and compartment routes come back as
 * subclasses that carry their extra fields.
 */
package com.solvelix.connect.connectors.fhir.server.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RouteTest {

    private static Route parse(String path, String method) {
        return Route.parse("fhir", path, method);
    }

    /**
     * An expected null asserts that nothing was read into that field.
     */
    private static void assertRoute(RouteType type, String resourceType, String id, String vid, Route route) {
        assertEquals(type, route.getRouteType());
        assertEquals(resourceType, route.getResourceType());
        assertEquals(id, route.getResourceId());
        assertEquals(vid, route.getResourceVersionId());
    }

    @Test
    void parsesEachRouteType() {
        assertRoute(RouteType.READ, "Patient", "12", null, parse("/fhir/Patient/12", "GET"));
        // The method is given in lower case here, so methods match ignoring case.
        assertRoute(RouteType.VREAD, "Patient", "12", "3", parse("/fhir/Patient/12/_history/3", "get"));
        assertRoute(RouteType.SEARCH_TYPE_GET, "Patient", null, null, parse("/fhir/Patient?name=x", "GET"));
        assertRoute(RouteType.SEARCH_ALL, null, null, null, parse("/fhir/?_type=Patient", "GET"));
        assertRoute(RouteType.SEARCH_TYPE_POST, "Patient", null, null, parse("/fhir/Patient/_search", "POST"));
        assertRoute(RouteType.HISTORY_ALL, null, null, null, parse("/fhir/_history", "GET"));
        assertRoute(RouteType.HISTORY_TYPE, "Patient", null, null, parse("/fhir/Patient/_history", "GET"));
        assertRoute(RouteType.HISTORY_INSTANCE, "Patient", "12", null, parse("/fhir/Patient/12/_history", "GET"));
        assertRoute(RouteType.CONFORMANCE, null, null, null, parse("/fhir/metadata", "GET"));
        assertRoute(RouteType.CONFORMANCE_OPTIONS, null, null, null, parse("/fhir/", "OPTIONS"));
        assertRoute(RouteType.CONFORMANCE_OPTIONS_METADATA, null, null, null, parse("/fhir/metadata", "OPTIONS"));
        assertRoute(RouteType.BASE, null, null, null, parse("/fhir/", "GET"));
        assertRoute(RouteType.UPDATE, "Patient", "12", null, parse("/fhir/Patient/12", "PUT"));
        // The same path as the type search above; only DELETE makes it a conditional delete.
        assertRoute(RouteType.DELETE_CONDITIONAL, "Patient", null, null, parse("/fhir/Patient?name=x", "DELETE"));
        assertRoute(RouteType.CREATE, "Patient", null, null, parse("/fhir/Patient", "POST"));

        OperationRoute operation = (OperationRoute) parse("/fhir/Patient/12/$everything", "GET");
        assertRoute(RouteType.OPERATION_INSTANCE, "Patient", "12", null, operation);
        assertEquals("$everything", operation.getOperationName());
        assertEquals("$meta", ((OperationRoute) parse("/fhir/$meta", "POST")).getOperationName());
        assertEquals(RouteType.VALIDATE_TYPE_POST, parse("/fhir/Patient/$validate", "POST").getRouteType());

        // Observation, the searched type, is reported as the resource type and the id stays null;
        // Patient and 12 go to the compartment fields.
        CompartmentRoute compartment = (CompartmentRoute) parse("/fhir/Patient/12/Observation", "GET");
        assertRoute(RouteType.SEARCH_TYPE_COMPARTMENT, "Observation", null, null, compartment);
        assertEquals("Patient", compartment.getCompartmentName());
        assertEquals("12", compartment.getCompartmentId());
    }

    @Test
    void baseWithoutTrailingSlashIsTheBase() {
        assertEquals(RouteType.BASE, parse("/fhir", "GET").getRouteType());
        assertEquals(RouteType.SEARCH_ALL, parse("/fhir?_type=Patient", "GET").getRouteType());
        // Even without the leading slash the path meets the context path, and POST on the base is
        // a transaction.
        assertEquals(RouteType.TRANSACTION, parse("fhir", "POST").getRouteType());
        // The context path may carry slashes too: "/fhir/" still meets the request path "/fhir".
        assertEquals(RouteType.CONFORMANCE_OPTIONS, Route.parse("/fhir/", "/fhir", "OPTIONS").getRouteType());
    }

    @Test
    void refusesWhatIsNoRoute() {
        // The context path must end at a segment boundary, so "/fhirx" is not under "fhir".
        assertNull(parse("/fhirx/Patient/12", "GET"));
        assertNull(parse("/other/Patient/12", "GET"));
        // Observation is not in FhirCompartment, so this three-segment path is no compartment
        // search.
        assertNull(parse("/fhir/Observation/12/Patient", "GET"));
        assertNull(parse("/fhir/Patient/12", "POST"));
        assertNull(parse("/fhir/Patient/12", "HEAD"));
        assertNull(parse("/fhir/", "DELETE"));
    }
}
