/*
 * Extends the library's Thymeleaf narrative generator so callers can pass extra template variables
 * and so template files under an "extensions" location can be read from a "bin" directory.
 * generateNarrative first lazily initializes the inherited state. It then resolves a template name
 * by profile, then by resource class, then by the lowercased resource definition name. Next it
 * fills a Thymeleaf context and writes the rendered output into the narrative's div, with status
 * "generated". Depending on the inherited flags, failures either leave an explanatory div with
 * status "empty" or are thrown as DataFormatException.
 */
package com.solvelix.connect.connectors.fhir.server.narrative;

import ca.uhn.fhir.model.base.composite.BaseNarrativeDt;
import ca.uhn.fhir.parser.DataFormatException;

import com.solvelix.connect.server.tools.ClassPathResource;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hl7.fhir.instance.model.api.IBaseResource;
import org.thymeleaf.context.Context;

public class CustomThymeleafNarrativeGenerator extends ca.uhn.fhir.narrative.CustomThymeleafNarrativeGenerator {

    public CustomThymeleafNarrativeGenerator(String... thePropertyFile) {
        super(thePropertyFile);
    }

    /**
     * Passing a null profile makes the name lookup skip the profile map and begin with the
     * resource class.
     */
    public void generateNarrative(IBaseResource resource, BaseNarrativeDt<?> narrative, Map<String, Object> variables) {
        generateNarrative(null, resource, narrative, variables);
    }

    public void generateNarrative(String profile, IBaseResource resource, BaseNarrativeDt<?> narrative, Map<String, Object> variables) {
        // Runs the inherited initialize before any of the name maps or the template engine below
        // are read.
        if (!myInitialized) {
            initialize();
        }

        String name = null;

        // A blank or whitespace-only profile is never looked up.
        if (StringUtils.isNotBlank(profile)) {
            name = myProfileToName.get(profile);
        }

        if (name == null) {
            name = myClassToName.get(resource.getClass());
        }

        if (name == null) {
            // Last fallback: a Patient resource with no profile or class mapping resolves to the
            // template name "patient".
            name = myFhirContext.getResourceDefinition(resource).getName().toLowerCase();
        }

        if (name == null) {
            if (myIgnoreMissingTemplates) {
                ourLog.debug("No narrative template available for profile: {}", profile);
                narrative.getDiv().setValueAsString("<div>No narrative template available for resource profile: " + profile + "</div>");
                narrative.getStatus().setValueAsString("empty");
                return;
            } else {
                throw new DataFormatException("No narrative template for class " + resource.getClass().getCanonicalName());
            }
        }

        try {
            // "resource" and "fhirVersion" are set before the caller's variables, so a caller
            // entry with either key replaces the built-in value.
            Context context = new Context();
            context.setVariable("resource", resource);
            context.setVariable("fhirVersion", myFhirContext.getVersion().getVersion().name());

            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                context.setVariable(entry.getKey(), entry.getValue());
            }

            String output = myProfileTemplateEngine.process(name, context);

            if (myCleanWhitespace) {
                ourLog.trace("Pre-whitespace cleaning: ", output);
                output = cleanWhitespace(output);
                ourLog.trace("Post-whitespace cleaning: ", output);
            }

            // Blank output leaves the narrative untouched, with neither the div nor the status
            // written.
            if (StringUtils.isBlank(output)) {
                return;
            }

            narrative.getDiv().setValueAsString(output);
            narrative.getStatus().setValueAsString("generated");
        } catch (Exception e) {
            if (myIgnoreFailures) {
                ourLog.error("Failed to generate narrative", e);
                narrative.getDiv().setValueAsString("<div>No narrative available - Error: " + e.getMessage() + "</div>");
                narrative.getStatus().setValueAsString("empty");
            } else {
                throw new DataFormatException(e);
            }
        }
    }

    /**
     * If an "extensions" classpath resource exists, a location such as
     * "file:extensions/x/narrative.properties" is tried as "bin" + separator +
     * "extensions/x/narrative.properties". Only when that file does not exist is the original
     * location loaded unchanged.
     */
    @Override
    protected InputStream loadResource(String theLocation) {
        if (ClassPathResource.getResourceURI("extensions") != null && theLocation.startsWith("file:")) {
            // 5 is the length of "file:".
            String relativePath = theLocation.substring(5);

            if (relativePath.startsWith("extensions")) {
                String binPath = "bin" + File.separator + relativePath;

                if (new File(binPath).exists()) {
                    return super.loadResource("file:" + binPath);
                }
            }
        }

        return super.loadResource(theLocation);
    }
}
