/*
 * Holds the FHIR listener's settings as plain fields with getters and setters, and reports its
 * name as "FHIR Listener". System-wide interactions are kept here as a set, while per-resource
 * switches live in the nested FhirResourceProperties. The setters store what they are given
 * without any check, null included.
 */
package com.solvelix.connect.connectors.fhir.shared;

import com.solvelix.connect.donkey.model.channel.ConnectorProperties;
import com.solvelix.connect.donkey.model.channel.ListenerConnectorProperties;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings of the FHIR Listener source connector. A new object holds the defaults: context path
 * "fhir", every system and resource interaction on, XML and JSON, no custom conformance template.
 */
public class FhirReceiverProperties extends ConnectorProperties {
    /**
     * There is no setter, so the same object stays for the life of these properties.
     */
    private ListenerConnectorProperties listenerConnectorProperties = new ListenerConnectorProperties("9001");
    private String contextPath = "fhir";
    /**
     * Kept as text, not a number; nothing here parses or checks it.
     */
    private String timeout = "30000";
    private String conformanceTemplate = "";
    private String conformanceURL = "";
    private String conformanceName = "";
    private boolean supportsXML = true;
    private boolean supportsJSON = true;
    /**
     * A mutable copy of the shared system list, which is unmodifiable, so the set can be edited;
     * LinkedHashSet keeps declaration order, here history-system, search-system, transaction.
     */
    private Set<FhirRestfulInteraction> systemInteractions = new LinkedHashSet<>(FhirRestfulInteraction.getSystemInteractions());
    /**
     * Starts with nothing switched off, so every interaction is on for every resource.
     */
    private FhirResourceProperties resourceProperties = new FhirResourceProperties();

    @Override
    public String getName() {
        return "FHIR Listener";
    }

    public ListenerConnectorProperties getListenerConnectorProperties() {
        return listenerConnectorProperties;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getConformanceTemplate() {
        return conformanceTemplate;
    }

    public void setConformanceTemplate(String conformanceTemplate) {
        this.conformanceTemplate = conformanceTemplate;
    }

    public String getConformanceURL() {
        return conformanceURL;
    }

    public void setConformanceURL(String conformanceURL) {
        this.conformanceURL = conformanceURL;
    }

    public String getConformanceName() {
        return conformanceName;
    }

    public void setConformanceName(String conformanceName) {
        this.conformanceName = conformanceName;
    }

    public boolean isSupportsXML() {
        return supportsXML;
    }

    public void setSupportsXML(boolean supportsXML) {
        this.supportsXML = supportsXML;
    }

    public boolean isSupportsJSON() {
        return supportsJSON;
    }

    public void setSupportsJSON(boolean supportsJSON) {
        this.supportsJSON = supportsJSON;
    }

    public Set<FhirRestfulInteraction> getSystemInteractions() {
        return systemInteractions;
    }

    public void setSystemInteractions(Set<FhirRestfulInteraction> systemInteractions) {
        // Keeps the caller's set itself, not a copy, so later changes to it show through here.
        this.systemInteractions = systemInteractions;
    }

    public FhirResourceProperties getResourceProperties() {
        return resourceProperties;
    }

    public void setResourceProperties(FhirResourceProperties resourceProperties) {
        this.resourceProperties = resourceProperties;
    }
}
