/*
 * Builds and runs a Swing settings tab that edits the OIDC plugin's configuration in four titled
 * sections: on/off, identity provider, access control and user provisioning. The constructor
 * creates the components, lays them out, then applies the Yes/No state. Enablement cascades from
 * that state through two dependency methods that switch controls on or off from the checkboxes.
 * Refresh fetches properties and a role map off the event thread, fills the role list, then loads
 * fields through setProperties. Save validates, gathers fields into the shared oidcProperties
 * model on the event thread, and sends them through the plugin in the background.
 */
package com.solvelix.connect.plugins.oidc.client.panel;

import com.solvelix.connect.client.ui.AbstractSettingsPanel;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.UIConstants;
import com.solvelix.connect.client.ui.components.SolvelixButton;
import com.solvelix.connect.client.ui.components.SolvelixCheckBox;
import com.solvelix.connect.client.ui.components.SolvelixComboBox;
import com.solvelix.connect.client.ui.components.SolvelixPasswordField;
import com.solvelix.connect.client.ui.components.SolvelixRadioButton;
import com.solvelix.connect.client.ui.components.SolvelixTextField;
import com.solvelix.connect.model.User;
import com.solvelix.connect.plugins.oidc.client.dialog.TestConnectionDialog;
import com.solvelix.connect.plugins.oidc.client.plugin.OIDCClientPlugin;
import com.solvelix.connect.plugins.oidc.client.service.OIDCServiceClient;
import com.solvelix.connect.plugins.oidc.shared.core.util.JwtClaimUtils;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * <h2>OIDCSettingPanel</h2>
 * <p> This class is responsible for rendering the OIDC plugin settings panel
 * within the Solvelix Connect Administrator Client. It allows administrators to
 * manage all OpenID Connect configuration properties, including identity provider
 * connectivity, client registration details, and user role mapping.</p>
 *
 * <p>The panel provides a user-friendly interface for configuring the OIDC client
 * with the following features:</p>
 * <ul>
 *   <li><b>Enable/Disable Toggle</b>   Plugin activation with Yes/No radio buttons</li>
 *   <li><b>IdP Configuration</b>       Issuer URL, Client ID/Secret, Redirect URIs, Scopes</li>
 *   <li><b>Connection Testing</b>      Built-in connectivity test via TestConnectionDialog</li>
 *   <li><b>Emergency Admin</b>         Exclusive fallback authentication mode</li>
 *   <li><b>Service Account API</b>     API basic auth for machine-to-machine access</li>
 *   <li><b>User Provisioning</b>       Auto-provision users on first OIDC login</li>
 *   <li><b>Role Mapping</b>            Default role assignment and token claim extraction</li>
 * </ul>
 *
 * <p><b>Key Responsibilities:</b></p>
 * <ol>
 *   <li>Initialize all Swing components for OIDC configuration</li>
 *   <li>Load properties from the server via OIDCServiceClient</li>
 *   <li>Save properties to the server via OIDCClientPlugin with validation</li>
 *   <li>Enable/disable fields based on dependencies (e.g., Emergency Admin requires Exclusive Mode)</li>
 *   <li>Populate dropdowns (Usernames, Roles) from the Solvelix Connect client context</li>
 *   <li>Launch the Test Connection dialog for credential validation</li>
 * </ol>
 *
 * <p><b>Architecture Notes:</b></p>
 * <ul>
 *   <li>Follows Solvelix's AbstractSettingsPanel pattern for consistent UI/UX</li>
 *   <li>Uses MigLayout for flexible, responsive form layouts</li>
 *   <li>Implements doRefresh() and doSave() for Solvelix's settings lifecycle</li>
 * </ul>
 *
 * @see com.solvelix.connect.plugins.oidc.client.plugin.OIDCClientPlugin
 * @see com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties
 * @see com.solvelix.connect.plugins.oidc.client.dialog.TestConnectionDialog
 * @see net.miginfocom.swing.MigLayout
 */
public class OIDCSettingPanel extends AbstractSettingsPanel {

    /** Placeholder value for unselected dropdown items */
    private static final String PLACEHOLDER_SELECT = "-- Select --";

    /** Reference to the OIDC Client Plugin */
    private OIDCClientPlugin plugin;

    // ===========================
    // Components
    // ===========================

    private JPanel enabledPanel;
    private JLabel enabledLabel;
    private SolvelixRadioButton yesEnabledRadio;
    private SolvelixRadioButton noEnabledRadio;
    private ButtonGroup enabledButtonGroup;

    /**
     * Root of the identity-provider section; enabledActionPerformed switches every descendant on
     * or off through setPanelEnabled, as it also does for accessPanel and provisioningPanel.
     */
    private JPanel oidcPanel;

    private JLabel issuerLabel;
    private SolvelixTextField issuerField;

    private JLabel clientIdLabel;
    private SolvelixTextField clientIdField;

    private JLabel clientSecretLabel;
    private SolvelixPasswordField clientSecretField;

    // Multi-redirect URI management
    private JLabel redirectUrisLabel;
    private SolvelixTextField redirectUriInputField;
    /**
     * Holds the redirect URIs. The Add button adds an entry only after a non-empty,
     * isValidRedirectUri and case-insensitive duplicate check, but setProperties copies loaded
     * values in unchecked, so a loaded entry can still fail validateFields on save.
     */
    private DefaultListModel<String> redirectUrisModel;
    private JList<String> redirectUrisList;
    private JScrollPane redirectUrisScroll;
    private SolvelixButton addRedirectUriButton;
    private SolvelixButton removeRedirectUriButton;

    private JLabel scopesLabel;
    private SolvelixTextField scopesField;
    private SolvelixButton resetScopesButton;

    private JButton testConnectionButton;

    private JPanel accessPanel;

    private JLabel exclusiveModeLabel;
    private SolvelixCheckBox exclusiveModeCheckBox;

    private JLabel allowEmergencyAdminLabel;
    private SolvelixCheckBox allowEmergencyAdminCheckBox;

    private JLabel emergencyAdminUsernameLabel;
    /**
     * First item is PLACEHOLDER_SELECT and the rest are usernames from the frame's user list;
     * getProperties turns the placeholder into an empty username.
     */
    private JComboBox<String> emergencyAdminUsernameCombo;

    private JLabel serviceAccountsApiEnabledLabel;
    private SolvelixCheckBox serviceAccountsApiEnabledCheckBox;

    private JLabel serviceAccountUsersLabel;
    private JComboBox<String> serviceAccountUserCombo;
    /**
     * Usernames chosen for service-account API access; duplicates are blocked case-insensitively
     * by the Add button and blank entries are dropped when properties are gathered.
     */
    private DefaultListModel<String> serviceAccountUsersModel;
    private JList<String> serviceAccountUsersList;
    private JScrollPane serviceAccountUsersScroll;
    private SolvelixButton addServiceAccountUserButton;
    private SolvelixButton removeServiceAccountUserButton;

    private JPanel provisioningPanel;

    private JLabel autoProvisionLabel;
    private SolvelixCheckBox autoProvisionCheckBox;

    private JLabel defaultRoleLabel;
    /**
     * Holds RoleItem values whose toString shows the role name while getId supplies the stored
     * value; the first item is always RoleItem.NO_ROLE with an empty id.
     */
    private JComboBox<RoleItem> defaultRoleComboBox;

    private JLabel useTokenRolesLabel;
    private SolvelixCheckBox useTokenRolesCheckBox;

    private JLabel roleClaimLabel;
    private JRadioButton roleGroupsRadio;
    private JRadioButton roleRolesRadio;
    private JRadioButton roleCustomRadio;
    /**
     * Groups the three role-source radios so that exactly one can be selected; getProperties maps
     * the selection to "groups", "roles" or "custom".
     */
    private ButtonGroup roleClaimGroup;
    /**
     * Used only when the Custom radio is chosen. It is enabled solely when provisioning, token
     * roles and Custom are all on, which is also the only case validateFields checks its contents.
     */
    private SolvelixTextField customClaimPathField;

    // ===========================
    // State Fields
    // ===========================

    /** Reference to the main Solvelix Frame */
    private Frame parent;

    /** Current OIDC properties loaded from the server */
    private OIDCProperties oidcProperties;

    // ===========================
    // Constructor
    // ===========================

    /**
     * Constructs a new OIDCSettingPanel for the Solvelix Administrator Client.
     *
     * <p>Initializes the panel with the given tab name and plugin reference.
     * The panel is created but properties must be loaded separately via
     * {@link #setProperties(Properties)} or {@link #doRefresh()}.</p>
     * @param tabName The display name for this tab in the settings panel
     * @param plugin  Reference to the OIDC Client Plugin for property operations
     */
    public OIDCSettingPanel(final String tabName, OIDCClientPlugin plugin) {
        // The components must exist before initLayout adds them and before enabledActionPerformed
        // reads the radios; oidcProperties starts as a model built from empty Properties, so
        // getProperties has a model to write into even before any refresh.
        super(tabName);
        this.plugin = plugin;
        this.parent = PlatformUI.SOLVELIX_FRAME;
        this.oidcProperties = OIDCProperties.fromProperties(new Properties());
        initComponents();
        initLayout();
        // noEnabledRadio starts selected, so this first call disables all three settings sections
        // until loaded properties select Yes.
        enabledActionPerformed();
    }

    // ===========================
    // Component Initialization
    // ===========================

    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);

        enabledPanel = new JPanel();
        enabledPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        // The matte border draws only a one-pixel top line, so each section shows as a titled
        // divider rather than a boxed frame; the same border style is repeated for the other
        // sections.
        enabledPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(204, 204, 204)), "Enable OIDC", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11)));

        enabledLabel = new JLabel("Enable:");
        yesEnabledRadio = new SolvelixRadioButton("Yes");
        yesEnabledRadio.setFocusable(false);
        yesEnabledRadio.setBackground(Color.white);
        // Both radios call the same handler, so any change of the Yes/No choice re-applies the
        // enabled state of every section.
        yesEnabledRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                enabledActionPerformed();
            }
        });

        noEnabledRadio = new SolvelixRadioButton("No");
        noEnabledRadio.setFocusable(false);
        noEnabledRadio.setBackground(Color.white);
        noEnabledRadio.setSelected(true);
        noEnabledRadio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                enabledActionPerformed();
            }
        });

        // The ButtonGroup keeps Yes and No mutually exclusive, which lets enabledActionPerformed
        // read only yesEnabledRadio.
        enabledButtonGroup = new ButtonGroup();
        enabledButtonGroup.add(yesEnabledRadio);
        enabledButtonGroup.add(noEnabledRadio);

        oidcPanel = new JPanel();
        oidcPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        oidcPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(204, 204, 204)), "OIDC Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11)));

        issuerLabel = new JLabel("Issuer:");
        issuerField = new SolvelixTextField();

        clientIdLabel = new JLabel("Client ID:");
        clientIdField = new SolvelixTextField();

        clientSecretLabel = new JLabel("Client Secret:");
        clientSecretField = new SolvelixPasswordField();

        // --- Redirect URIs
        redirectUrisLabel = new JLabel("Redirect URIs:");
        // The list model, not the JList, is the source of truth; the add and remove handlers,
        // setProperties, getProperties and validation all work on redirectUrisModel.
        redirectUrisModel = new DefaultListModel<String>();
        redirectUrisList = new JList<String>(redirectUrisModel);
        redirectUrisList.setVisibleRowCount(5);
        redirectUrisScroll = new JScrollPane(redirectUrisList);
        redirectUriInputField = new SolvelixTextField();

        addRedirectUriButton = new SolvelixButton("Add");
        removeRedirectUriButton = new SolvelixButton("Remove");

        // Trims the typed value, then rejects an empty value or one failing isValidRedirectUri
        // with an error dialog. A value already present in another letter case is silently ignored
        // and left in the input field. For example, typing the same URI with an upper-case scheme
        // beside an existing lower-case one adds nothing. Only a new value is appended, after
        // which the input is cleared.
        addRedirectUriButton.addActionListener(e -> {
            String value = StringUtils.trimToEmpty(redirectUriInputField.getText());
            if (value.isEmpty()) {
                showError("Redirect URI cannot be empty.");
                return;
            }
            if (!isValidRedirectUri(value)) {
                showError("Invalid redirect URI. Use http(s). For desktop loopback, prefer http://127.0.0.1[:port]/callback or http://localhost[:port]/callback.");
                return;
            }

            if (!listModelContainsCaseInsensitive(redirectUrisModel, value)) {
                redirectUrisModel.addElement(value);
                redirectUriInputField.setText("");
            }
        });

        // Removes only the first selected row; with no selection getSelectedIndex returns -1 and
        // nothing happens.
        removeRedirectUriButton.addActionListener(e -> {
            int idx = redirectUrisList.getSelectedIndex();
            if (idx >= 0) {
                redirectUrisModel.remove(idx);
            }
        });

        // --- Scopes
        scopesLabel = new JLabel("Scopes:");
        scopesField = new SolvelixTextField();
        scopesField.setToolTipText("Space-separated scopes (e.g. openid profile email). Only request scopes allowed by your Authorization Server.");
        resetScopesButton = new SolvelixButton("Reset");
        // Restores the field to OIDCProperties.DEFAULT_SCOPES; the value is not checked until save
        // or test connection.
        resetScopesButton.addActionListener(e -> {
            scopesField.setText(OIDCProperties.DEFAULT_SCOPES);
        });

        testConnectionButton = new JButton("Test Connection");
        // Runs the test from the current on-screen values, so unsaved edits can be tried before
        // saving.
        testConnectionButton.addActionListener(e -> {
            testConnectionActionPerformed();
        });

        // --- Access Control
        accessPanel = new JPanel();
        accessPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        accessPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(204, 204, 204)), "Access Control", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11)));

        exclusiveModeLabel = new JLabel("Exclusive Mode:");
        exclusiveModeCheckBox = new SolvelixCheckBox("Only allow OIDC login");
        exclusiveModeCheckBox.setBackground(UIConstants.BACKGROUND_COLOR);
        // Each access-control checkbox reruns updateExclusiveDependencies, so the dependent
        // controls follow every click.
        exclusiveModeCheckBox.addActionListener(e -> {
            updateExclusiveDependencies();
        });

        allowEmergencyAdminLabel = new JLabel("Emergency Fallback:");
        allowEmergencyAdminCheckBox = new SolvelixCheckBox("Allow Emergency Admin fallback");
        allowEmergencyAdminCheckBox.setBackground(UIConstants.BACKGROUND_COLOR);
        allowEmergencyAdminCheckBox.addActionListener(e -> {
            updateExclusiveDependencies();
        });

        emergencyAdminUsernameLabel = new JLabel("Emergency Admin Username:");
        emergencyAdminUsernameCombo = new JComboBox<>();
        // The placeholder is added here so the combo is not empty before the first refresh;
        // populateUsernames rebuilds it later.
        emergencyAdminUsernameCombo.addItem(PLACEHOLDER_SELECT);

        serviceAccountsApiEnabledLabel = new JLabel("Service Accounts (API):");
        serviceAccountsApiEnabledCheckBox = new SolvelixCheckBox("Enable API Basic for Service Accounts");
        serviceAccountsApiEnabledCheckBox.setBackground(UIConstants.BACKGROUND_COLOR);
        serviceAccountsApiEnabledCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                updateExclusiveDependencies();
            }
        });

        serviceAccountUsersLabel = new JLabel("Service Account Users:");
        serviceAccountUserCombo = new JComboBox<>();
        serviceAccountUserCombo.addItem(PLACEHOLDER_SELECT);

        serviceAccountUsersModel = new DefaultListModel<String>();
        serviceAccountUsersList = new JList<String>(serviceAccountUsersModel);
        serviceAccountUsersList.setVisibleRowCount(5);
        serviceAccountUsersScroll = new JScrollPane(serviceAccountUsersList);

        addServiceAccountUserButton = new SolvelixButton("Add");
        removeServiceAccountUserButton = new SolvelixButton("Remove");

        // A null, placeholder or blank choice shows an error. Otherwise the name is added trimmed
        // unless an entry equal to it, ignoring case, already exists; the duplicate check uses the
        // untrimmed text.
        addServiceAccountUserButton.addActionListener(e -> {
            String selected = (String) serviceAccountUserCombo.getSelectedItem();
            if (selected == null || selected.equals(PLACEHOLDER_SELECT) || selected.trim().isEmpty()) {
                showError("Please select a username to add.");
                return;
            }

            if (!listModelContainsCaseInsensitive(serviceAccountUsersModel, selected)) {
                serviceAccountUsersModel.addElement(selected.trim());
            }
        });

        removeServiceAccountUserButton.addActionListener(e -> {
            int idx = serviceAccountUsersList.getSelectedIndex();
            if (idx >= 0) {
                serviceAccountUsersModel.remove(idx);
            }
        });

        // --- User Provisioning
        provisioningPanel = new JPanel();
        provisioningPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        provisioningPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(204, 204, 204)), "User Provisioning", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11)));

        autoProvisionLabel = new JLabel("Auto Provision Users:");
        autoProvisionCheckBox = new SolvelixCheckBox("Automatically create user if missing");
        autoProvisionCheckBox.setBackground(UIConstants.BACKGROUND_COLOR);
        // Auto-provisioning, token-role and role-source changes all rerun updateUserProvisioning
        // so the role controls follow each click.
        autoProvisionCheckBox.addActionListener(e -> {
            updateUserProvisioning();
        });

        defaultRoleLabel = new JLabel("Default Role:");
        defaultRoleComboBox = new SolvelixComboBox<>();

        useTokenRolesLabel = new JLabel("Use roles from token:");
        useTokenRolesCheckBox = new SolvelixCheckBox("Read roles from token claims");
        useTokenRolesCheckBox.setBackground(UIConstants.BACKGROUND_COLOR);
        useTokenRolesCheckBox.addActionListener(e -> {
            updateUserProvisioning();
        });

        roleClaimLabel = new JLabel("Role source (claim):");
        roleGroupsRadio = new SolvelixRadioButton("Groups");
        roleGroupsRadio.setBackground(UIConstants.BACKGROUND_COLOR);
        roleGroupsRadio.addActionListener(e -> {
            updateUserProvisioning();
        });

        roleRolesRadio = new SolvelixRadioButton("Roles");
        roleRolesRadio.setBackground(UIConstants.BACKGROUND_COLOR);
        roleRolesRadio.addActionListener(e -> {
            updateUserProvisioning();
        });

        roleCustomRadio = new SolvelixRadioButton("Custom:");
        roleCustomRadio.setBackground(UIConstants.BACKGROUND_COLOR);
        roleCustomRadio.addActionListener(e -> {
            updateUserProvisioning();
        });

        roleClaimGroup = new ButtonGroup();
        roleClaimGroup.add(roleGroupsRadio);
        roleClaimGroup.add(roleRolesRadio);
        roleClaimGroup.add(roleCustomRadio);
        // Groups is the initial role source until setProperties selects one from the loaded value.
        roleGroupsRadio.setSelected(true);

        customClaimPathField = new SolvelixTextField();
        customClaimPathField.setToolTipText("JWT claim path using dot notation (e.g. groups, realm_access.roles).");
        // Starts disabled because the initial selection is Groups, not Custom.
        customClaimPathField.setEnabled(false);
    }

    // ===========================
    // Layout
    // ===========================

    private void initLayout() {
        // The outer layout has a single growing column; each section is added with "grow, sx,
        // wrap" so it fills the width on its own row, and hidemode 3 gives hidden components no
        // space.
        setLayout(new MigLayout("hidemode 3, novisualpadding, insets 12", "[grow]"));

        // Sections use two columns: a 140-pixel right-aligned label column and a growing value
        // column, which keeps labels aligned across all four sections.
        enabledPanel.setLayout(new MigLayout("hidemode 3, novisualpadding, insets 0, gapx 12", "[140,right][grow]"));
        enabledPanel.add(enabledLabel);
        // "split" puts Yes and No in the same cell, and "wrap" ends the row after No.
        enabledPanel.add(yesEnabledRadio, "split");
        enabledPanel.add(noEnabledRadio, "wrap");
        add(enabledPanel, "grow, sx, wrap");

        oidcPanel.setLayout(new MigLayout("hidemode 3, novisualpadding, insets 0, gapx 12", "[140,right][grow,fill]"));
        oidcPanel.add(issuerLabel);
        oidcPanel.add(issuerField, "wrap");
        oidcPanel.add(clientIdLabel);
        oidcPanel.add(clientIdField, "wrap");
        oidcPanel.add(clientSecretLabel);
        oidcPanel.add(clientSecretField, "wrap");
        // "top" aligns the label with the input row instead of centring it against the taller
        // input and list block beside it.
        oidcPanel.add(redirectUrisLabel, "top");

        // A nested panel lets the input field grow while Add and Remove keep their preferred
        // widths in the value column.
        JPanel redirectUriInputPanel = new JPanel(new MigLayout("insets 0, gapx 6", "[grow,fill][pref][pref]", "[]"));
        redirectUriInputPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        redirectUriInputPanel.add(redirectUriInputField, "growx");
        redirectUriInputPanel.add(addRedirectUriButton);
        redirectUriInputPanel.add(removeRedirectUriButton);
        oidcPanel.add(redirectUriInputPanel, "wrap");

        // A blank label fills the label column so the list lands under the input row in the value
        // column; the same trick is used before the test button and the service-account list.
        oidcPanel.add(new JLabel(" "), "");
        // "h 80!" fixes the list height at 80 pixels, so the scroll pane, not the form, grows as
        // URIs are added.
        oidcPanel.add(redirectUrisScroll, "grow, h 80!, wrap");
        oidcPanel.add(scopesLabel);

        JPanel scopePanel = new JPanel(new MigLayout("insets 0, gapx 6", "[grow,fill][pref]", "[]"));
        scopePanel.setBackground(UIConstants.BACKGROUND_COLOR);
        scopePanel.add(scopesField, "growx");
        scopePanel.add(resetScopesButton);
        oidcPanel.add(scopePanel, "wrap");

        oidcPanel.add(new JLabel(""));
        // "w 100!" fixes the button width so it does not stretch with the fill column.
        oidcPanel.add(testConnectionButton, "w 100!, wrap");
        add(oidcPanel, "grow, sx, wrap");

        accessPanel.setLayout(new MigLayout("hidemode 3, novisualpadding, insets 0, gapx 12", "[140,right][grow,fill]"));
        accessPanel.add(exclusiveModeLabel);
        accessPanel.add(exclusiveModeCheckBox, "wrap");

        accessPanel.add(allowEmergencyAdminLabel);
        accessPanel.add(allowEmergencyAdminCheckBox, "wrap");

        accessPanel.add(emergencyAdminUsernameLabel);
        // "w 200!" fixes the combo width even though the column is set to fill.
        accessPanel.add(emergencyAdminUsernameCombo, "w 200!, wrap");

        accessPanel.add(serviceAccountsApiEnabledLabel);
        accessPanel.add(serviceAccountsApiEnabledCheckBox, "wrap");

        accessPanel.add(serviceAccountUsersLabel, "top");

        // The combo grows while Add and Remove keep their preferred size, mirroring the redirect
        // URI row.
        JPanel addServiceAccountUserPanel = new JPanel(new MigLayout("insets 0, gapx 6", "[grow,fill][pref][pref]", "[]"));
        addServiceAccountUserPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        addServiceAccountUserPanel.add(serviceAccountUserCombo, "growx");
        addServiceAccountUserPanel.add(addServiceAccountUserButton);
        addServiceAccountUserPanel.add(removeServiceAccountUserButton);
        accessPanel.add(addServiceAccountUserPanel, "wrap");

        accessPanel.add(new JLabel(" "), "");
        accessPanel.add(serviceAccountUsersScroll, "grow, h 80!, wrap");

        add(accessPanel, "grow, sx, wrap");

        // The provisioning value column grows but does not fill, so controls keep their own or
        // fixed widths.
        provisioningPanel.setLayout(new MigLayout("hidemode 3, novisualpadding, insets 0, gapx 12", "[140,right][]"));
        provisioningPanel.add(autoProvisionLabel);
        provisioningPanel.add(autoProvisionCheckBox, "wrap");

        provisioningPanel.add(defaultRoleLabel);
        provisioningPanel.add(defaultRoleComboBox, "w 200!, wrap");

        provisioningPanel.add(useTokenRolesLabel);
        provisioningPanel.add(useTokenRolesCheckBox, "wrap");

        provisioningPanel.add(roleClaimLabel);
        // "split 4" places the three radios and the custom path field in one cell, with the gaps
        // spacing them apart.
        provisioningPanel.add(roleGroupsRadio, "split 4, gapright 16");
        provisioningPanel.add(roleRolesRadio, "gapright 16");
        provisioningPanel.add(roleCustomRadio, "gapright 14");
        provisioningPanel.add(customClaimPathField, "w 200!, wrap");
        add(provisioningPanel, "grow, sx, wrap");
    }

    // ===========================
    // Enable/Disable Logic
    // ===========================

    private void enabledActionPerformed() {
        // setPanelEnabled first switches every control in the three sections on or off together.
        // When the plugin is enabled, the two dependency methods must run afterwards to switch
        // dependent controls back off. Running them before would be undone by the blanket enable,
        // and when disabled they are skipped because everything is already off.
        boolean enabled = yesEnabledRadio.isSelected();

        setPanelEnabled(oidcPanel, enabled);
        setPanelEnabled(accessPanel, enabled);
        setPanelEnabled(provisioningPanel, enabled);

        if (enabled) {
            updateExclusiveDependencies();
            updateUserProvisioning();
        }
    }

    /**
     * Exclusive mode gates every fallback and service-account control. When it is on, the username
     * combo follows the fallback box and the user list controls follow the service box. For
     * example, exclusive on, fallback off and service on leaves the username combo disabled and
     * the user controls enabled. Only enablement changes here, so checkbox selections and list
     * contents are kept and still saved by getProperties.
     */
    private void updateExclusiveDependencies() {
        boolean exclusiveOn = exclusiveModeCheckBox.isSelected();
        boolean fallbackOn = allowEmergencyAdminCheckBox.isSelected();
        boolean serviceOn = serviceAccountsApiEnabledCheckBox.isSelected();

        // Returns early after disabling everything, so the per-checkbox rules below apply only in
        // exclusive mode.
        if (!exclusiveOn) {
            allowEmergencyAdminLabel.setEnabled(false);
            allowEmergencyAdminCheckBox.setEnabled(false);

            emergencyAdminUsernameLabel.setEnabled(false);
            emergencyAdminUsernameCombo.setEnabled(false);

            serviceAccountsApiEnabledLabel.setEnabled(false);
            serviceAccountsApiEnabledCheckBox.setEnabled(false);

            serviceAccountUsersLabel.setEnabled(false);
            serviceAccountUserCombo.setEnabled(false);
            addServiceAccountUserButton.setEnabled(false);
            removeServiceAccountUserButton.setEnabled(false);
            serviceAccountUsersList.setEnabled(false);
            serviceAccountUsersScroll.setEnabled(false);
            return;
        }

        allowEmergencyAdminLabel.setEnabled(true);
        allowEmergencyAdminCheckBox.setEnabled(true);

        serviceAccountsApiEnabledLabel.setEnabled(true);
        serviceAccountsApiEnabledCheckBox.setEnabled(true);

        emergencyAdminUsernameLabel.setEnabled(fallbackOn);
        emergencyAdminUsernameCombo.setEnabled(fallbackOn);

        serviceAccountUsersLabel.setEnabled(serviceOn);
        serviceAccountUserCombo.setEnabled(serviceOn);
        addServiceAccountUserButton.setEnabled(serviceOn);
        removeServiceAccountUserButton.setEnabled(serviceOn);
        serviceAccountUsersList.setEnabled(serviceOn);
        serviceAccountUsersScroll.setEnabled(serviceOn);
    }

    /**
     * Auto-provisioning gates the default role and the token-role controls. Within it, the
     * role-source radios follow the token-roles box, and the custom path field needs token roles
     * plus Custom. As with the access rules, only enablement changes and the selected values are
     * kept.
     */
    private void updateUserProvisioning() {
        boolean provisioningOn = autoProvisionCheckBox.isSelected();
        boolean tokenRolesOn = useTokenRolesCheckBox.isSelected();

        if (!provisioningOn) {
            defaultRoleComboBox.setEnabled(false);

            useTokenRolesCheckBox.setEnabled(false);
            roleClaimLabel.setEnabled(false);
            roleGroupsRadio.setEnabled(false);
            roleRolesRadio.setEnabled(false);
            roleCustomRadio.setEnabled(false);
            customClaimPathField.setEnabled(false);
            return;
        }

        defaultRoleComboBox.setEnabled(true);

        useTokenRolesCheckBox.setEnabled(true);
        roleClaimLabel.setEnabled(tokenRolesOn);
        roleGroupsRadio.setEnabled(tokenRolesOn);
        roleRolesRadio.setEnabled(tokenRolesOn);
        roleCustomRadio.setEnabled(tokenRolesOn);
        // The field is editable only in the single case validateFields checks it, so the checked
        // path and the editable field always correspond.
        customClaimPathField.setEnabled(tokenRolesOn && roleCustomRadio.isSelected());
    }

    /**
     * Recurses into every Container. Swing components are Containers, so nested panels, scroll
     * panes with their lists, and the inner parts of combos and text fields are all switched, not
     * just the direct children.
     */
    private void setPanelEnabled(Container container, boolean enabled) {
        for (Component component : container.getComponents()) {
            component.setEnabled(enabled);
            if (component instanceof Container) {
                setPanelEnabled((Container) component, enabled);
            }
        }
    }

    /**
     * Fills every field from the given Properties through the OIDCProperties model and replaces
     * the shared model, which getProperties later writes back into. doRefresh calls it after the
     * role list and usernames are populated, because the role and username selections can only
     * match items already present.
     */
    public void setProperties(Properties prop) {
        // Convert Properties map to OIDCProperties object (Model Pattern)
        this.oidcProperties = OIDCProperties.fromProperties(prop);

        // Both radios are set explicitly so the group state matches the loaded flag whichever
        // radio was selected before.
        yesEnabledRadio.setSelected(oidcProperties.isEnabled());
        noEnabledRadio.setSelected(!oidcProperties.isEnabled());

        issuerField.setText(oidcProperties.getIssuer());
        clientIdField.setText(oidcProperties.getClientId());
        clientSecretField.setText(oidcProperties.getClientSecret());

        // Clearing first makes the list reflect only the loaded values; a null list leaves it
        // empty.
        redirectUrisModel.clear();
        List<String> redirectUris = oidcProperties.getRedirectUris();
        if (redirectUris != null) {
            for (String uri : redirectUris) {
                redirectUrisModel.addElement(uri);
            }
        }
        scopesField.setText(oidcProperties.getScopes());

        // Access Control fields
        exclusiveModeCheckBox.setSelected(oidcProperties.isExclusiveMode());

        allowEmergencyAdminCheckBox.setSelected(oidcProperties.isExclusiveAllowEmergencyAdmin());

        // The trimmed name is selected only if it already appears in the combo. For a non-editable
        // JComboBox, setSelectedItem with a value not in the list keeps the current selection,
        // which after populateUsernames is the placeholder.
        String selectedEmergency = StringUtils.trimToEmpty(oidcProperties.getEmergencyAdminUsername());
        if (StringUtils.isNotBlank(selectedEmergency)) {
            emergencyAdminUsernameCombo.setSelectedItem(selectedEmergency);
        } else {
            emergencyAdminUsernameCombo.setSelectedItem(PLACEHOLDER_SELECT);
        }

        serviceAccountsApiEnabledCheckBox.setSelected(oidcProperties.isServiceAccountsApiEnabled());

        // Cleared and reloaded like the redirect list; a null list from the model leaves it empty.
        serviceAccountUsersModel.clear();
        List<String> serviceAccountUsers = oidcProperties.getServiceAccountUsers();
        if (serviceAccountUsers != null) {
            for (String username : serviceAccountUsers) {
                serviceAccountUsersModel.addElement(username);
            }
        }

        autoProvisionCheckBox.setSelected(oidcProperties.isUserAutoProvision());

        String defaultRoleId = oidcProperties.getUserDefaultRole();
        // Matches by role id against items added by populateUserDefaultRoles; with no match,
        // including a null id, the current selection, normally NO_ROLE, stays.
        selectUserDefaultRoleById(defaultRoleId);

        useTokenRolesCheckBox.setSelected(oidcProperties.isUserUseTokenRoles());

        // Only "roles" and "groups" select their radios; any other value, including null and
        // "custom", selects Custom.
        String source = oidcProperties.getUserRoleSource();
        if ("roles".equals(source)) {
            roleRolesRadio.setSelected(true);
        } else if ("groups".equals(source)) {
            roleGroupsRadio.setSelected(true);
        } else {
            roleCustomRadio.setSelected(true);
        }

        customClaimPathField.setText(oidcProperties.getUserRoleClaimPath());

        // Runs after all checkboxes and radios are set, because the dependency methods read them
        // to decide enablement.
        enabledActionPerformed();

        // Loading is not an edit, so Save is switched off until the user changes something.
        parent.setSaveEnabled(false);
    }

    /**
     * Gathers all field values from the UI components and constructs an
     * OIDCProperties Model (POJO) to be sent to the server.
     *
     * @return Properties map transferred to the Solvelix Server via Plugin API.
     */
    public Properties getProperties() {
        // Sync values from UI to the internal Model (Model Pattern consistency)
        oidcProperties.setEnabled(yesEnabledRadio.isSelected());
        // Issuer and client id are trimmed, while the client secret is taken exactly as typed from
        // the password field's char array.
        oidcProperties.setIssuer(issuerField.getText().trim());
        oidcProperties.setClientId(clientIdField.getText().trim());
        oidcProperties.setClientSecret(new String(clientSecretField.getPassword()));

        // Collect redirect URIs from the DefaultListModel
        List<String> redirectUris = new ArrayList<>();
        // Entries are trimmed and blank ones dropped; order follows the list.
        for (int i = 0; i < redirectUrisModel.size(); i++) {
            String uri = redirectUrisModel.get(i).trim();
            if (!uri.isEmpty()) {
                redirectUris.add(uri);
            }
        }
        oidcProperties.setRedirectUris(redirectUris);
        oidcProperties.setScopes(scopesField.getText().trim());

        // --- Access Control ---
        oidcProperties.setExclusiveMode(exclusiveModeCheckBox.isSelected());
        oidcProperties.setExclusiveAllowEmergencyAdmin(allowEmergencyAdminCheckBox.isSelected());

        // The placeholder or a null selection becomes an empty username, so "-- Select --" is
        // never stored.
        String selectedAdmin = (String) emergencyAdminUsernameCombo.getSelectedItem();
        String emergencyUsername = (selectedAdmin != null && !selectedAdmin.equals(PLACEHOLDER_SELECT))
                ? selectedAdmin.trim() : "";
        oidcProperties.setEmergencyAdminUsername(emergencyUsername);

        oidcProperties.setServiceAccountsApiEnabled(serviceAccountsApiEnabledCheckBox.isSelected());
        List<String> serviceAccountUsers = new ArrayList<>();
        for (int i = 0; i < serviceAccountUsersModel.size(); i++) {
            String username = serviceAccountUsersModel.get(i).trim();
            if (!username.isEmpty()) {
                serviceAccountUsers.add(username);
            }
        }
        oidcProperties.setServiceAccountUsers(serviceAccountUsers);

        // --- User Provisioning ---
        oidcProperties.setUserAutoProvision(autoProvisionCheckBox.isSelected());
        // NO_ROLE yields an empty id; an empty combo also yields an empty string.
        oidcProperties.setUserDefaultRole(getUserDefaultRoleSelected());
        oidcProperties.setUserUseTokenRoles(useTokenRolesCheckBox.isSelected());

        // The group allows at most one selection; if none is selected the model keeps its previous
        // role source.
        if (roleGroupsRadio.isSelected()) {
            oidcProperties.setUserRoleSource("groups");
        } else if (roleRolesRadio.isSelected()) {
            oidcProperties.setUserRoleSource("roles");
        } else if (roleCustomRadio.isSelected()) {
            oidcProperties.setUserRoleSource("custom");
        }

        String claimPath = customClaimPathField.getText() != null ? customClaimPathField.getText().trim() : "";
        oidcProperties.setUserRoleClaimPath(claimPath);

        // Writes into the shared oidcProperties, so values not edited here, carried over from the
        // last setProperties, are also in the returned Properties.
        return oidcProperties.toProperties();
    }

    // ===========================
    // Helper Methods
    // ===========================

    private void testConnectionActionPerformed() {
        // 1. Get data ONLY from UI
        String issuer = issuerField.getText().trim();
        // Reads only the on-screen fields and never the shared model, so unsaved edits are tested
        // and the model is left unchanged.
        String clientId = clientIdField.getText().trim();
        String clientSecret = new String(clientSecretField.getPassword());
        String scopes = scopesField.getText().trim();

        // Same trimming and blank-dropping rule as getProperties, so the test sees the list that
        // would be saved.
        List<String> redirectUris = new ArrayList<>();
        for (int i = 0; i < redirectUrisModel.size(); i++) {
            String uri = redirectUrisModel.get(i).trim();
            if (!uri.isEmpty()) {
                redirectUris.add(uri);
            }
        }

        // 2. Manual Validation
        String validationError = validateTestConnectionInputs(issuer, clientId, redirectUris, scopes);
        if (validationError != null) {
            JOptionPane.showMessageDialog(parent, validationError, "OIDC Test Connection", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // 3. Create transient DTO
        OIDCProperties prop = new OIDCProperties();
        prop.setEnabled(true);
        prop.setIssuer(issuer);
        prop.setClientId(clientId);
        prop.setClientSecret(clientSecret);
        prop.setRedirectUris(redirectUris);
        prop.setScopes(scopes);

        // 4. Launch Dialog (not plugin)
        new TestConnectionDialog(parent, prop);
    }

    // ===========================
    // Lifecycle Methods
    // ===========================

    public void doRefresh() {
        // When the frame's alertRefresh returns true, refresh stops before any field, list or
        // colour is touched.
        if (PlatformUI.SOLVELIX_FRAME.alertRefresh()) {
            return;
        }
        // Clears invalid-field colouring from a previous failed save before values are reloaded.
        resetInvalidSettings();
        // Runs on the event thread before the worker, so the username combos are filled when
        // setProperties later tries to select the stored names.
        populateUsernames();
        // The id returned here is passed to stopWorking in done, which pairs the busy indicator's
        // start and end.
        final String workingId = getFrame().startWorking("Loading " + getTabName() + " properties...");
        // Filled by doInBackground and read in done; done runs on the event thread only after
        // doInBackground has finished.
        final Properties properties = new Properties();

        new SwingWorker<Void, Void>() {
            // Starts empty, so a failed or missing fetch still gives populateUserDefaultRoles a
            // map and leaves only NO_ROLE.
            private Map<String, String> roles = Collections.emptyMap();

            @Override
            public Void doInBackground() {
                try {
                    // Fetch data from the UI Service Client
                    var refreshedProps = OIDCServiceClient.getInstance().getPluginPropertiesRefresh();
                    // When nothing is returned, properties stays empty and setProperties falls
                    // back to the model built from empty Properties.
                    if (refreshedProps != null) {
                        properties.putAll(refreshedProps);
                        // Roles are delivered as a JSON map in the "rbac.roles" property
                        String rbacRolesJson = refreshedProps.getProperty("rbac.roles");
                        // The role map is read from the "rbac.roles" property; its keys become
                        // RoleItem ids and its values the shown names.
                        if (rbacRolesJson != null && !rbacRolesJson.isBlank()) {
                            roles = JsonUtils.fromJson(rbacRolesJson, Map.class);
                        }
                    }
                } catch (Exception e) {
                    // The exception is reported and the method returns normally, so done still
                    // runs with whatever was gathered. For example, if the JSON parse throws after
                    // putAll, the fields load but the role list shows only NO_ROLE.
                    getFrame().alertThrowable(getFrame(), e);
                }
                return null;
            }

            @Override
            public void done() {
                // Roles are populated before setProperties so selectUserDefaultRoleById can find
                // the stored role id.
                populateUserDefaultRoles(roles);
                setProperties(properties);
                getFrame().stopWorking(workingId);
            }
        }.execute();
    }

    /**
     * Returns false with no worker started when validation fails, leaving the form and Save state
     * as they are.
     */
    public boolean doSave() {
        if (!validateFields()) {
            return false;
        }

        final String workingId = getFrame().startWorking("Saving " + getTabName() + " properties...");
        // Collected from the components here, on the event thread
        final Properties properties = getProperties();

        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() {
                try {
                    // Delegation: Send collected properties to the Plugin for persistence
                    plugin.setPropertiesToServer(properties);
                } catch (Exception e) {
                    // The failure is only reported; the method still returns normally and done
                    // runs afterwards.
                    getFrame().alertThrowable(getFrame(), e);
                }
                return null;
            }

            @Override
            public void done() {
                // done runs whether or not the send threw, so Save is switched off and the busy
                // indicator is stopped in both cases.
                setSaveEnabled(false);
                getFrame().stopWorking(workingId);
            }
        }.execute();
        // Returns true once the save has been started, before the server has answered.
        return true;
    }

    /**
     * Validates the inputs required to run a connection test.
     *
     * <p>Validation rules:</p>
     * <ul>
     *   <li><b>Issuer URL:</b> Required and must be HTTPS</li>
     *   <li><b>Client ID:</b> Required</li>
     *   <li><b>Redirect URIs:</b> At least one; each HTTPS or http loopback (127.0.0.1/localhost)</li>
     *   <li><b>Scopes:</b> Required and must include 'openid'</li>
     * </ul>
     * @return an error message, or null if all inputs are valid
     */
    private String validateTestConnectionInputs(String issuer, String clientId,
            java.util.List<String> redirectUris, String scopes) {

        // Checks run in a fixed order and the first failure's message is returned, so a missing
        // issuer is reported before any client id or redirect problem.
        if (issuer == null || issuer.isBlank()) {
            return "Issuer is required.";
        }

        try {
            // The parse throws URISyntaxException for malformed text, which the catch turns into
            // "not a valid URL". A value with no scheme or with scheme http parses but is rejected
            // as not HTTPS; the scheme match ignores case.
            URI issuerUri = new URI(issuer);
            if (issuerUri.getScheme() == null || !"https".equalsIgnoreCase(issuerUri.getScheme())) {
                return "Issuer must be an HTTPS URL.";
            }
        } catch (Exception e) {
            return "Issuer is not a valid URL.";
        }

        if (clientId == null || clientId.isBlank()) {
            return "Client ID is required.";
        }

        if (redirectUris == null || redirectUris.isEmpty()) {
            return "At least one Redirect URI is required.";
        }

        for (String redirectUri : redirectUris) {
            try {
                // A URI with no scheme, for example a bare relative path, parses but is reported
                // as invalid.
                URI redirectUriUri = new URI(redirectUri);

                if (redirectUriUri.getScheme() == null) {
                    return "Redirect URI is not a valid URL: " + redirectUri;
                }

                boolean isLocalHttp = "http".equalsIgnoreCase(redirectUriUri.getScheme())
                        && ("127.0.0.1".equals(redirectUriUri.getHost())
                        || "localhost".equalsIgnoreCase(redirectUriUri.getHost()));

                if (!isLocalHttp && !"https".equalsIgnoreCase(redirectUriUri.getScheme())) {
                    return "Redirect URI must be HTTPS (or http://localhost for loopback): " + redirectUri;
                }

            } catch (Exception e) {
                return "Redirect URI is not a valid URL: " + redirectUri;
            }
        }

        if (scopes == null || scopes.isBlank()) {
            return "Scopes are required (must include 'openid').";
        }

        // Padding both ends with a space lets the first and last scope match " openid ". For
        // example, "openid profile" becomes " openid profile " and passes. Scopes must be
        // separated by single plain spaces here for openid to be found.
        String normalized = " " + scopes + " ";
        if (!normalized.contains(" openid ")) {
            return "Scopes must include 'openid' to receive an ID Token.";
        }

        return null;
    }

    // Check if all required fields are filled before attempting save
    private boolean validateFields() {
        // Gathers every problem into one message instead of stopping at the first, colours each
        // failing field, and shows a single error dialog at the end.
        boolean valid = true;
        StringBuilder errorMessage = new StringBuilder();

        // 1. Reset UI state
        resetInvalidSettings();

        // With the plugin set to No nothing is checked and saving goes ahead with whatever the
        // fields hold.
        if (!yesEnabledRadio.isSelected()) {
            return true;
        }

        // 2. Validate Issuer (must be HTTPS)
        String issuer = StringUtils.trimToEmpty(issuerField.getText());
        if (issuer.isEmpty()) {
            issuerField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("\nIssuer is required.");
            valid = false;
        } else if (!issuer.startsWith("https://")) {
            issuerField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("\nIssuer must start with https://");
            valid = false;
        }

        // 3. Validate Client ID
        if (StringUtils.trimToEmpty(clientIdField.getText()).isEmpty()) {
            clientIdField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("\nClient ID is required.");
            valid = false;
        }

        // 4. Validate Redirect URIs (http(s), host, absolute path, no fragment)
        if (!redirectUrisModel.isEmpty()) {
            // Stops at the first invalid entry, so only that URI is named; the whole list is
            // coloured because a single row cannot be marked.
            for (int i = 0; i < redirectUrisModel.size(); i++) {
                String uri = StringUtils.trimToEmpty(redirectUrisModel.get(i));
                if (!isValidRedirectUri(uri)) {
                    redirectUrisList.setBackground(UIConstants.INVALID_COLOR);
                    errorMessage.append("\nInvalid Redirect URI: ").append(uri);
                    valid = false;
                    break;
                }
            }
        } else {
            redirectUrisList.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("\nAt least one Redirect URI is required.");
            valid = false;
        }

        // 5. Validate Scopes
        String scopes = StringUtils.trimToEmpty(scopesField.getText());
        if (!scopes.isEmpty()) {
            // Runs of whitespace are collapsed to single spaces before splitting. For example,
            // "openid  profile" with a tab before "email" becomes three parts: openid, profile and
            // email.
            String[] parts = scopes.replaceAll("\\s+", " ").split(" ");

            // 'openid' is required by the OIDC spec for identity requests
            boolean foundOpenid = false;

            for (String s : parts) {
                // Allow letters, numbers and the symbols . _ - : /
                if (!s.matches("^[A-Za-z0-9._:/-]+$")) {
                    scopesField.setBackground(UIConstants.INVALID_COLOR);
                    errorMessage.append("\nInvalid scope value: ").append(s);
                    valid = false;
                    break;
                }
                // Mandatory check
                if ("openid".equals(s)) {
                    foundOpenid = true;
                }
            }

            if (valid && !foundOpenid) {
                scopesField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("\nScopes must include 'openid'.");
                valid = false;
            }
        } else {
            scopesField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("\nScopes is required.");
            valid = false;
        }

        // 6. Dependency Logic
        boolean exclusive = exclusiveModeCheckBox.isSelected();

        // Validate Emergency Admin Username dependency
        if (exclusive && allowEmergencyAdminCheckBox.isSelected()) {
            // These dependency checks run only in exclusive mode, matching
            // updateExclusiveDependencies, which enables these controls only then.
            String admin = (String) emergencyAdminUsernameCombo.getSelectedItem();
            if (admin == null || admin.equals(PLACEHOLDER_SELECT) || admin.trim().isEmpty()) {
                emergencyAdminUsernameCombo.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("\nEmergency Admin Username is required when Emergency Fallback is enabled.");
                valid = false;
            }
        }

        // Validate Service Account Users dependency
        if (exclusive && serviceAccountsApiEnabledCheckBox.isSelected()) {
            // The list must hold at least one user; their names are not checked against the
            // frame's user list here.
            if (serviceAccountUsersModel.isEmpty()) {
                serviceAccountUsersList.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("\nAt least one Service Account user is required when Service Accounts API is enabled.");
                valid = false;
            }
        }

        // 7. Validate JWT Claim Path
        if (autoProvisionCheckBox.isSelected() && useTokenRolesCheckBox.isSelected() && roleCustomRadio.isSelected()) {
            String customPath = StringUtils.trimToEmpty(customClaimPathField.getText());
            if (!JwtClaimUtils.isValidClaimPath(customPath)) {
                customClaimPathField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("\nInvalid JWT claim path.");
                valid = false;
            }
        }

        if (!valid) {
            // Each message part begins with a newline, so the dialog lists one problem per line.
            showError(errorMessage.toString());
        }
        return valid;
    }

    /**
     * Reset validated form fields to their default visual state.
     */
    public void resetInvalidSettings() {
        // Setting a null background clears the colour set on failure. The emergency combo instead
        // gets UIConstants.COMBO_BOX_BACKGROUND.
        Color def = null;

        issuerField.setBackground(def);
        clientIdField.setBackground(def);
        emergencyAdminUsernameCombo.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
        redirectUrisList.setBackground(def);
        scopesField.setBackground(def);
        serviceAccountUsersList.setBackground(def);
        customClaimPathField.setBackground(def);
    }

    protected void showError(String error) {
        // Errors go to the frame's alertError with this panel passed along with the message.
        PlatformUI.SOLVELIX_FRAME.alertError(this, error);
    }

    /**
     * Rebuilds both combos from the frame's users with the placeholder first. Adding to an empty
     * combo selects the first item, so the placeholder is selected until setProperties picks a
     * stored name.
     */
    private void populateUsernames() {
        emergencyAdminUsernameCombo.removeAllItems();
        emergencyAdminUsernameCombo.addItem(PLACEHOLDER_SELECT);
        serviceAccountUserCombo.removeAllItems();
        serviceAccountUserCombo.addItem(PLACEHOLDER_SELECT);

        for (User user : parent.users) {
            emergencyAdminUsernameCombo.addItem(user.getUsername());
            serviceAccountUserCombo.addItem(user.getUsername());
        }
    }

    /**
     * Rebuilds the role list as NO_ROLE followed by the map's entries sorted by display name,
     * ignoring case. For example, a map with names "viewer" and "Admin" gives NO_ROLE, Admin,
     * viewer. NO_ROLE is always selected afterwards.
     */
    private void populateUserDefaultRoles(Map<String, String> roleMap) {
        defaultRoleComboBox.removeAllItems();

        // no role first item
        defaultRoleComboBox.addItem(RoleItem.NO_ROLE);

        if (roleMap == null || roleMap.isEmpty()) {
            defaultRoleComboBox.setSelectedIndex(0);
            return;
        }

        roleMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                .forEach(e -> defaultRoleComboBox
                .addItem(new RoleItem(e.getKey(), e.getValue())));

        defaultRoleComboBox.setSelectedIndex(0);
    }

    /**
     * Linear search by id; the first match is selected. An empty id matches NO_ROLE, and when
     * nothing matches the selection is left unchanged.
     */
    private void selectUserDefaultRoleById(String roleId) {
        for (int i = 0; i < defaultRoleComboBox.getItemCount(); i++) {
            RoleItem item = defaultRoleComboBox.getItemAt(i);
            if (item.getId().equals(roleId)) {
                defaultRoleComboBox.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Returns the id rather than the shown name, so the server receives the map key.
     */
    private String getUserDefaultRoleSelected() {
        RoleItem item = (RoleItem) defaultRoleComboBox.getSelectedItem();
        return item != null ? item.getId() : "";
    }

    /**
     * Validates if the provided URI is a valid OIDC redirection endpoint.
     *
     * <ul>
     *   <li>Must be a valid HTTP or HTTPS URL</li>
     *   <li>Must have a non-empty host</li>
     *   <li>Must have an absolute path</li>
     *   <li>Must not contain a fragment identifier</li>
     * </ul>
     * @param uriStr The redirection URI string to validate
     * @return true if the URI is formatted correctly
     */
    private boolean isValidRedirectUri(String uriStr) {
        // Null or blank input is rejected before parsing, and the remaining text is trimmed before
        // URI parsing.
        if (uriStr == null || uriStr.trim().isEmpty()) {
            return false;
        }

        try {
            URI uri = new URI(uriStr.trim());
            String scheme = uri.getScheme();

            // 1. Scheme validation
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return false;
            }

            // 2. Host validation (Must not be empty)
            String host = uri.getHost();
            // getHost is null when there is no usable authority; for example, "http:/callback" has
            // a path but no host and fails.
            if (host == null || host.trim().isEmpty()) {
                return false;
            }

            // 3. Path validation (Must be absolute)
            String path = uri.getPath();
            // A URI that ends right after the host or port has an empty path and fails; adding a
            // trailing slash makes the path "/" and passes.
            if (path == null || path.isEmpty() || !path.startsWith("/")) {
                return false;
            }

            // 4. No fragment allowed
            return uri.getFragment() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Null model or value counts as not found, and null entries are skipped; the comparison
     * ignores case but not surrounding spaces.
     */
    private boolean listModelContainsCaseInsensitive(DefaultListModel<String> model, String value) {
        if (model == null || value == null) {
            return false;
        }

        for (int i = 0; i < model.size(); i++) {
            String current = model.get(i);
            if (current != null && current.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Helper class to display Roles in the Combobox with nice names
     * while keeping the technical ID.
     */
    private static class RoleItem {

        /**
         * The id is what gets stored in the properties, and the name is what the combo shows.
         */
        private final String id;
        private final String name;

        /**
         * Its empty id is what getUserDefaultRoleSelected returns when no role is chosen, and it
         * always occupies index 0 after populateUserDefaultRoles.
         */
        public static final RoleItem NO_ROLE = new RoleItem("", "-- No Role --");

        public RoleItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * JComboBox's default renderer shows toString, so the combo displays the role name while
         * the id stays hidden.
         */
        @Override
        public String toString() {
            return name;
        }
    }

}
