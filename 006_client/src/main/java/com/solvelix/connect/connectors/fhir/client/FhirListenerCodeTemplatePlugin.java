/*
 * Supplies a fixed set of drag-and-drop code snippets for the FHIR listener under one reference
 * category, and has no lifecycle behavior of its own. Each call to getReferenceItems builds a new
 * map with one key holding twelve templates. Each template gives a title, type, context set,
 * snippet text and description.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.model.codetemplates.CodeTemplate;
import com.solvelix.connect.model.codetemplates.CodeTemplateContextSet;
import com.solvelix.connect.model.codetemplates.CodeTemplateProperties.CodeTemplateType;
import com.solvelix.connect.plugins.CodeTemplatePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FhirListenerCodeTemplatePlugin extends CodeTemplatePlugin {

    public FhirListenerCodeTemplatePlugin(String pluginName) {
        super(pluginName);
    }

    /**
     * start, stop and reset do nothing, since the plugin holds no state; all of its output is
     * rebuilt inside getReferenceItems.
     */
    @Override
    public void start() {}

    @Override
    public void stop() {}

    @Override
    public void reset() {}

    @Override
    public Map<String, List<CodeTemplate>> getReferenceItems() {
        // A fresh map and list are built on every call, so a caller that changes the result does
        // not affect later calls.
        Map<String, List<CodeTemplate>> referenceItems = new HashMap<String, List<CodeTemplate>>();

        List<CodeTemplate> codeTemplates = new ArrayList<CodeTemplate>();

        // Each template is tied to the connector context set. The snippet text is inserted as-is,
        // leaving names such as message, vid, lastModified, statusCode and mimeType for the user's
        // script to define.
        codeTemplates.add(new CodeTemplate("Create FHIR Response for read interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getReadResponse(message, vid, lastModified, statusCode, mimeType);", "Generate a response for FHIR Read interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for vread interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getVreadResponse(message, lastModified, statusCode, mimeType);", "Generate a response for FHIR Vread interactions."));
        // The update, delete and create snippets take no message argument, while the read, vread,
        // search, history and transaction ones do.
        codeTemplates.add(new CodeTemplate("Create FHIR Response for update interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getUpdateResponse(vid, lastModified, statusCode);", "Generate a response for FHIR Update interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for delete interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getDeleteResponse(vid, lastModified, statusCode);", "Generate a response for FHIR Delete interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for create interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getCreateResponse(id, vid, lastModified, statusCode);", "Generate a response for FHIR Create interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for search interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getSearchResponse(message, statusCode, mimeType);", "Generate a response for FHIR Search interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for search-all interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getSearchAllResponse(message, statusCode, mimeType);", "Generate a response for FHIR Search-all interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for transaction interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getTransactionResponse(message, statusCode, mimeType);", "Generate a response for FHIR Batch/Transaction interactions."));
        codeTemplates.add(new CodeTemplate("Create FHIR Response for history interaction", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getHistoryResponse(message, statusCode, mimeType);", "Generate a response for FHIR History interactions."));
        // A general snippet that needs only a message and a status code.
        codeTemplates.add(new CodeTemplate("Create FHIR Response", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "FhirResponseFactory.getResponse(message, statusCode);", "Generate a simple response for FHIR interactions."));
        // The two conversion snippets assign to a var, so dropping one in declares resourceJSON or
        // resourceXML in the script.
        codeTemplates.add(new CodeTemplate("Convert FHIR Resource from XML to JSON", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "var resourceJSON = FhirUtil.resourceXMLToJSON(resourceXML);", "Converts a serialized XML resource string to its corresponding JSON representation."));
        codeTemplates.add(new CodeTemplate("Convert FHIR Resource from JSON to XML", CodeTemplateType.DRAG_AND_DROP_CODE, CodeTemplateContextSet.getConnectorContextSet(), "var resourceXML = FhirUtil.resourceJSONToXML(resourceJSON);", "Converts a serialized JSON resource string to its corresponding XML representation."));

        // All twelve templates share the single FHIR Functions category.
        referenceItems.put("FHIR Functions", codeTemplates);

        return referenceItems;
    }

    public String getPluginPointName() {
        // Appends a fixed suffix to pluginName; for example, a plugin named FHIR yields FHIR Code
        // Template Plugin.
        return this.pluginName + " Code Template Plugin";
    }
}
