/*
 * Lists every route shape Route.parse can produce and pairs each with the FhirRestfulInteraction
 * it performs. Several shapes share one interaction: the GET, POST and compartment searches all
 * map to FHIR_SEARCH_TYPE, and all six operation variants map to FHIR_OPERATION. Checks keyed on
 * getInteraction therefore treat those shapes alike, while the constant itself still tells them
 * apart.
 */
package com.solvelix.connect.connectors.fhir.server.routes;

import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

public enum RouteType {
    /**
     * BASE and OPTIONS carry no interaction, so getInteraction returns null for them and toString
     * returns "null".
     */
    BASE(null),
    OPTIONS(null),
    READ(FhirRestfulInteraction.FHIR_READ),
    VREAD(FhirRestfulInteraction.FHIR_VREAD),
    UPDATE(FhirRestfulInteraction.FHIR_UPDATE),
    UPDATE_CONDITIONAL(FhirRestfulInteraction.FHIR_UPDATE),
    DELETE(FhirRestfulInteraction.FHIR_DELETE),
    DELETE_CONDITIONAL(FhirRestfulInteraction.FHIR_DELETE),
    HISTORY_INSTANCE(FhirRestfulInteraction.FHIR_HISTORY_INSTANCE),
    HISTORY_TYPE(FhirRestfulInteraction.FHIR_HISTORY_TYPE),
    HISTORY_ALL(FhirRestfulInteraction.FHIR_HISTORY_SYSTEM),
    CREATE(FhirRestfulInteraction.FHIR_CREATE),
    SEARCH_TYPE_GET(FhirRestfulInteraction.FHIR_SEARCH_TYPE),
    SEARCH_TYPE_POST(FhirRestfulInteraction.FHIR_SEARCH_TYPE),
    SEARCH_TYPE_COMPARTMENT(FhirRestfulInteraction.FHIR_SEARCH_TYPE),
    SEARCH_ALL(FhirRestfulInteraction.FHIR_SEARCH_SYSTEM),
    VALIDATE_TYPE_GET(FhirRestfulInteraction.FHIR_VALIDATE),
    VALIDATE_INSTANCE_GET(FhirRestfulInteraction.FHIR_VALIDATE),
    VALIDATE_TYPE_POST(FhirRestfulInteraction.FHIR_VALIDATE),
    VALIDATE_INSTANCE_POST(FhirRestfulInteraction.FHIR_VALIDATE),
    CONFORMANCE(FhirRestfulInteraction.FHIR_CONFORMANCE),
    CONFORMANCE_OPTIONS(FhirRestfulInteraction.FHIR_CONFORMANCE),
    CONFORMANCE_OPTIONS_METADATA(FhirRestfulInteraction.FHIR_CONFORMANCE),
    TRANSACTION(FhirRestfulInteraction.FHIR_TRANSACTION),
    OPERATION(FhirRestfulInteraction.FHIR_OPERATION),
    OPERATION_TYPE(FhirRestfulInteraction.FHIR_OPERATION),
    OPERATION_INSTANCE(FhirRestfulInteraction.FHIR_OPERATION),
    OPERATION_POST(FhirRestfulInteraction.FHIR_OPERATION),
    OPERATION_TYPE_POST(FhirRestfulInteraction.FHIR_OPERATION),
    OPERATION_INSTANCE_POST(FhirRestfulInteraction.FHIR_OPERATION);

    private FhirRestfulInteraction interaction;

    private RouteType(FhirRestfulInteraction interaction) {
        this.interaction = interaction;
    }

    public final FhirRestfulInteraction getInteraction() {
        return interaction;
    }

    @Override
    public final String toString() {
        return String.valueOf(interaction);
    }
}
