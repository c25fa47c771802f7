/*
 * Answers questions about a DSTU2 Conformance statement: which server REST entry, resources,
 * interactions and search parameters it declares. Every lookup starts from getRest, which picks
 * the first rest entry whose mode is SERVER. The other helpers then walk that entry's resource or
 * interaction list with a linear search, first match wins. They return null, false, an empty array
 * or an empty map when nothing matches or no server entry exists. The two value-list methods
 * expose the full sets of resource and interaction types, so callers can iterate over them and
 * check each one with the lookups.
 */
package com.solvelix.connect.connectors.fhir.server.narrative;

import ca.uhn.fhir.model.dstu2.resource.Conformance;
import ca.uhn.fhir.model.dstu2.resource.Conformance.Rest;
import ca.uhn.fhir.model.dstu2.resource.Conformance.RestInteraction;
import ca.uhn.fhir.model.dstu2.resource.Conformance.RestResource;
import ca.uhn.fhir.model.dstu2.resource.Conformance.RestResourceInteraction;
import ca.uhn.fhir.model.dstu2.resource.Conformance.RestResourceSearchParam;
import ca.uhn.fhir.model.dstu2.valueset.RestfulConformanceModeEnum;
import ca.uhn.fhir.model.dstu2.valueset.SystemRestfulInteractionEnum;
import ca.uhn.fhir.model.dstu2.valueset.TypeRestfulInteractionEnum;

import com.solvelix.connect.connectors.fhir.shared.FhirResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConformanceUtil {
    /**
     * Rest entries in any other mode are skipped. A null result means the statement declares no
     * server behaviour, and every other helper here then reports nothing supported.
     */
    public static Rest getRest(Conformance conformance) {
        for (Rest rest : conformance.getRest()) {
            if (rest.getModeElement().getValueAsEnum() == RestfulConformanceModeEnum.SERVER) {
                return rest;
            }
        }

        return null;
    }

    public static FhirResource[] getResourceTypes() {
        return FhirResource.values();
    }

    /**
     * The declared type string is compared without case against resourceType.toString(), so a
     * declaration that differs only in letter case still matches. The rest argument must be
     * non-null.
     */
    public static RestResource getRestResource(Rest rest, FhirResource resourceType) {
        for (RestResource resource : rest.getResource()) {
            if (StringUtils.equalsIgnoreCase(resource.getType(), resourceType.toString())) {
                return resource;
            }
        }

        return null;
    }

    public static TypeRestfulInteractionEnum[] getInteractionTypes() {
        return TypeRestfulInteractionEnum.values();
    }

    /**
     * Codes are compared by enum identity, and the first interaction with that code is returned.
     */
    public static RestResourceInteraction getInteraction(RestResource restResource, TypeRestfulInteractionEnum interactionType) {
        for (RestResourceInteraction interaction : restResource.getInteraction()) {
            if (interaction.getCodeElement().getValueAsEnum() == interactionType) {
                return interaction;
            }
        }

        return null;
    }

    /**
     * True only when all three lookups succeed. The assignments inside the condition rely on &&
     * short-circuiting, so getRestResource is never reached with a null rest.
     */
    public static boolean hasInteraction(Conformance conformance, FhirResource resourceType, TypeRestfulInteractionEnum interactionType) {
        Rest rest;
        RestResource restResource;

        if (((rest = ConformanceUtil.getRest(conformance)) != null) && ((restResource = ConformanceUtil.getRestResource(rest, resourceType)) != null)) {
            if (ConformanceUtil.getInteraction(restResource, interactionType) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects every system-level interaction code of the server entry, in declared order and
     * keeping duplicates. With no server entry the array is empty.
     */
    public static SystemRestfulInteractionEnum[] getSystemInteractions(Conformance conformance) {
        List<SystemRestfulInteractionEnum> supportedSystemInteractions = new ArrayList<SystemRestfulInteractionEnum>();
        Rest rest;

        if ((rest = ConformanceUtil.getRest(conformance)) != null) {
            for (RestInteraction interaction : rest.getInteraction()) {
                supportedSystemInteractions.add(interaction.getCodeElement().getValueAsEnum());
            }
        }

        return supportedSystemInteractions.toArray(new SystemRestfulInteractionEnum[supportedSystemInteractions.size()]);
    }

    /**
     * Builds a new array of the system-wide search parameters. It is empty when no server entry
     * exists.
     */
    public static RestResourceSearchParam[] getSystemSearchParams(Conformance conformance) {
        List<RestResourceSearchParam> systemSearchParams = new ArrayList<RestResourceSearchParam>();
        Rest rest;

        if ((rest = ConformanceUtil.getRest(conformance)) != null) {
            systemSearchParams.addAll(rest.getSearchParam());
        }

        return systemSearchParams.toArray(new RestResourceSearchParam[systemSearchParams.size()]);
    }

    /**
     * Maps each FhirResource to that resource's declared search parameter list. Resources with no
     * search parameters get no key, so a missing key means none. If two resource entries resolve
     * to the same FhirResource, the later one overwrites the earlier.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map getResourceSearchParams(Conformance conformance) {
        Map supportedResourceSearchParams = new HashMap();
        Rest rest;

        if ((rest = ConformanceUtil.getRest(conformance)) != null) {
            for (RestResource restResource : rest.getResource()) {
                if (!restResource.getSearchParam().isEmpty()) {
                    supportedResourceSearchParams.put(FhirResource.fromString(restResource.getType()), restResource.getSearchParam());
                }
            }
        }

        return supportedResourceSearchParams;
    }
}
