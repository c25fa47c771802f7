/*
 * Settings panel for a FHIR listener connector: it builds the Swing controls, copies them to and
 * from FhirReceiverProperties, validates the timeout and shows the resulting HTTP or HTTPS URL.
 * Package-private fields (parentFrame, typeInteractionBoxes, conformanceTemplate, resourceTable,
 * allInteractionsCheckBox) are shared with the listener classes installed here, which edit the
 * table model, enable saving and change the template. System interactions are plain check boxes
 * read straight into a set. Per-resource interactions live in FhirResourceTableModel, and the
 * tri-state boxes only mirror and edit the selected rows.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.client.ui.ConnectorTypeDecoration;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.Solvelix;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.UIConstants;
import com.solvelix.connect.client.ui.components.SolvelixCheckBox;
import com.solvelix.connect.client.ui.components.SolvelixRadioButton;
import com.solvelix.connect.client.ui.components.SolvelixTable;
import com.solvelix.connect.client.ui.components.SolvelixTextField;
import com.solvelix.connect.client.ui.components.SolvelixTriStateCheckBox;
import com.solvelix.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.solvelix.connect.client.ui.panels.connectors.ListenerSettingsPanel;
import com.solvelix.connect.connectors.fhir.shared.FhirReceiverProperties;
import com.solvelix.connect.connectors.fhir.shared.FhirRestfulInteraction;
import com.solvelix.connect.donkey.model.channel.ConnectorProperties;

import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class FhirListener extends ConnectorSettingsPanel {

    Frame parentFrame = PlatformUI.SOLVELIX_FRAME;
    /**
     * Set only by doLocalDecoration; it changes nothing but the scheme and the label that
     * updateHttpUrl shows.
     */
    private boolean secure = false;

    /**
     * Insertion-ordered, so the boxes are laid out in the order getSystemInteractions returns
     * them. Keyed by interaction so getProperties and setProperties can map each box to its
     * constant.
     */
    private Map<FhirRestfulInteraction, SolvelixCheckBox> systemInteractionBoxes = new LinkedHashMap<>();
    /**
     * Read and driven by the selection and action listeners; the map order also sets the order of
     * the boxes on the resource panel.
     */
    Map<FhirRestfulInteraction, SolvelixTriStateCheckBox> typeInteractionBoxes = new LinkedHashMap<>();
    /**
     * Raw template text, null or blank meaning none; the field only ever shows a summary of it,
     * and it is trimmed to empty when saved.
     */
    String conformanceTemplate;

    /**
     * Initialization must come first, because layoutComponents adds the components that
     * initComponents assigns.
     */
    public FhirListener() {
        initComponents();
        layoutComponents();
    }

    public String getConnectorName() {
        return new FhirReceiverProperties().getName();
    }

    public ConnectorProperties getProperties() {
        // Builds a fresh properties object from the current control state; any property not set
        // below keeps the value the new instance starts with.
        FhirReceiverProperties properties = new FhirReceiverProperties();
        properties.setContextPath(contextPathField.getText());
        properties.setTimeout(timeoutField.getText());
        properties.setConformanceTemplate(StringUtils.trimToEmpty(conformanceTemplate));
        properties.setConformanceURL(identifierUrlField.getText());
        properties.setConformanceName(conformanceNameField.getText());
        // Both sets XML and JSON true, while XML or JSON alone sets only its own flag; with no
        // button selected, both flags are false.
        properties.setSupportsXML(xmlRadioButton.isSelected() || bothRadioButton.isSelected());
        properties.setSupportsJSON(jsonRadioButton.isSelected() || bothRadioButton.isSelected());

        // Unselected interactions are simply left out, so an empty set means no system
        // interactions are supported.
        Set<FhirRestfulInteraction> systemInteractions = new HashSet<>();

        for (Entry<FhirRestfulInteraction, SolvelixCheckBox> entry : systemInteractionBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                systemInteractions.add(entry.getKey());
            }
        }

        properties.setSystemInteractions(systemInteractions);

        // Per-resource settings are read from the table model, not from the tri-state boxes, which
        // reflect only the current row selection.
        FhirResourceTableModel tableModel = (FhirResourceTableModel) resourceTable.getModel();

        properties.setResourceProperties(tableModel.getProperties());

        return properties;
    }

    public void setProperties(ConnectorProperties properties) {
        // Any other properties type fails here with a ClassCastException.
        FhirReceiverProperties props = (FhirReceiverProperties) properties;
        contextPathField.setText(props.getContextPath());
        timeoutField.setText(props.getTimeout());
        conformanceTemplate = props.getConformanceTemplate();
        updateConformanceTemplateText();
        identifierUrlField.setText(props.getConformanceURL());
        conformanceNameField.setText(props.getConformanceName());

        // Maps the two flags back to one button: both true selects Both, JSON alone selects JSON,
        // and every other case, including both false, selects XML.
        if (props.isSupportsXML() && props.isSupportsJSON()) {
            bothRadioButton.setSelected(true);
        } else if (props.isSupportsJSON()) {
            jsonRadioButton.setSelected(true);
        } else {
            xmlRadioButton.setSelected(true);
        }


        // Every box is set explicitly, so interactions absent from the stored set are cleared
        // rather than kept from an earlier load.
        for (Entry<FhirRestfulInteraction, SolvelixCheckBox> entry : systemInteractionBoxes.entrySet()) {
            entry.getValue().setSelected(props.getSystemInteractions().contains(entry.getKey()));
        }


        // Runs after the context path field is filled, because the URL text is built from that
        // field.
        updateHttpUrl();

        // When the stored resource properties are null, the table keeps whatever rows it already
        // holds.
        if (props.getResourceProperties() != null) {
            FhirResourceTableModel tableModel = (FhirResourceTableModel) resourceTable.getModel();
            tableModel.setProperties(props.getResourceProperties());
        }
    }

    public ConnectorProperties getDefaults() {
        return new FhirReceiverProperties();
    }

    /**
     * Only the timeout is validated: an empty string fails and, if highlight is true, colors the
     * field. A whitespace-only value passes, because only the length is checked.
     */
    public boolean checkProperties(ConnectorProperties properties, boolean highlight) {
        boolean valid = true;
        FhirReceiverProperties props = (FhirReceiverProperties) properties;

        if (props.getTimeout().length() == 0) {
            valid = false;

            if (highlight) {
                timeoutField.setBackground(UIConstants.INVALID_COLOR);
            }
        }

        return valid;
    }

    /**
     * Clears the highlight from checkProperties; a null background makes the field inherit its
     * parent's color again.
     */
    public void resetInvalidProperties() {
        timeoutField.setBackground(null);
    }

    /**
     * Any non-null decoration marks the listener as secure, and the URL is redrawn at once so the
     * scheme and label follow.
     */
    public void doLocalDecoration(ConnectorTypeDecoration decoration) {
        this.secure = (decoration != null);
        updateHttpUrl();
    }

    /**
     * Builds the displayed URL from the scheme, the host of SERVER_URL, the listener port taken
     * from getFilledProperties and the context path.
     */
    public void updateHttpUrl() {
        String host = "<server ip>";

        // A parse failure is ignored, leaving the server ip placeholder as the host.
        try {
            host = new URI(PlatformUI.SERVER_URL).getHost();
        } catch (Exception e) {
        }

        httpUrlLabel.setText(secure ? "HTTPS URL:" : "HTTP URL:");
        httpUrlField.setText("http" + (secure ? "s" : "") + "://" + host + ':' + ((FhirReceiverProperties) getFilledProperties()).getListenerConnectorProperties().getPort() + (contextPathField.getText().startsWith("/") ? "" : "/") + contextPathField.getText() + (StringUtils.isBlank(contextPathField.getText()) || contextPathField.getText().endsWith("/") ? "" : "/"));
    }

    /**
     * While a cell is being edited, this returns the editing row; otherwise it returns the first
     * selected row, or -1 when no row is selected.
     */
    public int getSelectedRow(SolvelixTable table) {
        if (table.isEditing()) {
            return table.getEditingRow();
        } else {
            return table.getSelectedRow();
        }
    }

    @Override
    public void updatedField(String field) {
        if (ListenerSettingsPanel.FIELD_PORT.equals(field)) {
            updateHttpUrl();
        }
    }

    /**
     * Blank or null text shows <None>, and any other text shows a fixed marker rather than the
     * template itself.
     */
    final void updateConformanceTemplateText() {
        if (StringUtils.isBlank(conformanceTemplate)) {
            conformanceTemplateField.setText("<None>");
        } else {
            conformanceTemplateField.setText("<Custom Conformance Template Set>");
        }
    }

    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        contextPathLabel = new JLabel("Base Context Path:");

        contextPathField = new SolvelixTextField();
        contextPathField.setToolTipText("The context path for the HTTP Listener URL.");
        // Each key release rebuilds the URL preview.
        contextPathField.addKeyListener(new UrlFieldKeyListener(this));

        timeoutLabel = new JLabel("Receive Timeout (ms):");

        timeoutField = new SolvelixTextField();
        timeoutField.setToolTipText("Enter the maximum idle time in milliseconds for a connection.");

        httpUrlLabel = new JLabel("HTTP URL:");

        httpUrlField = new SolvelixTextField();
        // Read-only, because updateHttpUrl derives its text.
        httpUrlField.setEditable(false);
        httpUrlField.setToolTipText("<html>Displays the generated HTTP URL for the HTTP Listener.</html>");

        conformanceTemplateLabel = new JLabel("Conformance Template:");

        conformanceTemplateField = new JTextField();
        // Neither editable nor focusable; the template changes only through the dialog that the
        // mouse listener opens.
        conformanceTemplateField.setEditable(false);
        conformanceTemplateField.setFocusable(false);
        conformanceTemplateField.setBackground(this.getBackground());
        conformanceTemplateField.setToolTipText("<html>Click here to set a custom template for the conformance<br/>statement to present to clients. The settings below will<br/>still override the matching items in the custom template.</html>");
        conformanceTemplateField.addMouseListener(new ConformanceTemplateMouseListener(this));

        identifierUrlLabel = new JLabel("Identifier URL:");

        identifierUrlField = new SolvelixTextField();
        identifierUrlField.setToolTipText("<html>An absolute URL that is used to identify this<br/>conformance statement when it is referenced in<br/>a specification, model, design or an instance.</html>");

        nameLabel = new JLabel("Name:");

        conformanceNameField = new SolvelixTextField();
        conformanceNameField.setToolTipText("The name of the generated FHIR conformance statement.");

        supportedFormatsLabel = new JLabel("Supported Formats:");

        // The group makes the three format buttons mutually exclusive, and getProperties derives
        // both format flags from whichever one is selected.
        ButtonGroup formatButtonGroup = new ButtonGroup();

        xmlRadioButton = new SolvelixRadioButton("XML");
        xmlRadioButton.setBackground(this.getBackground());
        xmlRadioButton.setToolTipText("<html>Indicates in the generated FHIR conformance statement<br/>that this server supports XML formatted resources.</html>");
        formatButtonGroup.add(xmlRadioButton);

        jsonRadioButton = new SolvelixRadioButton("JSON");
        jsonRadioButton.setBackground(this.getBackground());
        jsonRadioButton.setToolTipText("<html>Indicates in the generated FHIR conformance statement<br/>that this server supports JSON formatted resources.</html>");
        formatButtonGroup.add(jsonRadioButton);

        bothRadioButton = new SolvelixRadioButton("Both");
        bothRadioButton.setBackground(this.getBackground());
        bothRadioButton.setToolTipText("<html>Indicates in the generated FHIR conformance statement that this<br/>server supports both XML and JSON formatted resources. Resources<br/>will be automatically converted to either XML or JSON before being<br/>returned to the client, based on the _format query parameter.</html>");
        formatButtonGroup.add(bothRadioButton);

        systemInteractionsLabel = new JLabel("System Interactions:");

        for (FhirRestfulInteraction interaction : FhirRestfulInteraction.getSystemInteractions()) {
            SolvelixCheckBox checkBox = new SolvelixCheckBox(interaction.toString());
            checkBox.setBackground(this.getBackground());
            // The name prefix is included while wrapping at 65 characters, so the first line's
            // width counts it. The next line then cuts the text at the first ': ', so the name can
            // be shown in bold ahead of the wrapped description.
            String toolTipText = WordUtils.wrap(interaction.toString() + ": " + interaction.getDescription(), 65, "<br/>", true);
            checkBox.setToolTipText("<html>Indicates in the generated FHIR conformance statement whether<br/>the " + interaction.toString() + " interaction is supported on this server.<br/><br/><b>" + interaction.toString() + ":</b> " + toolTipText.substring(toolTipText.indexOf(": ") + 2) + "</html>");
            systemInteractionBoxes.put(interaction, checkBox);
        }

        resourcePanel = new JPanel();
        resourcePanel.setBackground(this.getBackground());

        resourceInteractionsLabel = new JLabel("Resource Interactions:");

        resourceTable = new SolvelixTable();
        // The model holds the per-resource interaction state that the check boxes edit and that
        // getProperties reads.
        resourceTable.setModel(new FhirResourceTableModel());
        // The Swing client property ends any cell edit when the table loses focus.
        resourceTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Multi-row selection lets one box click apply to several resources at once.
        resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        resourceTable.setRowHeight(20);
        // Sorting stays off, so selected view rows equal model rows; the listeners rely on this
        // when they pass rows to the model.
        resourceTable.setSortable(false);
        resourceTable.setOpaque(true);
        resourceTable.setDragEnabled(false);
        resourceTable.getTableHeader().setReorderingAllowed(false);
        resourceTable.setShowGrid(true, true);
        // Keeps the widths and renderers set on columns 0 and 1 from being replaced if the model's
        // structure changes.
        resourceTable.setAutoCreateColumnsFromModel(false);

        // Equal minimum and maximum widths fix the resource column at 150 pixels.
        resourceTable.getColumnExt(0).setMinWidth(150);
        resourceTable.getColumnExt(0).setMaxWidth(150);
        resourceTable.getColumnExt(0).setResizable(false);
        resourceTable.getColumnExt(0).setToolTipText("The type of resource to configure interactions with.");
        resourceTable.getColumnExt(0).setCellRenderer(new ResourceCellRenderer());
        resourceTable.getColumnExt(1).setToolTipText("<html>Indicates in the generated FHIR conformance statement which<br/>interactions this server supports for the corresponding resource.</html>");
        resourceTable.getColumnExt(1).setCellRenderer(new ResourceCellRenderer());

        // Row striping follows the highlightRows user preference, which defaults to on.
        if (Preferences.userNodeForPackage(Solvelix.class).getBoolean("highlightRows", true)) {
            Highlighter highlighter = HighlighterFactory.createAlternateStriping(UIConstants.HIGHLIGHTER_COLOR, UIConstants.BACKGROUND_COLOR);
            resourceTable.setHighlighters(highlighter);
        }

        // Row 0 is selected before the selection listener is attached, so this first selection
        // does not trigger it.
        resourceTable.getSelectionModel().setSelectionInterval(0, 0);
        resourceTable.getSelectionModel().addListSelectionListener(new ResourceSelectionListener(this));

        resourceScrollPane = new JScrollPane(resourceTable);

        // Starts checked, like every type box; ResourceSelectionListener recomputes all of them on
        // the next selection change.
        allInteractionsCheckBox = new SolvelixTriStateCheckBox("All", SolvelixTriStateCheckBox.CHECKED);
        allInteractionsCheckBox.setBackground(this.getBackground());
        allInteractionsCheckBox.setToolTipText("<html>Indicates in the generated FHIR conformance statement whether<br/>all interactions are supported for the selected resources.</html>");
        allInteractionsCheckBox.addActionListener(new AllInteractionsActionListener(this));

        // One instance is shared by all type boxes, because it finds the clicked box from the
        // event source.
        InteractionCheckBoxActionListener interactionCheckBoxActionListener = new InteractionCheckBoxActionListener(this);

        for (FhirRestfulInteraction interaction : FhirRestfulInteraction.getTypeInteractions()) {
            SolvelixTriStateCheckBox checkBox = new SolvelixTriStateCheckBox(interaction.toString(), SolvelixTriStateCheckBox.CHECKED);
            checkBox.setBackground(this.getBackground());
            checkBox.addActionListener(interactionCheckBoxActionListener);
            String toolTipText = WordUtils.wrap(interaction.toString() + ": " + interaction.getDescription(), 65, "<br/>", true);
            checkBox.setToolTipText("<html>Indicates in the generated FHIR conformance statement whether<br/>the " + interaction.toString() + " interaction is supported for the selected resources." + "<br/><br/><b>" + interaction.toString() + ":</b> " + toolTipText.substring(toolTipText.indexOf(": ") + 2) + "</html>");
            typeInteractionBoxes.put(interaction, checkBox);
        }
    }

    private void layoutComponents() {
        // Labels sit in the first column and fields in a growing second column 13 pixels to the
        // right; hidemode 3 lets hidden components take no space.
        setLayout(new MigLayout("insets 4, novisualpadding, hidemode 3, fill, gapy 6", "[]13[grow]", ""));

        add(contextPathLabel, "right");
        add(contextPathField, "w 150!");

        add(timeoutLabel, "newline, right");
        add(timeoutField, "w 100!");

        add(httpUrlLabel, "newline, right");
        add(httpUrlField, "w 250!");

        add(conformanceTemplateLabel, "newline, right");
        add(conformanceTemplateField, "w 200!");

        add(identifierUrlLabel, "newline, right");
        add(identifierUrlField, "w 200!");

        add(nameLabel, "newline, right");
        add(conformanceNameField, "w 200!");

        add(supportedFormatsLabel, "newline, right");
        add(xmlRadioButton, "split 3");
        add(jsonRadioButton);
        add(bothRadioButton);

        add(systemInteractionsLabel, "newline, right");
        for (SolvelixCheckBox checkBox : systemInteractionBoxes.values()) {
            // Splitting the cell by the box count keeps all system interaction boxes on one row of
            // the field column.
            add(checkBox, "split " + systemInteractionBoxes.size());
        }

        // With flowy, wrap moves to the next column: the table fills the growing first column, and
        // the All box and the type boxes stack in the second.
        resourcePanel.setLayout(new MigLayout("insets 0, novisualpadding, hidemode 3, fill, flowy", "[grow][]"));
        // The height 100:100: setting gives a minimum and preferred height of 100 pixels with no
        // maximum, so the table grows with the panel.
        resourcePanel.add(resourceScrollPane, "grow, push, height 100:100:, wrap");
        resourcePanel.add(allInteractionsCheckBox, "top, split");
        for (SolvelixTriStateCheckBox checkBox : typeInteractionBoxes.values()) {
            resourcePanel.add(checkBox);
        }

        add(resourceInteractionsLabel, "newline, top, right, gaptop 3");
        add(resourcePanel, "grow, push, span");
    }

    private JLabel contextPathLabel;
    private SolvelixTextField contextPathField;
    private JLabel timeoutLabel;
    private SolvelixTextField timeoutField;
    private JLabel httpUrlLabel;
    private SolvelixTextField httpUrlField;
    private JLabel conformanceTemplateLabel;
    private JTextField conformanceTemplateField;
    private JLabel identifierUrlLabel;
    private SolvelixTextField identifierUrlField;
    private JLabel nameLabel;
    private SolvelixTextField conformanceNameField;
    private JLabel supportedFormatsLabel;
    private SolvelixRadioButton xmlRadioButton;
    private SolvelixRadioButton jsonRadioButton;
    private SolvelixRadioButton bothRadioButton;
    private JLabel systemInteractionsLabel;
    private JPanel resourcePanel;
    private JLabel resourceInteractionsLabel;
    /**
     * Package-private so the listeners can read its model and selected rows.
     */
    SolvelixTable resourceTable;
    private JScrollPane resourceScrollPane;
    /**
     * Package-private; ResourceSelectionListener sets its state and AllInteractionsActionListener
     * copies that state to the type boxes.
     */
    SolvelixTriStateCheckBox allInteractionsCheckBox;
}
