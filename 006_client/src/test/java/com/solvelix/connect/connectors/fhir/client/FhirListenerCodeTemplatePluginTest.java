/*
 * Builds the FHIR listener's code template plugin from the plugin descriptor resource, as the host
 * does, and checks its name, the connector panel class it names, and the one group of twelve
 * function templates it offers.
 */
package com.solvelix.connect.connectors.fhir.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvelix.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.plugins.CodeTemplatePlugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FhirListenerCodeTemplatePluginTest {

    /** Made from the descriptor the way the host makes client plugins. */
    @Test
    void offersTheFhirFunctions() throws Exception {
        Properties descriptor = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/META-INF/solvelix-plugin.properties")) {
            descriptor.load(in);
        }
        // The class named by clientClasses needs a public constructor taking the descriptor's
        // name.
        CodeTemplatePlugin plugin = (CodeTemplatePlugin) Class.forName(descriptor.getProperty("clientClasses")).getConstructor(String.class).newInstance(descriptor.getProperty("name"));
        assertEquals("FHIR Listener Code Template Plugin", plugin.getPluginPointName());
        assertTrue(ConnectorSettingsPanel.class.isAssignableFrom(Class.forName(descriptor.getProperty("connectors"))));

        Map<String, List<CodeTemplate>> items = plugin.getReferenceItems();
        // Exactly one group, so the key set copied to a list must equal this one-element list.
        assertEquals(List.of("FHIR Functions"), List.copyOf(items.keySet()));
        List<CodeTemplate> templates = items.get("FHIR Functions");
        // Twelve templates; the first and last are checked by name or code.
        assertEquals(12, templates.size());
        assertEquals("Create FHIR Response for read interaction", templates.get(0).getName());
        assertEquals("FhirResponseFactory.getReadResponse(message, vid, lastModified, statusCode, mimeType);", templates.get(0).getCode());
        assertEquals("var resourceXML = FhirUtil.resourceJSONToXML(resourceJSON);", templates.get(11).getCode());
    }
}
