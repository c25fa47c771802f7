/*
 * Records, per resource type, which interactions are off; setInteractionEnabled keeps the map free
 * of empty sets, and isInteractionEnabled treats a missing entry as everything on.
 */
package com.solvelix.connect.connectors.fhir.shared;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The interactions switched off per resource type. Only what is off is kept, so a new object has
 * every interaction enabled on every resource.
 */
public class FhirResourceProperties {
    /**
     * EnumMap keys iterate in FhirResource declaration order; a key is present only while its set
     * is non-empty.
     */
    private Map<FhirResource, Set<FhirRestfulInteraction>> disabledInteractions = new EnumMap<>(FhirResource.class);

    public Set<FhirRestfulInteraction> getDisabledInteractions(FhirResource resource) {
        // Null for a resource with nothing off; otherwise the stored set itself, so changes made
        // to it by a caller alter these settings.
        return disabledInteractions.get(resource);
    }

    public void setInteractionEnabled(FhirRestfulInteraction interaction, FhirResource resource, boolean enabled) {
        Set<FhirRestfulInteraction> disabled = disabledInteractions.get(resource);

        if (enabled) {
            if (disabled != null) {
                disabled.remove(interaction);
                if (disabled.isEmpty()) {
                    // Dropping the emptied set restores the no-entry state, so
                    // getDisabledInteractions returns null again.
                    disabledInteractions.remove(resource);
                }
            }
        } else {
            if (disabled == null) {
                disabled = EnumSet.noneOf(FhirRestfulInteraction.class);
                disabledInteractions.put(resource, disabled);
            }
            disabled.add(interaction);
        }
    }

    public boolean isInteractionEnabled(FhirRestfulInteraction interaction, FhirResource resource) {
        Set<FhirRestfulInteraction> disabled = disabledInteractions.get(resource);
        return disabled == null || !disabled.contains(interaction);
    }
}
