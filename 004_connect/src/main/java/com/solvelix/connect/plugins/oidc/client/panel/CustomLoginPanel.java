/*
 * Shows a login window with two views, a form and a busy view, and signs the user in either with a
 * typed username and password or with an SSO token passed to doLoginSSO. initialize first asks the
 * server for its public OIDC settings. Those settings decide whether the SSO button shows and
 * whether a form login must be approved by the server afterwards. Both paths meet in doLogin,
 * which runs a SwingWorker that builds a Client, calls the user servlet and may hand off to a
 * multi-factor plugin named by the server. On success the worker copies server settings into
 * PlatformUI static fields before creating the main window. The isOriginalLogin flag is set by
 * whichever path starts the login and is read later inside the worker to tell the two apart.
 */
package com.solvelix.connect.plugins.oidc.client.panel;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.ConnectServiceUtil;
import com.solvelix.connect.client.core.UnauthorizedException;
import com.solvelix.connect.client.core.api.servlets.UserServletInterface;
import com.solvelix.connect.client.ui.AbstractLoginPanel;
import com.solvelix.connect.client.ui.BareBonesBrowserLaunch;
import com.solvelix.connect.client.ui.ChangePasswordDialog;
import com.solvelix.connect.client.ui.CustomBannerPanelDialog;
import com.solvelix.connect.client.ui.FirstLoginDialog;
import com.solvelix.connect.client.ui.LoadedExtensions;
import com.solvelix.connect.client.ui.LoginPanelProvider;
import com.solvelix.connect.client.ui.Solvelix;
import com.solvelix.connect.client.ui.SolvelixHeadingPanel;
import com.solvelix.connect.client.ui.NotificationDialog;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.UIConstants;
import com.solvelix.connect.client.ui.util.DisplayUtil;
import com.solvelix.connect.model.ExtendedLoginStatus;
import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.model.PublicServerSettings;
import com.solvelix.connect.model.User;
import com.solvelix.connect.model.converters.ObjectXMLSerializer;
import com.solvelix.connect.plugins.MultiFactorAuthenticationClientPlugin;
import com.solvelix.connect.plugins.oidc.client.login.OidcLoginHandler;
import com.solvelix.connect.plugins.oidc.shared.core.util.OidcCredentialUtil;
import com.solvelix.connect.plugins.oidc.shared.dto.response.OidcPublicConfigResponse;
import com.solvelix.connect.plugins.oidc.shared.interfaces.OIDCServletInterface;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The panel acts as its own window, since it calls setTitle, pack and setVisible on itself. After
 * a cancelled login, one instance is shown again through initialize.
 */
public class CustomLoginPanel extends AbstractLoginPanel {
    /**
     * Keys under which the two panels are registered in the CardLayout; showMain and showBusy
     * switch by these names.
     */
    private static final String CARD_MAIN = "MAIN";
    private static final String CARD_BUSY = "BUSY";
    /**
     * Shown when no LoginStatus came back from the server, or when any Throwable escapes the login
     * worker.
     */
    private static final String ERROR_MESSAGE = "There was an error connecting to the server at the specified address. Please verify that the server is up and running.";

    /**
     * Holds both views. doLogin and setError switch views by calling setVisible on loginMain and
     * loggingIn, while showMain and showBusy go through the CardLayout.
     */
    private JPanel cards;
    private JPanel loginMain;
    private JPanel loggingIn;

    /**
     * One scaled icon shared by two labels, one per view, because a Swing component can have only
     * one parent.
     */
    private ImageIcon corpLogoIcon;
    private JLabel corpLogoMain;
    private JLabel corpLogoBusy;

    private JButton loginSsoButton;
    private JButton loginButton;
    private JButton closeButton;

    private JTextField serverName;
    private JTextField usernameField;
    private JPasswordField passwordField;
    /**
     * Wraps errorPane so the error text can span both form columns and stay hidden until a
     * failure.
     */
    private JPanel errorSlot;
    private JScrollPane errorPane;
    private JTextArea errorTextArea;
    private JLabel status;
    private JProgressBar loginProgress;

    /**
     * Filled by each initialize call and null before the first one; verifyLogin reads it on the
     * worker thread.
     */
    private OIDCProperties oidcProperties;
    /**
     * Replaced on every doLogin, so a failed attempt leaves a client for the last URL tried; on
     * success it is passed to the main window.
     */
    private Client client;
    /**
     * True for form logins and false for SSO logins; verifyLogin applies the server check only
     * when it is true.
     */
    private boolean isOriginalLogin;

    /**
     * Builds the widgets and the layout only; initialize must be called to fill the fields and
     * show the window.
     */
    public CustomLoginPanel() {
        initComponents();
        initLayout();
    }

    /**
     * Prepares and shows the window. It then either shows the SSO button or, when SSO is off and
     * both credentials are non-empty, starts a form login at once.
     */
    public void initialize(String serverUrl, String clientVersion, String username, String password) {
        // A window that is already visible is left untouched; the method returns before contacting
        // the server, so repeated calls while showing do nothing.
        synchronized (this) {
            if (isVisible()) {
                return;
            }

            // Makes a network call on the calling thread; any failure there yields default
            // properties rather than an exception.
            oidcProperties = loadOIDCProperties(serverUrl);

            // Stored globally so that doLogin can call initialize again with the same version
            // after a cancelled login.
            PlatformUI.CLIENT_VERSION = clientVersion;
            setTitle("BridgeLink " + clientVersion + " - Login");
            setIconImage(UIConstants.SOLVELIX_FAVICON.getImage());

            serverName.setText(serverUrl);

            // Passing null centers the window on the screen.
            setLocationRelativeTo(null);
            setState(JFrame.NORMAL);

            // Resets to the form view in case the previous attempt left the busy view showing.
            loggingIn.setVisible(false);
            loginMain.setVisible(true);
            setStatus("Logging in...");

            usernameField.setText(username);
            passwordField.setText(password);

            usernameField.grabFocus();

            setVisible(true);
        }

        // Runs outside the synchronized block. With OIDC enabled, no automatic login happens even
        // when credentials were passed in. username and password must be non-null here.
        if (oidcProperties.isEnabled()) {
            loginSsoButton.setVisible(true);
        } else {
            loginSsoButton.setVisible(false);
            // Both strings must be non-empty, so the empty strings passed after a cancelled login
            // never trigger an automatic retry.
            if (username.length() > 0 && password.length() > 0) {
                loginButtonActionPerformed(null);
            }
        }
    }

    /**
     * Adds the "Please wait: " prefix; showBusy, by contrast, uses its message as given.
     */
    public void setStatus(String message) {
        status.setText("Please wait: " + message);
    }

    public OIDCProperties getOIDCProperties() {
        return oidcProperties;
    }

    private void initComponents() {
        cards = new JPanel(new CardLayout());

        // The logo is scaled to 175 by 30 pixels before it is wrapped in the shared icon.
        Image corpLogoImage = UIConstants.MIRTHCORP_LOGO.getImage().getScaledInstance(175, 30, java.awt.Image.SCALE_SMOOTH);
        corpLogoIcon = new ImageIcon(corpLogoImage);

        corpLogoMain = new JLabel(" ", corpLogoIcon, SwingConstants.LEADING);
        corpLogoBusy = new JLabel(" ", corpLogoIcon, SwingConstants.LEADING);
        // Each logo label gets a tooltip, a hand cursor and a click handler that opens a web page
        // in the system browser.
        for (JLabel logoLabel : new JLabel[] { corpLogoMain, corpLogoBusy }) {
            logoLabel.setToolTipText("Example Vendor");
            logoLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            logoLabel.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    BareBonesBrowserLaunch.openURL("https://www.vendor.example");
                }
            });
        }

        loginMain = new JPanel();
        loginMain.setName("");
        loginMain.setBackground(new Color(255, 255, 255));

        serverName = new JTextField();
        usernameField = new JTextField();
        passwordField = new JPasswordField();

        loginSsoButton = new JButton("SSO Login");
        loginButton = new JButton("Login");
        closeButton = new JButton("Exit");

        // Three rows by 24 columns. The area is disabled as well as read-only, so its text is
        // drawn in the disabled color, red, and cannot take focus.
        errorTextArea = new JTextArea(3, 24);
        errorTextArea.setEditable(false);
        errorTextArea.setEnabled(false);
        errorTextArea.setBackground(Color.WHITE);
        errorTextArea.setDisabledTextColor(Color.RED);
        errorTextArea.setLineWrap(true);
        errorTextArea.setWrapStyleWord(true);
        // The 40-pixel left inset lines the message up under the input fields rather than under
        // the labels.
        errorTextArea.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 0));

        // Scrollbars are turned off, so a message longer than three wrapped lines is cut off. The
        // pane stays hidden until an error is shown.
        errorPane = new JScrollPane(errorTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        errorPane.setBorder(null);
        errorPane.setVisible(false);

        errorSlot = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, fillx", "[grow,fill]", "[]"));
        errorSlot.setOpaque(false);
        errorSlot.add(errorPane, "growx");

        loggingIn = new JPanel();
        loggingIn.setBackground(new Color(255, 255, 255));
        status = new JLabel("Please wait: Logging in...");
        loginProgress = new JProgressBar();
        // The progress bar spins with no known end while a login runs; setError and the failure
        // path in doLogin stop it.
        loginProgress.setIndeterminate(true);

        loginSsoButton.addActionListener(evt -> loginSsoButtonActionPerformed(evt));
        loginButton.addActionListener(evt -> loginButtonActionPerformed(evt));
        closeButton.addActionListener(evt -> closeButtonActionPerformed(evt));

        // Pressing Enter in any of the three fields starts a form login, just like clicking Login.
        serverName.addActionListener(evt -> serverNameActionPerformed(evt));
        usernameField.addActionListener(evt -> usernameActionPerformed(evt));
        passwordField.addActionListener(evt -> passwordActionPerformed(evt));
    }

    private void initLayout() {
        // The label column is fixed at 120 pixels and right-aligned, with a 12-pixel gap before a
        // growing field column. hidemode 3 makes hidden components take no space, so the hidden
        // error pane and SSO button leave no gap.
        loginMain.setLayout(new net.miginfocom.swing.MigLayout(
                "novisualpadding, insets 12 12 12 12, fillx, hidemode 3",
                "[120!,right]12[grow,fill]"));

        JLabel mainLabel = new JLabel("BridgeLink Login", SwingConstants.LEFT);
        mainLabel.setFont(mainLabel.getFont().deriveFont(Font.BOLD, 18f));
        mainLabel.setForeground(UIConstants.HEADER_TITLE_TEXT_COLOR);
        JPanel mainHeading = new SolvelixHeadingPanel();
        mainHeading.setLayout(new BorderLayout());
        mainHeading.setBorder(BorderFactory.createEmptyBorder(14, 12, 14, 12));
        mainHeading.add(mainLabel, BorderLayout.CENTER);
        loginMain.add(mainHeading, "dock north, span 2, growx, pushx, wrap, gapbottom 8");

        // Insets are top, left, bottom, right. A left inset of -30 and a right inset of 30 shift
        // the whole body 30 pixels to the left.
        JPanel mainBody = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 -30 0 30, fillx, hidemode 3",
                "[120!,right]12[grow,fill]",
                "[]"));
        mainBody.setOpaque(false);

        mainBody.add(new JLabel("Server:"), "");
        // Each input field is fixed at 220 pixels wide.
        mainBody.add(serverName, "w 220!, wrap");
        mainBody.add(new JLabel("Username:"), "");
        mainBody.add(usernameField, "w 220!, wrap");
        mainBody.add(new JLabel("Password:"), "");
        mainBody.add(passwordField, "w 220!, wrap 8");
        mainBody.add(errorSlot, "span 2, growx, wrap 8");
        // The body is given a minimum height of 140 so the form does not shrink when the error
        // pane is hidden.
        loginMain.add(mainBody, "span 2, growx, h 140::, wrap");

        loginMain.add(new JSeparator(), "span 2, growx, wrap 6");

        // The logo sits in the first column, and push moves the three buttons to the right edge
        // with 8-pixel gaps between them.
        JPanel mainFooter = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, fillx", "[]push[]8[]8[]", "[]"));
        mainFooter.setBackground(loginMain.getBackground());
        mainFooter.add(corpLogoMain);
        mainFooter.add(loginSsoButton, "align right");
        mainFooter.add(loginButton, "align right");
        mainFooter.add(closeButton, "align right");
        loginMain.add(mainFooter, "span 2, growx");

        // The busy view copies the form's heading and footer, so the window keeps its look when
        // the views switch.
        loggingIn.setLayout(new net.miginfocom.swing.MigLayout("novisualpadding, insets 12, fillx", "[grow,fill]"));

        JLabel loggingInLabel = new JLabel("BridgeLink Login", SwingConstants.LEFT);
        loggingInLabel.setFont(loggingInLabel.getFont().deriveFont(Font.BOLD, 18f));
        loggingInLabel.setForeground(UIConstants.HEADER_TITLE_TEXT_COLOR);
        JPanel loggingInHeading = new SolvelixHeadingPanel();
        loggingInHeading.setLayout(new BorderLayout());
        loggingInHeading.setBorder(BorderFactory.createEmptyBorder(14, 12, 14, 12));
        loggingInHeading.add(loggingInLabel, BorderLayout.CENTER);
        loggingIn.add(loggingInHeading, "dock north, span 2, growx, pushx, wrap, gapbottom 8");

        JPanel loggingInBody = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, fillx", "[grow,fill]", "[]"));
        loggingInBody.setOpaque(false);
        loggingInBody.add(status, "growx, wrap 6");
        loggingInBody.add(loginProgress, "growx, wrap 12");
        loggingIn.add(loggingInBody, "span 2, growx, h 140::, wrap");

        loggingIn.add(new JSeparator(), "growx, wrap 6");

        JPanel loggingInFooter = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, fillx", "[grow]"));
        loggingInFooter.setBackground(loggingIn.getBackground());
        loggingInFooter.add(corpLogoBusy, "west");
        loggingIn.add(loggingInFooter, "growx");

        // CARD_MAIN is added first, so CardLayout shows the form until another card is picked.
        cards.add(loginMain, CARD_MAIN);
        cards.add(loggingIn, CARD_BUSY);

        setTitle("BridgeLink - Login");
        setIconImage(UIConstants.SOLVELIX_FAVICON.getImage());
        // Closing the login window ends the whole application, the same as the Exit button.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        DisplayUtil.setResizable(this, false);
        setContentPane(cards);
        // Sizes the window to the preferred size of the cards.
        pack();
    }

    public void showMain() {
        ((CardLayout) cards.getLayout()).show(cards, CARD_MAIN);
    }

    /**
     * A null message falls back to the default status text. The indeterminate flag lets a caller
     * show real progress instead of the spinning bar.
     */
    public void showBusy(String message, boolean indeterminate) {
        status.setText(message != null ? message : "Please wait: Logging in...");
        loginProgress.setIndeterminate(indeterminate);
        ((CardLayout) cards.getLayout()).show(cards, CARD_BUSY);
    }

    /**
     * Returns to the form with the given message, stops the progress bar and focuses the password
     * field so the user can retry at once.
     */
    public void setError(String message) {
        errorTextArea.setText(message);
        errorPane.setVisible(true);
        loggingIn.setVisible(false);
        loginMain.setVisible(true);
        loginProgress.setIndeterminate(false);
        passwordField.grabFocus();
    }

    /**
     * The SSO flow runs off the event thread, so waiting on the browser does not freeze the
     * window. A failure puts the user back on the login form with the message.
     */
    private void loginSsoButtonActionPerformed(ActionEvent evt) {
        // The busy view is shown before the worker starts, so the user sees feedback while the
        // browser opens.
        showBusy("Opening browser for SSO...", true);

        // The handler receives this panel, so it can reach the panel's public methods.
        OidcLoginHandler handler = new OidcLoginHandler(this);
        SwingWorker<Void, Void> ssoWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                try {
                    handler.startOidcLoginFlow();
                } catch (Exception e) {
                    // Exceptions thrown by the flow are caught on the worker thread and passed to
                    // the event thread with invokeLater. A null exception message shows as "SSO
                    // failed: null".
                    SwingUtilities.invokeLater(() -> setError("SSO failed: " + e.getMessage()));
                }
                return null;
            }
        };
        ssoWorker.execute();
    }

    /**
     * The server, username and password fields all route to the same form login.
     */
    private void serverNameActionPerformed(ActionEvent evt) {
        loginButtonActionPerformed(null);
    }

    private void usernameActionPerformed(ActionEvent evt) {
        loginButtonActionPerformed(null);
    }

    private void passwordActionPerformed(ActionEvent evt) {
        loginButtonActionPerformed(null);
    }

    /**
     * Sets the flag before doLogin, so verifyLogin applies the server-side check for local logins.
     */
    private void loginButtonActionPerformed(ActionEvent evt) {
        isOriginalLogin = true;
        doLogin(usernameField.getText(), String.valueOf(passwordField.getPassword()));
    }

    /**
     * Logs in with the username held by OidcCredentialUtil, sending the token in place of a
     * password. The flag is cleared so verifyLogin skips its check.
     */
    public void doLoginSSO(String token) {
        isOriginalLogin = false;
        doLogin(OidcCredentialUtil.getOidcUsername(), token);
    }
    
    /**
     * Hides any old error and starts the worker. Because execute returns at once, the busy view is
     * shown before the login has finished.
     */
    public void doLogin(String username, String password) {
        errorPane.setVisible(false);

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() {
                boolean error = false;

                try {
                    // The URL is read from the text field when the worker runs, so any edit the
                    // user made after initialize is used.
                    String desiredServerUrl = serverName.getText();
                    client = new Client(desiredServerUrl, PlatformUI.HTTPS_PROTOCOLS, PlatformUI.HTTPS_CIPHER_SUITES);
                    // The global server URL is set before the login is tried, so it holds the last
                    // URL attempted even when the login fails.
                    PlatformUI.SERVER_URL = desiredServerUrl;

                    LoginStatus status = null;
                    try {
                        Map<String, List<String>> customHeaders = new HashMap<>();
                        customHeaders.put("X-Solvelix-Server-Url", Collections.singletonList(PlatformUI.SERVER_URL));
                        UserServletInterface userServlet = client.getServlet(UserServletInterface.class, null, customHeaders);
                        status = userServlet.login(username, password);
                    } catch (ClientException e) {
                        e.printStackTrace();

                        if (e instanceof UnauthorizedException) {
                            UnauthorizedException ue = (UnauthorizedException) e;
                            if (ue.getResponse() != null && ue.getResponse() instanceof LoginStatus) {
                                status = (LoginStatus) ue.getResponse();
                            }
                        }
                    }

                    // Only SUCCESS and SUCCESS_GRACE_PERIOD count as success. A null status or any
                    // other status is an error unless the multi-factor step below turns it into a
                    // success.
                    if (status == null || (status.getStatus() != LoginStatus.Status.SUCCESS && status.getStatus() != LoginStatus.Status.SUCCESS_GRACE_PERIOD)) {
                        error = true;

                        // An ExtendedLoginStatus with a non-blank plugin class name is handled by
                        // loading that class reflectively and creating it through its no-argument
                        // constructor. A class that cannot be loaded or cast ends in the Throwable
                        // handler with the generic message.
                        if (status instanceof ExtendedLoginStatus && StringUtils.isNotBlank(((ExtendedLoginStatus) status).getClientPluginClass())) {
                            Class<?> clientPluginClass = Class.forName(((ExtendedLoginStatus) status).getClientPluginClass());
                            MultiFactorAuthenticationClientPlugin clientPlugin = (MultiFactorAuthenticationClientPlugin) clientPluginClass.newInstance();

                            // The plugin authenticates the username the server returned, if that
                            // is non-null, and otherwise the one that was typed.
                            String authenticationUsername = Objects.toString(status.getUpdatedUsername(), username);
                            // The plugin's returned status replaces the old one. If that status is
                            // null or not a success, error stays true and its message, or the
                            // generic one, is shown.
                            status = clientPlugin.authenticate(CustomLoginPanel.this, client, authenticationUsername, status);
                            if (status != null && (status.getStatus() == LoginStatus.Status.SUCCESS || status.getStatus() == LoginStatus.Status.SUCCESS_GRACE_PERIOD)) {
                                // A login completed by the plugin goes through the same
                                // local-login check as a direct success.
                                error = !verifyLogin();
                                if (error) {
                                    logout();
                                    // Replaces the successful status, after logging out, so that
                                    // the error area shows why a session the server accepted was
                                    // refused.
                                    status = new LoginStatus(LoginStatus.Status.FAIL, "Local login is disabled. Please sign in using Single Sign-On (SSO).");
                                }
                            }
                        }
                    } else {
                        error = !verifyLogin();
                        if (error) {
                            logout();
                            status = new LoginStatus(LoginStatus.Status.FAIL, "Local login is disabled. Please sign in using Single Sign-On (SSO).");
                        }
                    }

                    // handleSuccess returns false when the user declines the login banner or the
                    // first-login dialog. In that case the panel is hidden first so that
                    // initialize passes its isVisible guard, then it is shown again with empty
                    // credentials.
                    if (!error) {
                        boolean cancel = !handleSuccess(status);
                        if (cancel) {
                            CustomLoginPanel.this.setVisible(false);
                            CustomLoginPanel.this.initialize(PlatformUI.SERVER_URL, PlatformUI.CLIENT_VERSION, "", "");
                        }
                    } else if (status != null) {
                        errorTextArea.setText(status.getMessage());
                    } else {
                        errorTextArea.setText(ERROR_MESSAGE);
                    }
                } catch (Throwable t) {
                    error = true;
                    errorTextArea.setText(ERROR_MESSAGE);
                    t.printStackTrace();
                }

                // Returns to the form. The message has already been placed in the error area by
                // the branches above.
                if (error) {
                    errorPane.setVisible(true);
                    loggingIn.setVisible(false);
                    loginMain.setVisible(true);
                    loginProgress.setIndeterminate(false);
                    passwordField.grabFocus();
                }
                return null;
            }

            // With OIDC enabled, a username/password login must be allowed by the server for this user
            private boolean verifyLogin() {
                if (!oidcProperties.isEnabled() || !isOriginalLogin) {
                    return true;
                }
                try {
                    Integer userId = client.getCurrentUser().getId();
                    OIDCServletInterface servlet = client.getServlet(OIDCServletInterface.class);
                    return servlet.verifyLoginForUi(userId);
                } catch (ClientException ex) {
                    return false;
                }
            }

            // Errors during logout are ignored, so the refusal message is still shown.
            private void logout() {
                try {
                    client.logout();
                } catch (ClientException ignored) {
                }
            }

            // Loads server-wide display settings into PlatformUI, creates the main window, then
            // runs the first-login, password and notification steps. It returns false only when
            // the user cancels the banner or the first-login dialog.
            private boolean handleSuccess(LoginStatus status) throws ClientException {
                try {
                    // If fetching the public settings fails, only SERVER_NAME is cleared; the
                    // banner, environment name and background color are skipped.
                    PublicServerSettings serverSettings = client.getPublicServerSettings();

                    // The banner must be accepted before the login goes on. Acceptance is then
                    // recorded on the server for the current user.
                    if (serverSettings.getLoginNotificationEnabled()) {
                        CustomBannerPanelDialog bannerDialog = new CustomBannerPanelDialog(LoginPanelProvider.getInstance(), "Login Notification", serverSettings.getLoginNotificationMessage());
                        if (!bannerDialog.isAccepted()) {
                            return false;
                        }
                        client.setUserNotificationAcknowledged(client.getCurrentUser().getId());
                    }

                    String environmentName = serverSettings.getEnvironmentName();
                    // A blank environment name keeps whatever value PlatformUI already held,
                    // unlike the server name below, which is cleared.
                    if (!StringUtils.isBlank(environmentName)) {
                        PlatformUI.ENVIRONMENT_NAME = environmentName;
                    }

                    String serverNameTemp = serverSettings.getServerName();
                    if (!StringUtils.isBlank(serverNameTemp)) {
                        PlatformUI.SERVER_NAME = serverNameTemp;
                    } else {
                        PlatformUI.SERVER_NAME = null;
                    }

                    Color defaultBackgroundColor = serverSettings.getDefaultAdministratorBackgroundColor();
                    if (defaultBackgroundColor != null) {
                        PlatformUI.DEFAULT_BACKGROUND_COLOR = defaultBackgroundColor;
                    }
                } catch (ClientException e) {
                    PlatformUI.SERVER_NAME = null;
                }

                try {
                    // The database name is taken from the server's about map; a blank or missing
                    // value clears the global.
                    String db = (String) client.getAbout().get("database");
                    if (!StringUtils.isBlank(db)) {
                        PlatformUI.SERVER_DATABASE = db;
                    } else {
                        PlatformUI.SERVER_DATABASE = null;
                    }
                } catch (ClientException e) {
                    PlatformUI.SERVER_DATABASE = null;
                }

                try {
                    // Each array is stored as returned, so a key missing from the map leaves that
                    // global null.
                    Map<String, String[]> protocolsAndCipherSuites = client.getProtocolsAndCipherSuites();
                    PlatformUI.SERVER_HTTPS_SUPPORTED_PROTOCOLS = protocolsAndCipherSuites.get("supportedProtocols");
                    PlatformUI.SERVER_HTTPS_ENABLED_CLIENT_PROTOCOLS = protocolsAndCipherSuites.get("enabledClientProtocols");
                    PlatformUI.SERVER_HTTPS_ENABLED_SERVER_PROTOCOLS = protocolsAndCipherSuites.get("enabledServerProtocols");
                    PlatformUI.SERVER_HTTPS_SUPPORTED_CIPHER_SUITES = protocolsAndCipherSuites.get("supportedCipherSuites");
                    PlatformUI.SERVER_HTTPS_ENABLED_CIPHER_SUITES = protocolsAndCipherSuites.get("enabledCipherSuites");
                } catch (ClientException ignored) {
                }

                // The server's updated username, when present, takes priority over the one typed
                // in.
                PlatformUI.USER_NAME = StringUtils.defaultString(status.getUpdatedUsername(), username);

                // The status label is updated even though the login window is about to be hidden.
                setStatus("Authenticated...");
                // Created before PlatformUI.SOLVELIX_FRAME is read below.
                new Solvelix(client);

                // The login window is hidden before any first-login, password or notification
                // dialog opens.
                CustomLoginPanel.this.setVisible(false);
                User currentUser = PlatformUI.SOLVELIX_FRAME.getCurrentUser(PlatformUI.SOLVELIX_FRAME);
                Properties userPreferences = new Properties();
                // Only these four preference keys are requested for the current user.
                Set<String> names = new HashSet<String>();
                names.add("firstlogin");
                names.add("checkForNotifications");
                names.add("showNotificationPopup");
                names.add("archivedNotifications");
                try {
                    userPreferences = client.getUserPreferences(currentUser.getId(), names);
                    String firstLogin = userPreferences.getProperty("firstlogin");

                    // A missing "firstlogin" value counts as a first login. Otherwise
                    // BooleanUtils.toBoolean decides, so "true", "yes" and "on" all count.
                    if (firstLogin == null || BooleanUtils.toBoolean(firstLogin)) {
                        // Only the user with id 1 gets fields pre-filled from the local Java
                        // Preferences store, which is keyed by the main window class's package.
                        if (currentUser.getId() == 1) {
                            Preferences prefs = Preferences.userNodeForPackage(Solvelix.class);
                            String userLoginInfo = prefs.get("userLoginInfo", null);
                            if (userLoginInfo != null) {
                                // The stored value must hold 11 comma-separated fields in the
                                // order read below. A field containing a comma shifts the rest.
                                // A negative limit keeps trailing empty fields.
                                String[] loginInfo = userLoginInfo.split(",", -1);
                                currentUser.setUsername(loginInfo[0]);
                                currentUser.setFirstName(loginInfo[1]);
                                currentUser.setLastName(loginInfo[2]);
                                currentUser.setEmail(loginInfo[3]);
                                currentUser.setCountry(loginInfo[4]);
                                currentUser.setStateTerritory(loginInfo[5]);
                                currentUser.setPhoneNumber(loginInfo[6]);
                                currentUser.setOrganization(loginInfo[7]);
                                currentUser.setRole(loginInfo[8]);
                                currentUser.setIndustry(loginInfo[9]);
                                currentUser.setDescription(loginInfo[10]);
                            }
                        }

                        // Cancelling the first-login dialog makes handleSuccess return false,
                        // which sends the user back to the login form.
                        if (!new FirstLoginDialog(currentUser).getResult()) {
                            return false;
                        }
                    } else if (status.getStatus() == LoginStatus.Status.SUCCESS_GRACE_PERIOD) {
                        new ChangePasswordDialog(currentUser, status.getMessage());
                    }

                    String checkForNotifications = userPreferences.getProperty("checkForNotifications");

                    // The notification check runs unless the preference is set to false; a missing
                    // value counts as enabled.
                    if (checkForNotifications == null || BooleanUtils.toBoolean(checkForNotifications)) {
                        Set<String> archivedNotifications = new HashSet<String>();
                        String archivedNotificationsStr = userPreferences.getProperty("archivedNotifications");
                        if (archivedNotificationsStr != null) {
                            // Notifications the user archived are stored as an XML-serialized Set
                            // and are passed along so the count can take them into account.
                            archivedNotifications = (Set<String>) ObjectXMLSerializer.getInstance().deserialize(archivedNotificationsStr, Set.class);
                        }
                        
                        // The count comes from an outside notification service and is shown on the
                        // main window's task name.
                        int count = ConnectServiceUtil.getNotificationCount(PlatformUI.SERVER_ID, PlatformUI.SERVER_VERSION, LoadedExtensions.getInstance().getExtensionVersions(), archivedNotifications, PlatformUI.HTTPS_PROTOCOLS, PlatformUI.HTTPS_CIPHER_SUITES);
                        PlatformUI.SOLVELIX_FRAME.updateNotificationTaskName(count);
                        
                        String showNotificationPopup = userPreferences.getProperty("showNotificationPopup");
                        // The popup opens only when it is not turned off and at least one
                        // notification is pending.
                        if ((showNotificationPopup == null || BooleanUtils.toBoolean(showNotificationPopup)) && count > 0) {
                            new NotificationDialog();
                        } 
                    }

                } catch (ClientException e) {
                    PlatformUI.SOLVELIX_FRAME.alertThrowable(PlatformUI.SOLVELIX_FRAME, e);
                }

                PlatformUI.SOLVELIX_FRAME.sendUsageStatistics();
                return true;
            }

            // Left empty because every follow-up step, success or failure, already runs inside
            // doInBackground.
            @Override
            public void done() {
            }
        };

        worker.execute();

        loggingIn.setVisible(true);
        loginMain.setVisible(false);
        loginProgress.setIndeterminate(true);
    }

    /**
     * Exits the JVM immediately with status 0.
     */
    private void closeButtonActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    /**
     * Uses its own temporary Client, not the client field. A null parse result, a non-empty error
     * field, a ClientException or any Throwable all lead to OIDCProperties.getDefault(), so an
     * unreachable server still lets the form appear.
     */
    private OIDCProperties loadOIDCProperties(String serverUrl) {
        try {
            Client client = new Client(serverUrl, PlatformUI.HTTPS_PROTOCOLS, PlatformUI.HTTPS_CIPHER_SUITES);
            try {
                OIDCServletInterface servlet = client.getServlet(OIDCServletInterface.class);
                OidcPublicConfigResponse publicConfig = JsonUtils.fromJson(
                    servlet.getPublicConfig(), OidcPublicConfigResponse.class);
                if (publicConfig == null) {
                    return OIDCProperties.getDefault();
                }
                if (publicConfig.getError() != null && !publicConfig.getError().isEmpty()) {
                    return OIDCProperties.getDefault();
                }
                return OIDCProperties.fromPublicConfig(publicConfig);
            } catch (ClientException ex) {
                ex.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return OIDCProperties.getDefault();
    }
}
