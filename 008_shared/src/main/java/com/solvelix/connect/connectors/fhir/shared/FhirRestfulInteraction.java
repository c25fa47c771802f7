package com.solvelix.connect.connectors.fhir.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The RESTful interactions of a FHIR (DSTU2) server. toString gives the FHIR code, which the
 * settings panel shows as the check box label and parses back with fromString.
 */
public enum FhirRestfulInteraction {
    FHIR_READ("read", Level.TYPE, "Read the current state of the resource."),
    FHIR_VREAD("vread", Level.TYPE, "Read the state of a specific version of the resource."),
    FHIR_UPDATE("update", Level.TYPE, "Update an existing resource by its id (or create it if it is new)."),
    FHIR_DELETE("delete", Level.TYPE, "Delete a resource."),
    FHIR_HISTORY_INSTANCE("history-instance", Level.TYPE, "Retrieve the update history for a particular resource."),
    FHIR_HISTORY_TYPE("history-type", Level.TYPE, "Retrieve the update history for all resources of a particular type."),
    FHIR_HISTORY_SYSTEM("history-system", Level.SYSTEM, "Retrieve the update history for all resources on the system."),
    FHIR_CREATE("create", Level.TYPE, "Create a new resource with a server assigned id."),
    FHIR_SEARCH_TYPE("search-type", Level.TYPE, "Search all resources of the specified type based on some filter criteria."),
    FHIR_SEARCH_SYSTEM("search-system", Level.SYSTEM, "Search all resources based on some filter criteria."),
    FHIR_VALIDATE("validate", Level.TYPE, "Check that the content would be acceptable as an update."),
    FHIR_CONFORMANCE("conformance", Level.NONE, "Get a conformance statement for the system."),
    FHIR_TRANSACTION("transaction", Level.SYSTEM, "Update, create or delete a set of resources as either an independent batch or a single atomic transaction."),
    FHIR_OPERATION("operation", Level.NONE, "Perform an operation as defined by an OperationDefinition.");

    private enum Level {
        SYSTEM, TYPE, NONE
    }

    private static final List<FhirRestfulInteraction> SYSTEM_INTERACTIONS = byLevel(Level.SYSTEM);
    private static final List<FhirRestfulInteraction> TYPE_INTERACTIONS = byLevel(Level.TYPE);

    private final String code;
    private final Level level;
    private final String description;

    private FhirRestfulInteraction(String code, Level level, String description) {
        this.code = code;
        this.level = level;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The interactions a server can offer on the whole system (DSTU2 system-restful-interaction),
     * in declaration order.
     */
    public static List<FhirRestfulInteraction> getSystemInteractions() {
        return SYSTEM_INTERACTIONS;
    }

    /**
     * The interactions a server can offer per resource type (DSTU2 type-restful-interaction), in
     * declaration order.
     */
    public static List<FhirRestfulInteraction> getTypeInteractions() {
        return TYPE_INTERACTIONS;
    }

    /**
     * The interaction whose FHIR code is the given text, or null when there is none.
     */
    public static FhirRestfulInteraction fromString(String value) {
        for (FhirRestfulInteraction interaction : values()) {
            if (interaction.code.equals(value)) {
                return interaction;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }

    private static List<FhirRestfulInteraction> byLevel(Level level) {
        List<FhirRestfulInteraction> interactions = new ArrayList<>();
        for (FhirRestfulInteraction interaction : values()) {
            if (interaction.level == level) {
                interactions.add(interaction);
            }
        }
        return Collections.unmodifiableList(interactions);
    }
}
