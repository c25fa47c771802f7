/*
 * Lists each DSTU2 resource type the listener can serve, pairing the FHIR type name with a
 * one-line description. toString gives the type name and fromString maps such a name back,
 * ignoring case, so text from paths or settings can become a constant; the description is only
 * handed out by getDescription. Declaration order is alphabetical by type name, and it is the
 * order that values(), the scan in fromString and any EnumMap keyed by this enum follow.
 */
package com.solvelix.connect.connectors.fhir.shared;

/**
 * The DSTU2 resource types a FHIR listener can serve. toString gives the FHIR type name.
 */
public enum FhirResource {
    /**
     * Each constant takes the FHIR type name, which toString returns and fromString matches, then
     * a plain description; inserting a constant shifts the ordinal of every later one, and ordinal
     * order is what values() and EnumMap iteration follow.
     */
    ACCOUNT("Account", "A financial tool for tracking value accrued for a particular purpose."),
    ALLERGY_INTOLERANCE("AllergyIntolerance", "Risk of a harmful or undesirable physiological response that is unique to an individual and associated with exposure to a substance."),
    APPOINTMENT("Appointment", "A booking of a healthcare event among patient(s), practitioner(s), related person(s) and/or device(s) for a specific date and time."),
    APPOINTMENT_RESPONSE("AppointmentResponse", "A reply to an appointment request for a patient and/or practitioner(s), such as a confirmation or rejection."),
    AUDIT_EVENT("AuditEvent", "A record of an event made for purposes of maintaining a security log."),
    BASIC("Basic", "A resource for concepts that are not yet defined by another resource type."),
    BINARY("Binary", "Raw data with a known content type, such as a document or an image."),
    BODY_SITE("BodySite", "Record details about the anatomical location of a specimen or body part."),
    BUNDLE("Bundle", "A container for a collection of resources."),
    CARE_PLAN("CarePlan", "Describes the intention of how one or more practitioners intend to deliver care for a particular patient, group or community."),
    CLAIM("Claim", "A provider issued list of services and products provided, or to be provided, to a patient which is provided to an insurer for payment recovery."),
    CLAIM_RESPONSE("ClaimResponse", "The adjudication results of a claim submitted to an insurer."),
    CLINICAL_IMPRESSION("ClinicalImpression", "A record of a clinical assessment performed to determine what problem(s) may affect the patient."),
    COMMUNICATION("Communication", "An occurrence of information being transmitted, such as an alert sent to a responsible provider."),
    COMMUNICATION_REQUEST("CommunicationRequest", "A request to convey information, such as from a clinical system to a responsible provider."),
    COMPOSITION("Composition", "A set of healthcare-related information that is assembled together into a single logical document."),
    CONCEPT_MAP("ConceptMap", "A statement of relationships from one set of concepts to one or more other concepts."),
    CONDITION("Condition", "Detailed information about conditions, problems or diagnoses recognized by a clinician."),
    /**
     * Its type name is also the code of the conformance interaction; since fromString here ignores
     * case, "conformance" yields this constant, whereas
     * FhirRestfulInteraction.fromString("Conformance") gives null because that one matches
     * exactly.
     */
    CONFORMANCE("Conformance", "A statement of the capabilities of a FHIR server that may be used as a statement of actual server functionality."),
    CONTRACT("Contract", "A formal agreement between parties regarding the conduct of business, exchange of information or other matters."),
    COVERAGE("Coverage", "Financial instrument which may be used to pay for or reimburse health care products and services."),
    DATA_ELEMENT("DataElement", "The formal description of a single piece of information that can be gathered and reported."),
    DETECTED_ISSUE("DetectedIssue", "An actual or potential clinical issue with or between one or more active or proposed clinical actions for a patient."),
    /**
     * Device is also one of the five names in FhirCompartment, spelled the same, so "device"
     * resolves in both enums.
     */
    DEVICE("Device", "An instance of a manufactured item that is used in the provision of healthcare."),
    DEVICE_COMPONENT("DeviceComponent", "Describes the characteristics, operational status and capabilities of a medical-related component of a medical device."),
    DEVICE_METRIC("DeviceMetric", "Describes a measurement, calculation or setting capability of a medical device."),
    DEVICE_USE_REQUEST("DeviceUseRequest", "Represents a request for a patient to employ a medical device."),
    DEVICE_USE_STATEMENT("DeviceUseStatement", "A record of a device being used by a patient where the record is the result of a report from the patient or another clinician."),
    DIAGNOSTIC_ORDER("DiagnosticOrder", "A record of a request for a diagnostic investigation service to be performed."),
    DIAGNOSTIC_REPORT("DiagnosticReport", "The findings and interpretation of diagnostic tests performed on patients, groups of patients, devices, locations and/or specimens."),
    DOCUMENT_MANIFEST("DocumentManifest", "A manifest that defines a set of documents."),
    DOCUMENT_REFERENCE("DocumentReference", "A reference to a document."),
    ELIGIBILITY_REQUEST("EligibilityRequest", "Provides the insurance eligibility details from the insurer regarding a specified coverage."),
    ELIGIBILITY_RESPONSE("EligibilityResponse", "Provides the insurance eligibility response from the insurer for a specified coverage."),
    /**
     * Also a compartment name in FhirCompartment, with the same spelling.
     */
    ENCOUNTER("Encounter", "An interaction between a patient and healthcare provider(s) for the purpose of providing healthcare service(s) or assessing the health status of a patient."),
    ENROLLMENT_REQUEST("EnrollmentRequest", "A request to enroll a patient with an insurer for the purpose of the provision of healthcare services."),
    ENROLLMENT_RESPONSE("EnrollmentResponse", "The response to an enrollment request."),
    EPISODE_OF_CARE("EpisodeOfCare", "An association between a patient and an organization or provider during which time encounters may occur."),
    EXPLANATION_OF_BENEFIT("ExplanationOfBenefit", "The details of the adjudication of a claim, returned to the patient."),
    FAMILY_MEMBER_HISTORY("FamilyMemberHistory", "Significant health events and conditions for a person related to the patient relevant in the context of care for the patient."),
    FLAG("Flag", "Prospective warnings of potential issues when providing care to the patient."),
    GOAL("Goal", "Describes the intended objective(s) for a patient, group or organization care."),
    GROUP("Group", "Represents a defined collection of entities that may be discussed or acted upon collectively but which are not expected to act collectively."),
    HEALTHCARE_SERVICE("HealthcareService", "The details of a healthcare service available at a location."),
    IMAGING_OBJECT_SELECTION("ImagingObjectSelection", "A manifest of a set of DICOM service-object pair instances (SOP instances)."),
    IMAGING_STUDY("ImagingStudy", "Representation of the content produced in a DICOM imaging study."),
    IMMUNIZATION("Immunization", "Describes the event of a patient being administered a vaccination or a record of a vaccination as reported by a patient, a clinician or another party."),
    IMMUNIZATION_RECOMMENDATION("ImmunizationRecommendation", "A patient's point-in-time immunization and recommendation (i.e. forecasting a patient's immunization eligibility)."),
    IMPLEMENTATION_GUIDE("ImplementationGuide", "A set of rules or how FHIR is used to solve a particular problem."),
    LIST("List", "A set of information summarized from a list of other resources."),
    LOCATION("Location", "Details and position information for a physical place where services are provided and resources and participants may be stored, found, contained or accommodated."),
    MEDIA("Media", "A photo, video or audio recording acquired or used in healthcare."),
    MEDICATION("Medication", "Primarily used for identification and definition of a medication."),
    MEDICATION_ADMINISTRATION("MedicationAdministration", "Describes the event of a patient consuming or otherwise being administered a medication."),
    MEDICATION_DISPENSE("MedicationDispense", "Indicates that a medication product is to be or has been dispensed for a named person or patient."),
    MEDICATION_ORDER("MedicationOrder", "An order for both supply of the medication and the instructions for administration of the medication to a patient."),
    MEDICATION_STATEMENT("MedicationStatement", "A record of a medication that is being consumed by a patient."),
    MESSAGE_HEADER("MessageHeader", "The header for a message exchange that is either requesting or responding to an action."),
    NAMING_SYSTEM("NamingSystem", "A curated namespace that issues unique symbols within that namespace for the identification of concepts, people, devices, etc."),
    NUTRITION_ORDER("NutritionOrder", "A request to supply a diet, formula feeding (enteral) or oral nutritional supplement to a patient or resident."),
    /**
     * RouteTest searches this type inside a Patient compartment; Observation itself is no
     * compartment, so a path that starts with it is refused as a compartment search.
     */
    OBSERVATION("Observation", "Measurements and simple assertions made about a patient, device or other subject."),
    /**
     * The operation interaction's description refers to this type as what defines an operation.
     */
    OPERATION_DEFINITION("OperationDefinition", "A formal computable definition of an operation (on the RESTful interface) or a named query (using the search interaction)."),
    OPERATION_OUTCOME("OperationOutcome", "A collection of error, warning or information messages that result from a system action."),
    ORDER("Order", "A request to perform an action."),
    ORDER_RESPONSE("OrderResponse", "A response to an order."),
    ORGANIZATION("Organization", "A formally or informally recognized grouping of people or organizations formed for the purpose of achieving some form of collective action."),
    PARAMETERS("Parameters", "A resource that is used to pass information into and back from an operation."),
    /**
     * Patient is also a compartment in FhirCompartment, so "patient" resolves in both enums.
     */
    PATIENT("Patient", "Demographics and other administrative information about an individual or animal receiving care or other health-related services."),
    PAYMENT_NOTICE("PaymentNotice", "Provides the status of the payment for goods and services rendered, and the request and response resource references."),
    PAYMENT_RECONCILIATION("PaymentReconciliation", "Provides payment details and claim references supporting a bulk payment."),
    PERSON("Person", "Demographics and administrative information about a person independent of a specific health-related context."),
    /**
     * Also a compartment name in FhirCompartment, with the same spelling.
     */
    PRACTITIONER("Practitioner", "A person who is directly or indirectly involved in the provisioning of healthcare."),
    PROCEDURE("Procedure", "An action that is or was performed on a patient."),
    PROCEDURE_REQUEST("ProcedureRequest", "A request for a procedure to be performed."),
    PROCESS_REQUEST("ProcessRequest", "A request to an insurer to perform an action, such as a reversal or a status check."),
    PROCESS_RESPONSE("ProcessResponse", "The response to a process request."),
    PROVENANCE("Provenance", "Provenance of a resource: a record of the activity and the entities involved in producing, delivering or otherwise influencing it."),
    QUESTIONNAIRE("Questionnaire", "A structured set of questions intended to guide the collection of answers from end-users."),
    QUESTIONNAIRE_RESPONSE("QuestionnaireResponse", "A structured set of questions and their answers."),
    REFERRAL_REQUEST("ReferralRequest", "Used to record and send details about a request for referral service or transfer of a patient to the care of another provider or provider organization."),
    /**
     * Also a compartment; it shows the naming gap: name() gives RELATED_PERSON, toString gives
     * "RelatedPerson", and only the latter is accepted by fromString here and in FhirCompartment.
     */
    RELATED_PERSON("RelatedPerson", "Information about a person that is involved in the care for a patient, but who is not the target of healthcare, nor has a formal responsibility in the care process."),
    RISK_ASSESSMENT("RiskAssessment", "An assessment of the likely outcome(s) for a patient or other subject as well as the likelihood of each outcome."),
    SCHEDULE("Schedule", "A container for slot(s) of time that may be available for booking appointments."),
    SEARCH_PARAMETER("SearchParameter", "A search parameter that defines a named search item that can be used to search or filter on a resource."),
    SLOT("Slot", "A slot of time on a schedule that may be available for booking appointments."),
    SPECIMEN("Specimen", "A sample to be used for analysis."),
    STRUCTURE_DEFINITION("StructureDefinition", "A definition of a FHIR structure, used to describe the underlying resources, data types and profiles."),
    SUBSCRIPTION("Subscription", "Used to define a push-based subscription from a server to another system."),
    SUBSTANCE("Substance", "A homogeneous material with a definite composition."),
    SUPPLY_DELIVERY("SupplyDelivery", "Record of delivery of what is supplied."),
    SUPPLY_REQUEST("SupplyRequest", "A record of a request for a medication, substance or device used in the healthcare setting."),
    TEST_SCRIPT("TestScript", "A structured set of tests against a FHIR server implementation to determine compliance against the FHIR specification."),
    VALUE_SET("ValueSet", "A value set specifies a set of codes drawn from one or more code systems."),
    /**
     * The last of 94 constants; FhirCodesTest expects HAPI's list to be exactly two longer, so 96,
     * and adding or dropping a constant breaks that count.
     */
    VISION_PRESCRIPTION("VisionPrescription", "An authorization for the supply of glasses and/or contact lenses to a patient.");

    /**
     * The FHIR type name, which differs from the enum's own name(), e.g. "AllergyIntolerance"
     * against ALLERGY_INTOLERANCE; code that stores or compares the FHIR form must use toString,
     * not name().
     */
    private final String name;
    /**
     * Free text, read only through getDescription; nothing here parses it.
     */
    private final String description;

    /**
     * Both arguments are stored as given; nothing here keeps the names unique, which only the
     * round trip in FhirCodesTest checks.
     */
    private FhirResource(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The resource whose FHIR type name is the given text, ignoring case, or null when there is
     * none.
     */
    public static FhirResource fromString(String value) {
        // A linear scan over values(), which returns a new array on each call; with 94 constants a
        // miss costs 94 comparisons.
        for (FhirResource resource : values()) {
            // equalsIgnoreCase returns false for null, so null input falls through to null;
            // "patient" and "PATIENT" both give PATIENT, while "ALLERGY_INTOLERANCE" gives null
            // because the underscore is not in the type name.
            if (resource.name.equalsIgnoreCase(value)) {
                return resource;
            }
        }
        // Unknown text yields null rather than an exception, so callers must check before use.
        return null;
    }

    @Override
    public String toString() {
        // Returns the FHIR type name rather than the constant name; this is what FhirCodesTest
        // hands to HAPI's ResourceTypeEnum.forCode and back to fromString.
        return name;
    }
}
