/*
 * Tests the shared enums and per-resource switches: each interaction's code parses back to it, the
 * system and type groups share no member, and a resource's interactions stay on until switched off
 * and lose their entry once all are back on.
 */
package com.solvelix.connect.connectors.fhir.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class FhirRulesTest {

    @Test
    void interactionLabelsParseBack() {
        // The panel finds a box's interaction from its label.
        for (FhirRestfulInteraction interaction : FhirRestfulInteraction.values()) {
            assertSame(interaction, FhirRestfulInteraction.fromString(interaction.toString()));
        }
        // Only the FHIR code is accepted, matched exactly, so the constant name gives null.
        assertNull(FhirRestfulInteraction.fromString("FHIR_READ"));
        // Each interaction has a single level, so overlap is impossible; conformance and operation
        // are in neither group.
        assertTrue(Collections.disjoint(FhirRestfulInteraction.getSystemInteractions(), FhirRestfulInteraction.getTypeInteractions()));
    }

    @Test
    void resourceInteractionsAreOnUntilSwitchedOff() {
        FhirResourceProperties properties = new FhirResourceProperties();
        assertTrue(properties.isInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.PATIENT));

        properties.setInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.PATIENT, false);
        properties.setInteractionEnabled(FhirRestfulInteraction.FHIR_DELETE, FhirResource.PATIENT, false);
        assertFalse(properties.isInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.PATIENT));
        // Switches are kept per resource, so Patient's leave Observation on.
        assertTrue(properties.isInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.OBSERVATION));
        // EnumSet equality is by members, so this checks content, not the set's type.
        assertEquals(EnumSet.of(FhirRestfulInteraction.FHIR_READ, FhirRestfulInteraction.FHIR_DELETE), properties.getDisabledInteractions(FhirResource.PATIENT));

        properties.setInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.PATIENT, true);
        properties.setInteractionEnabled(FhirRestfulInteraction.FHIR_DELETE, FhirResource.PATIENT, true);
        assertTrue(properties.isInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.PATIENT));
        // Nothing off again: the table shows "All interactions supported".
        assertTrue(properties.getDisabledInteractions(FhirResource.PATIENT) == null || properties.getDisabledInteractions(FhirResource.PATIENT).isEmpty());
    }
}
