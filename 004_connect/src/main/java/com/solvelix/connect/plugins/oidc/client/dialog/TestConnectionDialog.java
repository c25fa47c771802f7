package com.solvelix.connect.plugins.oidc.client.dialog;

import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.SolvelixDialog;
import com.solvelix.connect.client.ui.UIConstants;
import com.solvelix.connect.plugins.oidc.client.login.LoopbackBootstrap;
import com.solvelix.connect.plugins.oidc.client.login.OidcLoginHandler;
import com.solvelix.connect.plugins.oidc.client.service.OIDCServiceClient;
import com.solvelix.connect.plugins.oidc.client.util.OAuthLoopbackReceiver;
import com.solvelix.connect.plugins.oidc.client.util.PkceUtil;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.HttpOidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryInfo;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog that performs an OAuth 2.0 / OIDC connectivity test using PKCE + Loopback.
 *
 * <p>The dialog:
 * <ul>
 *   <li>Starts a loopback receiver to capture the OAuth redirect code</li>
 *   <li>Resolves the issuer's OIDC discovery document</li>
 *   <li>Builds the PKCE-capable authorization URL</li>
 *   <li>Opens the user's default browser for authentication</li>
 *   <li>Receives the authorization code and completes the token exchange server-side</li>
 * </ul>
 *
 * <p>All long-running work runs on a background {@link SwingWorker} to keep the Swing EDT
 * responsive.</p>
 */
public class TestConnectionDialog extends SolvelixDialog {

    /** OIDC properties used to configure the test flow. */
    private final OIDCProperties properties;

    /** Provider used to resolve the OIDC discovery document for the configured issuer. */
    private final OidcDiscoveryProvider discoveryProvider;

    // ------------------------------ Swing Components ------------------------------

    private JLabel statusLabel;
    private JProgressBar progress;
    private JTextArea outputArea;      
    private JTextArea claimsArea;      
    private JTextArea accessClaimsArea;  
    private JButton cancelButton;
    private JButton closeButton;

    // ------------------------------ Runtime State ------------------------------

    /** Volatile reference to the active loopback receiver/bootstrap objects. */
    private volatile OAuthLoopbackReceiver.Started started;

    /** Background worker performing the flow off the Swing EDT. */
    private SwingWorker<Void, String> worker;

	private Frame parent;

    /**
     * Creates and shows the dialog.
     *
     * @param parent parent frame used to center this dialog
     * @param properties OIDC configuration used for the test
     */
    public TestConnectionDialog(Frame parent, OIDCProperties properties) {
        super(parent, true);
        this.parent = parent;
        this.properties = properties;
        this.discoveryProvider = HttpOidcDiscoveryProvider.create(properties.getIssuer());

        initComponents();
        initLayout();

        startWorker();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("OIDC Test Connection");
        setPreferredSize(new Dimension(600, 600));
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Initializes UI components, wires basic actions, and applies shared styling.
     */
    private void initComponents() {
        // Apply shared UI theme background for consistency with other panels
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        statusLabel = new JLabel("Ready");
        progress = new JProgressBar();

        outputArea = new JTextArea();

        // Claims area for pretty JSON display
        claimsArea = new JTextArea();
        claimsArea.setEditable(false);
        claimsArea.setLineWrap(true);
        claimsArea.setWrapStyleWord(true);
        claimsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        claimsArea.setBackground(UIConstants.BACKGROUND_COLOR);
        claimsArea.setText("");   // start empty

        // Access Token claims area (optional, for debugging)
        accessClaimsArea = new JTextArea();
        accessClaimsArea.setEditable(false);
        accessClaimsArea.setLineWrap(true);
        accessClaimsArea.setWrapStyleWord(true);
        accessClaimsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        accessClaimsArea.setBackground(UIConstants.BACKGROUND_COLOR);
        accessClaimsArea.setText("");   // start empty

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelRun());

        closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        closeButton.setEnabled(false);

        // Window close button behaves like "Cancel" while running,
        // and like "Close" once the worker is done.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (worker != null && !worker.isDone()) {
                    cancelRun();
                } else {
                    dispose();
                }
            }
        });
    }

    /**
     * Builds and arranges the layout (status panel, output area, and button bar).
     */
    private void initLayout() {
        // Root section column layout: status + flow + claims (each section grows).
        setLayout(new MigLayout("insets 12, fill", "[grow]", "[]10[grow]10[grow]10[]"));

        JPanel statusPanel = new JPanel(new MigLayout("insets 6, fillx", "[grow]", "[]8[]"));
        statusPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        statusPanel.setBorder(BorderFactory.createTitledBorder("Connection Status"));
        statusPanel.add(statusLabel, "growx, wrap");
        progress.setIndeterminate(true);
        statusPanel.add(progress, "growx");

        outputArea.setEditable(false);
        outputArea.setLineWrap(true);
        outputArea.setWrapStyleWord(true);
        outputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        outputArea.setBackground(UIConstants.BACKGROUND_COLOR);

        JScrollPane scrollPane = new JScrollPane(outputArea);
        scrollPane.setBorder(BorderFactory.createTitledBorder("OIDC Flow"));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(UIConstants.BACKGROUND_COLOR);
        scrollPane.setBackground(UIConstants.BACKGROUND_COLOR);

        // Claims panel: ID Token claims + Access Token claims (stacked).
        JPanel claimsPanel = new JPanel(
        	    new MigLayout("insets 0, fill", "[grow]", "[grow]8[grow]")
        	);
        claimsPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        claimsPanel.setBorder(BorderFactory.createTitledBorder("Claims"));

        // Section 1: ID Token Claims
        JScrollPane idClaimsScroll = new JScrollPane(claimsArea);
        idClaimsScroll.setBorder(BorderFactory.createTitledBorder("ID Token Claims"));
        idClaimsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        idClaimsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        idClaimsScroll.getViewport().setBackground(UIConstants.BACKGROUND_COLOR);
        idClaimsScroll.setBackground(UIConstants.BACKGROUND_COLOR);

        // Section 2: Access Token Claims (Optional)
        JScrollPane accessClaimsScroll = new JScrollPane(accessClaimsArea);
        accessClaimsScroll.setBorder(BorderFactory.createTitledBorder("Access Token Claims (Optional)"));
        accessClaimsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        accessClaimsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        accessClaimsScroll.getViewport().setBackground(UIConstants.BACKGROUND_COLOR);
        accessClaimsScroll.setBackground(UIConstants.BACKGROUND_COLOR);

        claimsPanel.add(idClaimsScroll, "grow, wrap");
        claimsPanel.add(accessClaimsScroll, "grow");

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        buttonPanel.add(cancelButton);
        buttonPanel.add(closeButton);

        add(statusPanel, "growx, wrap");
        add(scrollPane, "grow, h 200, wrap");
        add(claimsPanel, "grow,  h 300, wrap");
        add(buttonPanel, "growx");
    }

    /**
     * Starts the test flow on a background worker to keep the Swing UI responsive.
     */
    private void startWorker() {
        worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() {
                runTestFlow();
                return null;
            }

            @Override
            protected void done() {
                progress.setIndeterminate(false);
                cancelButton.setEnabled(false);
                closeButton.setEnabled(true);

                try {
                    get(); // surfaces exceptions from doInBackground()
                    setStatus("Done.");
                } catch (Exception ex) {
                    setStatus("Failed.");
                    append("\nERROR: " + ex.getMessage());
                } finally {
                    cleanupStarted();
                }
            }
        };
        worker.execute();
    }

    /**
     * Executes the OIDC discovery + PKCE + loopback callback flow.
     *
     * <p>Failures are rethrown wrapped in a {@link RuntimeException} so the worker reports
     * an error outcome; on cancellation the flow returns early.</p>
     */
    private void runTestFlow() {
        String state = null;
        String codeVerifier = null;
        String nonce = null;

        try {
            // 1) Start loopback listener first
            setStatus("Starting loopback listener...");
            started = LoopbackBootstrap.startOnFirstAvailable(properties.getRedirectUris(), OidcLoginHandler.CALLBACK_TIMEOUT_SECONDS);
            String redirectUri = started.redirectUri.toString();
            append("Redirect URI: " + redirectUri);
            if (isCancelled()) return;

            // 2) Discovery
            setStatus("Running discovery...");
            OidcDiscoveryInfo disco = discoveryProvider.get();
            URI authz = new URI(disco.authorizationEndpoint);

            append("authorization_endpoint: " + disco.authorizationEndpoint);
            if (!"https".equalsIgnoreCase(authz.getScheme())) {
                throw new IllegalStateException("authorization_endpoint must be https");
            }
            if (isCancelled()) return;

            // 3) PKCE + state + nonce
            setStatus("Generating PKCE/state/nonce...");
            codeVerifier = PkceUtil.generateCodeVerifier();
            String codeChallenge = PkceUtil.generateCodeChallenge(codeVerifier);
            state = UUID.randomUUID().toString();
            nonce = PkceUtil.generateUrlSafeRandom();

            String clientId = properties.getClientId();
            String scopes = properties.getScopes();

            String authUrl = buildAuthUrl(
                    authz.toString(), clientId, redirectUri, scopes, codeChallenge, state, nonce
            );

            append("\nAuthorization URL:\n" + authUrl);
            if (isCancelled()) return;

            // 4) Open browser
            setStatus("Opening browser...");
            openBrowser(authUrl);
            if (isCancelled()) return;

            // 5) Await loopback redirect
            setStatus("Waiting for callback...");
            OAuthLoopbackReceiver.Result res = started.receiver.await();
            if (isCancelled()) return;

            if (res.error != null) {
                throw new IllegalStateException("Authorization error: " + res.error);
            }
            if (res.code == null || res.code.isBlank()) {
                throw new IllegalStateException("No authorization code returned.");
            }
            if (!state.equals(res.state)) {
                throw new IllegalStateException("State mismatch.");
            }

            append("\n✔ Authorization code received.");
            append("code=" + res.code);
            if (!verifyOIDCToken(res.code, codeVerifier, redirectUri, state, nonce)) {
                throw new IllegalStateException("The server-side token test failed.");
            }
            setStatus("Success (prototype).");

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (started != null) {
            	try {
            	    Thread.sleep(1500); // wait ~ 1.5 seconds 
            	} catch (InterruptedException ignored) {}
                cleanupStarted();
            }
        }
    }
    


    /**
     * Validates the authorization code by exchanging it for tokens server-side.
     *
     * @param authCode the authorization code received from the loopback
     * @param codeVerifier PKCE code verifier
     * @param redirectUri redirect URI used in authorization request
     * @param state state value used in auth request
     * @param nonce nonce value used in auth request
     * @return true when the server validated the tokens
     */
    private boolean verifyOIDCToken(String authCode, String codeVerifier, String redirectUri, String state, String nonce)
    {
        String issuerUrl = discoveryProvider.issuer();
        String clientId = properties.getClientId();
        String clientSecret = properties.getClientSecret();
        
        // Runs on the worker thread: the components are changed on the EDT.
        setStatus("Running OIDC connection test...");
        SwingUtilities.invokeLater(() -> {
            progress.setIndeterminate(true);
            // Clear previous claims display
            claimsArea.setText("");
        });

        append("Issuer: " + issuerUrl);
        append("Client ID: " + clientId);
        append("Redirect URI: " + redirectUri);
        append("Exchanging authorization code...");

        try {
            Properties props = OIDCServiceClient.getInstance().runOidcConnectionTest(
                    issuerUrl,
                    clientId,
                    clientSecret,
                    authCode,
                    codeVerifier,
                    redirectUri,
                    nonce,
                    state);

            boolean ok = Boolean.parseBoolean(props.getProperty("ok", "false"));

            if (ok) {
                setStatus("OIDC connection test successful");
                SwingUtilities.invokeLater(() -> progress.setIndeterminate(false));
                
                append("Token exchange successful");
                append("ID Token validated successfully");

                // Display ID Token claims in pretty JSON format
                String idClaimsJson = props.getProperty("id.claims.json", "");
                SwingUtilities.invokeLater(() -> {
                    claimsArea.setText(idClaimsJson);
                    claimsArea.setCaretPosition(0); // Scroll to top
                });

                // Display Access Token status and claims if available
                String accessTokenStatus = props.getProperty("access.token.status", "not_present");
                if ("validated".equals(accessTokenStatus)) {
                    append("Access Token validated successfully");
                    String accessClaimsJson = props.getProperty("access.claims.json", "");
                    SwingUtilities.invokeLater(() -> {
                        accessClaimsArea.setText(accessClaimsJson);
                        accessClaimsArea.setCaretPosition(0); // Scroll to top
                    });
                } else {
                    append("Access Token: " + accessTokenStatus);
                    SwingUtilities.invokeLater(() -> {
                        accessClaimsArea.setText("Access Token: " + accessTokenStatus);
                        accessClaimsArea.setCaretPosition(0);
                    });
                }

            } else {
                setStatus("OIDC connection test failed");

                String errCode = props.getProperty("error.code", "UNKNOWN_ERROR");
                String message = props.getProperty("message", "OIDC test failed.");

                append("ERROR [" + errCode + "]: " + message);
                SwingUtilities.invokeLater(() -> {
                    progress.setIndeterminate(false);
                    claimsArea.setText("");
                    claimsArea.setCaretPosition(0);
                    accessClaimsArea.setText("");
                    accessClaimsArea.setCaretPosition(0);
                });
            }
            return ok;

        } catch (Exception e) {
            SwingUtilities.invokeLater(() -> progress.setIndeterminate(false));
            setStatus("OIDC connection test error");
            append("Exception: " + e.getMessage());
            return false;
        }
    }

    

    /**
     * @return true if the background worker has been cancelled.
     */
    private boolean isCancelled() {
        return worker != null && worker.isCancelled();
    }

    /**
     * Cancels the running test flow and tears down loopback resources.
     */
    private void cancelRun() {
        setStatus("Cancelling...");

        if (worker != null) {
            worker.cancel(true);
        }

        // Tear down the listener immediately.
        cleanupStarted();

        cancelButton.setEnabled(false);
        closeButton.setEnabled(true);
    }

    /**
     * Closes/releases loopback listener resources held from this dialog run.
     */
    private void cleanupStarted() {
        OAuthLoopbackReceiver.Started s = started;
        started = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Updates the status label on the Swing EDT.
     *
     * @param s status text
     */
    private void setStatus(String s) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(s));
    }

    /**
     * Appends a line of text to the output area on the Swing EDT.
     *
     * @param s text to append
     */
    private void append(String s) {
        SwingUtilities.invokeLater(() -> {
            outputArea.append(s);
            outputArea.append("\n");
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        });
    }

    /**
     * Builds the authorization URL for the OIDC authorization endpoint (PKCE + code flow).
     *
     * @param authorizationEndpoint discovered authorization endpoint
     * @param clientId OIDC client identifier
     * @param redirectUri loopback redirect URI
     * @param scopes configured scopes
     * @param codeChallenge PKCE code challenge (S256)
     * @param state OAuth state parameter
     * @param nonce OIDC nonce parameter
     * @return fully-qualified authorization URL
     */
    private static String buildAuthUrl(
            String authorizationEndpoint,
            String clientId,
            String redirectUri,
            String scopes,
            String codeChallenge,
            String state,
            String nonce)
    {
        StringBuilder sb = new StringBuilder(authorizationEndpoint);
        sb.append(sb.indexOf("?") >= 0 ? "&" : "?");
        sb.append("response_type=code");
        sb.append("&client_id=").append(URLEncoder.encode(clientId, StandardCharsets.UTF_8));
        sb.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8));
        sb.append("&scope=").append(URLEncoder.encode(scopes, StandardCharsets.UTF_8));
        sb.append("&code_challenge=").append(URLEncoder.encode(codeChallenge, StandardCharsets.UTF_8));
        sb.append("&code_challenge_method=S256");
        sb.append("&state=").append(URLEncoder.encode(state, StandardCharsets.UTF_8));
        sb.append("&nonce=").append(URLEncoder.encode(nonce, StandardCharsets.UTF_8));
        return sb.toString();
    }

    /**
     * Opens the authorization URL in the user's default browser.
     *
     * @param url fully-qualified authorization URL
     */
    private void openBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                append("Desktop browsing not supported. Copy/paste the URL above.");
            }
        } catch (Exception e) {
            append("Failed to open browser automatically. Copy/paste the URL above.");
            append("Error: " + e.getMessage());
        }
    }
}
