/*
 * Checks the listener's enums against HAPI's DSTU2 value sets: the type and system interaction
 * groups must hold exactly HAPI's codes, and each resource must be a HAPI type that fromString
 * finds again.
 */
package com.solvelix.connect.connectors.fhir.server.narrative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ca.uhn.fhir.model.dstu2.valueset.ResourceTypeEnum;
import ca.uhn.fhir.model.dstu2.valueset.SystemRestfulInteractionEnum;
import ca.uhn.fhir.model.dstu2.valueset.TypeRestfulInteractionEnum;

import com.solvelix.connect.connectors.fhir.shared.FhirResource;
import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The conformance helpers match FhirResource and the interaction groups against HAPI's DSTU2
 * codes, so those must be the FHIR codes.
 */
class FhirCodesTest {

    @Test
    void interactionGroupsAreTheDstu2Codes() {
        // Both sides become sets of code strings, so order and repeats are ignored.
        assertEquals(Arrays.stream(TypeRestfulInteractionEnum.values()).map(TypeRestfulInteractionEnum::getCode).collect(Collectors.toSet()),
                FhirRestfulInteraction.getTypeInteractions().stream().map(Object::toString).collect(Collectors.toSet()));
        assertEquals(Arrays.stream(SystemRestfulInteractionEnum.values()).map(SystemRestfulInteractionEnum::getCode).collect(Collectors.toSet()),
                FhirRestfulInteraction.getSystemInteractions().stream().map(Object::toString).collect(Collectors.toSet()));
    }

    @Test
    void everyResourceIsADstu2TypeAndFoundByItsName() {
        for (FhirResource resource : FhirResource.values()) {
            assertNotNull(ResourceTypeEnum.forCode(resource.toString()), resource.name());
            // fromString returns the first case-insensitive match, so this also fails when an
            // earlier constant shares the name.
            assertSame(resource, FhirResource.fromString(resource.toString()));
        }
        // With the loop above, equal counts leave no HAPI type but the two named ones unserved, as
        // long as no two constants share a name.
        assertEquals(ResourceTypeEnum.values().length - 2, FhirResource.values().length, "all but Resource and DomainResource");
    }
}
