/*
 * Checks the FHIR listener settings panel: loading properties into its controls, editing through
 * the resource table and checkboxes, reading them back, and validating the timeout. The shared
 * frame and server URL are set once before any panel is built, and each test body runs entirely on
 * the Swing thread through invokeAndWait. The edit test selects two resource rows with different
 * settings to drive the tri-state checkboxes through the partial state and back.
 */
package com.solvelix.connect.connectors.fhir.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.components.SolvelixTriStateCheckBox;
import com.solvelix.connect.connectors.fhir.shared.FhirReceiverProperties;
import com.solvelix.connect.connectors.fhir.shared.FhirResource;
import com.solvelix.connect.connectors.fhir.shared.FhirResourceProperties;
import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;

import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs on a display (xvfb-run in CI). */
class FhirListenerTest {

    /**
     * Runs once before all tests: the panel expects the shared frame and server URL to be set.
     */
    @BeforeAll
    static void host() throws Exception {
        SwingUtilities.invokeAndWait(() -> PlatformUI.SOLVELIX_FRAME = new Frame());
        PlatformUI.SERVER_URL = "https://localhost:8443";
    }

    /**
     * Assumes table rows follow the order of FhirResource.values(), so a resource's row is its
     * index there.
     */
    private static int row(FhirResource resource) {
        return Arrays.asList(FhirResource.values()).indexOf(resource);
    }

    @Test
    void loadsEditsAndSavesProperties() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            FhirListener panel = new FhirListener();
            FhirReceiverProperties defaults = (FhirReceiverProperties) panel.getDefaults();
            // Round trip: defaults put into the panel must come back with the same system
            // interactions and both formats on.
            panel.setProperties(defaults);
            FhirReceiverProperties saved = (FhirReceiverProperties) panel.getProperties();
            assertEquals(defaults.getSystemInteractions(), saved.getSystemInteractions());
            assertTrue(saved.isSupportsXML() && saved.isSupportsJSON());
            assertTrue(saved.getResourceProperties().isInteractionEnabled(FhirRestfulInteraction.FHIR_READ, FhirResource.PATIENT));

            // Starts from new properties, changing only these fields; delete is switched off for
            // Patient alone.
            FhirReceiverProperties edited = new FhirReceiverProperties();
            edited.setContextPath("r2");
            edited.setTimeout("5000");
            edited.setSupportsXML(false);
            edited.setSystemInteractions(EnumSet.of(FhirRestfulInteraction.FHIR_TRANSACTION));
            FhirResourceProperties resources = new FhirResourceProperties();
            resources.setInteractionEnabled(FhirRestfulInteraction.FHIR_DELETE, FhirResource.PATIENT, false);
            edited.setResourceProperties(resources);
            panel.setProperties(edited);

            // Select Patient and Observation: delete is mixed, then the "vread" box switches vread off on both.
            panel.resourceTable.getSelectionModel().setSelectionInterval(row(FhirResource.OBSERVATION), row(FhirResource.OBSERVATION));
            // With Observation and Patient selected, delete is on for one and off for the other,
            // so its box and the all box show partial.
            panel.resourceTable.getSelectionModel().addSelectionInterval(row(FhirResource.PATIENT), row(FhirResource.PATIENT));
            assertEquals(SolvelixTriStateCheckBox.PARTIAL, panel.typeInteractionBoxes.get(FhirRestfulInteraction.FHIR_DELETE).getState());
            assertEquals(SolvelixTriStateCheckBox.PARTIAL, panel.allInteractionsCheckBox.getState());
            // One click on the vread box switches vread off for every selected row, and the change
            // enables saving.
            panel.typeInteractionBoxes.get(FhirRestfulInteraction.FHIR_VREAD).doClick();
            assertTrue(PlatformUI.SOLVELIX_FRAME.isSaveEnabled());

            saved = (FhirReceiverProperties) panel.getProperties();
            assertEquals("r2", saved.getContextPath());
            assertEquals("5000", saved.getTimeout());
            assertFalse(saved.isSupportsXML());
            assertTrue(saved.isSupportsJSON());
            assertEquals(EnumSet.of(FhirRestfulInteraction.FHIR_TRANSACTION), saved.getSystemInteractions());
            // Patient now has delete, from the loaded properties, and vread off; Observation has
            // only vread off.
            assertEquals(EnumSet.of(FhirRestfulInteraction.FHIR_DELETE, FhirRestfulInteraction.FHIR_VREAD), saved.getResourceProperties().getDisabledInteractions(FhirResource.PATIENT));
            assertEquals(EnumSet.of(FhirRestfulInteraction.FHIR_VREAD), saved.getResourceProperties().getDisabledInteractions(FhirResource.OBSERVATION));

            // "All" on the two rows switches every type interaction back on.
            panel.allInteractionsCheckBox.doClick();
            saved = (FhirReceiverProperties) panel.getProperties();
            assertTrue(saved.getResourceProperties().isInteractionEnabled(FhirRestfulInteraction.FHIR_DELETE, FhirResource.PATIENT));
            assertTrue(saved.getResourceProperties().isInteractionEnabled(FhirRestfulInteraction.FHIR_VREAD, FhirResource.OBSERVATION));
        });
    }

    @Test
    void refusesAnEmptyTimeout() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            FhirListener panel = new FhirListener();
            FhirReceiverProperties properties = (FhirReceiverProperties) panel.getDefaults();
            // Default properties pass the check, and the same object with an empty timeout fails
            // it.
            assertTrue(panel.checkProperties(properties, true));
            properties.setTimeout("");
            assertFalse(panel.checkProperties(properties, true));
        });
    }
}
