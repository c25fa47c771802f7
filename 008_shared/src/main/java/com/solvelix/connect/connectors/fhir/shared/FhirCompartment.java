package com.solvelix.connect.connectors.fhir.shared;

/**
 * The DSTU2 compartments: [base]/[compartment]/[id]/[type] searches within one of these.
 */
public enum FhirCompartment {
    PATIENT("Patient"),
    ENCOUNTER("Encounter"),
    RELATED_PERSON("RelatedPerson"),
    PRACTITIONER("Practitioner"),
    DEVICE("Device");

    private final String name;

    private FhirCompartment(String name) {
        this.name = name;
    }

    /**
     * The compartment with the given name, ignoring case as the routes do, or null when the name
     * is not a compartment.
     */
    public static FhirCompartment fromString(String value) {
        for (FhirCompartment compartment : values()) {
            if (compartment.name.equalsIgnoreCase(value)) {
                return compartment;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
