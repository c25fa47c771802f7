/*
 * Drives the OIDC plugin's Administrator UI end to end. A mock identity provider and a host server
 * are started once for the class, and each test puts its settings into the shared OIDCController
 * with init or update before opening any window. Swing is touched only through onEdt, which runs
 * work on the event thread and hands back the result or exception; click posts presses later so
 * modal dialogs do not block, and waitFor polls until the UI catches up. An HttpClient plays the
 * browser, fetching the authorization URL the UI shows and following the redirect to the loopback
 * receiver at redirectUri.
 */
package com.solvelix.connect.plugins.oidc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.ui.AbstractLoginPanel;
import com.solvelix.connect.client.ui.Frame;
import com.solvelix.connect.client.ui.LoginPanelProvider;
import com.solvelix.connect.client.ui.PlatformUI;
import com.solvelix.connect.client.ui.Solvelix;
import com.solvelix.connect.client.ui.UIConstants;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.plugins.oidc.client.panel.OIDCSettingPanel;
import com.solvelix.connect.plugins.oidc.server.controller.OIDCController;
import com.solvelix.connect.plugins.oidc.server.plugin.OIDCAuthorizationPlugin;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.server.controllers.ExtensionController;
import com.solvelix.connect.server.host.HostServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import stubs.idp.LocalIdentityProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Administrator side of SSO (settings tab, test dialog, login window) against the host server and the
 * identity provider. The plugin's init refuses without a licence, so the test begins behind the check: it
 * sets the controller up itself and lets the host ask the plugin at login, as it asks a started plugin.
 */
class OidcAdministratorTest {

    /**
     * The same name keys the host's plugin map and the plugin properties in ExtensionController.
     */
    private static final String PLUGIN = "OIDC Authentication";
    private static final String CLIENT_ID = "solvelix-admin";
    /**
     * Compared with the login window's error text character for character.
     */
    private static final String LOCAL_LOGIN_DISABLED = "Local login is disabled. Please sign in using Single Sign-On (SSO).";

    private static MockOAuth2Server idp;
    private static HostServer server;
    private static HttpClient browser;
    private static String issuer;
    private static String serverUrl;
    private static String redirectUri;
    /**
     * The controller is a singleton, so each test's init or update replaces the settings left by
     * the previous test.
     */
    private final OIDCController controller = OIDCController.getInstance();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        // Port 0 lets the identity provider pick any free port; the issuer URL then carries that
        // port.
        idp = LocalIdentityProvider.start(0, new File(System.getProperty("idp.dir")));
        issuer = idp.issuerUrl("default").toString();
        browser = HttpClient.newHttpClient();
        // Binding port 0 finds a free port, and try-with-resources closes the socket at once so
        // the loopback receiver can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            redirectUri = "http://127.0.0.1:" + free.getLocalPort() + "/callback";
        }
        Properties rbac = new Properties();
        // Two roles; with the default role r-view the settings tab preselects "Viewer", and its
        // combo box lists three items.
        rbac.setProperty("roles", "[{\"id\":\"r-dev\",\"name\":\"Developer\"},{\"id\":\"r-view\",\"name\":\"Viewer\"}]");
        ExtensionController.getInstance().setPluginProperties("Role-Based Access Control", rbac);
        server = new HostServer();
        // start(0) binds a free port and returns its number, which forms the URL every client and
        // window uses.
        serverUrl = "http://127.0.0.1:" + server.start(0);
        // The plugin is put straight into the host's private plugin map, so the host consults it
        // at login without going through the plugin's start-up.
        Field plugins = HostServer.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        ((Map<String, ServicePlugin>) plugins.get(server)).put(PLUGIN, new OIDCAuthorizationPlugin());
    }

    @AfterEach
    void closeMainWindow() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                // The login window is kept and reused by loginWindow in later tests; every other
                // window, the main frame included, is disposed after each test.
                if (window != LoginPanelProvider.getInstance()) {
                    window.dispose();
                }
            }
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        idp.shutdown();
    }

    /**
     * Baseline settings each test starts from; auto provisioning with role r-view lets new SSO
     * users log in and reach the main window.
     */
    private static OIDCProperties settings() {
        OIDCProperties p = new OIDCProperties();
        p.setEnabled(true);
        p.setIssuer(issuer);
        p.setClientId(CLIENT_ID);
        p.setClientSecret("secret");
        p.setRedirectUris(List.of(redirectUri));
        p.setUserAutoProvision(true);
        p.setUserDefaultRole("r-view");
        return p;
    }

    /** The OIDC tab of a new main window, once its first refresh has filled it. */
    private static OIDCSettingPanel openSettingsTab() throws Exception {
        // Logs in before the main window is built, because the Solvelix constructor takes a
        // logged-in client.
        Client client = new Client(serverUrl, null, null);
        client.login("admin", "admin");
        SwingUtilities.invokeAndWait(() -> new Solvelix(client));
        OIDCSettingPanel panel = onEdt(() -> find(PlatformUI.SOLVELIX_FRAME, OIDCSettingPanel.class, p -> true));
        assertNotNull(panel, "the Administrator shows no OIDC tab");
        // Blocks until the tab's first refresh from the server has set the issuer field.
        waitFor(() -> issuer.equals(field(panel, "Issuer:").getText()));
        return panel;
    }

    @Test
    void settingsTabRefreshesFromTheServerRefusesAnHttpIssuerAndSaves() throws Exception {
        controller.init(settings().toProperties());
        OIDCSettingPanel panel = openSettingsTab();
        onEdt(() -> {
            assertEquals(CLIENT_ID, field(panel, "Client ID:").getText());
            JComboBox<?> roles = (JComboBox<?>) next(panel, "Default Role:");
            assertEquals(3, roles.getItemCount());
            assertEquals("Viewer", String.valueOf(roles.getSelectedItem()));
            field(panel, "Issuer:").setText("http://localhost/insecure");
            return null;
        });
        // Snapshot taken before Save so the refused save can be shown to leave the stored
        // properties unchanged.
        Properties before = ExtensionController.getInstance().getPluginProperties(PLUGIN);
        click(PlatformUI.SOLVELIX_FRAME, "Save");
        JDialog error = waitForDialog("Error");
        assertNotNull(onEdt(() -> find(error, JLabel.class, l -> l.getText().equals("Issuer must start with https://"))));
        click(error, "OK");
        assertEquals(UIConstants.INVALID_COLOR, onEdt(() -> field(panel, "Issuer:").getBackground()));
        assertEquals(before, ExtensionController.getInstance().getPluginProperties(PLUGIN));

        onEdt(() -> {
            field(panel, "Issuer:").setText(issuer);
            field(panel, "Client ID:").setText("changed-client");
            return null;
        });
        click(PlatformUI.SOLVELIX_FRAME, "Save");
        // Save runs later on the event thread and over the server, so the test polls the
        // controller before reading the stored properties.
        waitFor(() -> "changed-client".equals(controller.getCurrentProperties().getClientId()));
        Properties saved = ExtensionController.getInstance().getPluginProperties(PLUGIN);
        assertEquals("changed-client", OIDCProperties.fromProperties(saved).getClientId());
        assertEquals(issuer, OIDCProperties.fromProperties(saved).getIssuer());
    }

    @Test
    void testDialogShowsTheClaimsAndAFailedServerTestAsFailed() throws Exception {
        controller.init(settings().toProperties());
        OIDCSettingPanel panel = openSettingsTab();

        click(panel, "Test Connection");
        JDialog dialog = waitForDialog("OIDC Test Connection");
        String authUrl = authorizationUrl(dialog);
        signIn(authUrl, "tester");
        waitFor(() -> "Done.".equals(find(dialog, JLabel.class, l -> true).getText()));
        // The second text area holds the ID token claims; they must contain the user name and the
        // nonce from the authorization URL.
        String claims = onEdt(() -> textAreas(dialog).get(1).getText());
        assertTrue(claims.contains("tester") && claims.contains(query(authUrl, "nonce")), claims);
        click(dialog, "Close");

        click(panel, "Test Connection");
        JDialog failing = waitForDialog("OIDC Test Connection");
        String failingUrl = authorizationUrl(failing);
        // Posts a forged code with the real state taken from the URL, so the code is the only
        // wrong value; the server test then fails with TOKEN_ERROR and shows no claims.
        browser.send(HttpRequest.newBuilder(URI.create(redirectUri + "?code=forged&state=" + query(failingUrl, "state"))).build(), BodyHandlers.ofString());
        waitFor(() -> "Failed.".equals(find(failing, JLabel.class, l -> true).getText()));
        assertTrue(onEdt(() -> textAreas(failing).get(0).getText()).contains("ERROR [TOKEN_ERROR]"));
        assertEquals("", onEdt(() -> textAreas(failing).get(1).getText()));
    }

    @Test
    void loginWindowLogsInWithAPasswordAndKeepsLocalLoginOutInExclusiveMode() throws Exception {
        OIDCProperties exclusive = settings();
        exclusive.setExclusiveMode(true);
        // Exclusive mode turns away the local admin/admin login with LOCAL_LOGIN_DISABLED.
        controller.init(exclusive.toProperties());
        JFrame login = loginWindow();
        JTextArea error = onEdt(() -> find(login, JTextArea.class, a -> true));
        typeCredentials(login, "admin", "admin");
        click(login, "Login");
        waitFor(() -> LOCAL_LOGIN_DISABLED.equals(error.getText()) && error.isShowing());

        // Let through by the server as a service account, but kept out of the Administrator.
        exclusive.setServiceAccountsApiEnabled(true);
        exclusive.setServiceAccountUsers(List.of("admin"));
        // update, not init, changes the running controller's settings between two logins.
        controller.update(exclusive.toProperties());
        onEdt(() -> {
            // The error is cleared first, so the next wait sees a new message and not the old one.
            error.setText("");
            return null;
        });
        click(login, "Login");
        waitFor(() -> LOCAL_LOGIN_DISABLED.equals(error.getText()) && error.isShowing());
        // loginWindow reset USER_NAME to null, so null here means no user got into the
        // Administrator.
        assertNull(PlatformUI.USER_NAME);

        controller.update(settings().toProperties());
        // User 1's first login is prefilled from the stored login info, whose last fields may be empty
        Preferences prefs = Preferences.userNodeForPackage(Solvelix.class);
        prefs.put("userLoginInfo", "admin,Ada,Lovelace,ada@example.org,,,,,,,");
        try {
            // With exclusive mode off, the same local login opens the main window after the First
            // Login dialog.
            assertMainWindowAfter(() -> click(login, "Login"), "admin");
        } finally {
            prefs.remove("userLoginInfo");
        }
    }

    @Test
    void ssoLoginThroughTheLoopbackReceiverOpensTheMainWindowAndAFailureGoesBackToTheForm() throws Exception {
        controller.init(settings().toProperties());
        JFrame login = loginWindow();
        click(login, "SSO Login");
        // The address the login window asked to open; its state parameter is echoed back with the
        // error.
        String refusedUrl = browserAddress();
        browser.send(HttpRequest.newBuilder(URI.create(redirectUri + "?error=access_denied&state=" + query(refusedUrl, "state"))).build(),
                BodyHandlers.ofString());
        JTextArea error = onEdt(() -> find(login, JTextArea.class, a -> true));
        // Waits until both the error is shown and the username field is visible again, meaning the
        // window returned to the form.
        waitFor(() -> error.getText().equals("SSO failed: Authorization error: access_denied") && field(login, "Username:").isShowing());

        // A random name makes each run a new user, so auto provisioning creates it and the First
        // Login dialog always appears.
        String user = "sso-" + UUID.randomUUID().toString().substring(0, 8);
        assertMainWindowAfter(() -> {
            click(login, "SSO Login");
            return signIn(browserAddress(), user);
        }, user);
    }

    /** The plugin's login window, opened the way the Administrator opens it, or shown again. */
    private static JFrame loginWindow() throws Exception {
        // The first call starts the Administrator through main; later calls re-initialize the
        // existing login panel instead of opening a second one.
        if (LoginPanelProvider.getInstance() == null) {
            Solvelix.main(new String[] { serverUrl });
            waitFor(() -> LoginPanelProvider.getInstance() != null && LoginPanelProvider.getInstance().isShowing());
        } else {
            onEdt(() -> {
                ((AbstractLoginPanel) LoginPanelProvider.getInstance()).initialize(serverUrl, "1", "", "");
                return null;
            });
        }
        // Cleared so that later checks on USER_NAME reflect only the login performed after this
        // call.
        PlatformUI.USER_NAME = null;
        return LoginPanelProvider.getInstance();
    }

    private static void typeCredentials(Container login, String username, String password) throws Exception {
        onEdt(() -> {
            field(login, "Username:").setText(username);
            field(login, "Password:").setText(password);
            return null;
        });
    }

    /** Runs the login, accepts the first-login welcome and checks that the main window opened for the user. */
    private static void assertMainWindowAfter(Callable<?> loginAction, String username) throws Exception {
        // Kept so the wait below can tell a new main frame from the one already open.
        Frame before = PlatformUI.SOLVELIX_FRAME;
        loginAction.call();
        click(waitForDialog("First Login"), "OK");
        // Success needs a new frame showing and the login window hidden.
        waitFor(() -> PlatformUI.SOLVELIX_FRAME != before && PlatformUI.SOLVELIX_FRAME.isShowing() && !LoginPanelProvider.getInstance().isShowing());
        assertEquals(username, PlatformUI.USER_NAME);
        assertNotNull(onEdt(() -> find(PlatformUI.SOLVELIX_FRAME, OIDCSettingPanel.class, p -> true)));
    }

    /** The address that the login window asked the desktop to open; this desktop has no browser, so it is shown. */
    private static String browserAddress() throws Exception {
        JDialog open = waitForDialog("Open in Browser");
        String url = onEdt(() -> find(open, JTextComponent.class, t -> true).getText());
        click(open, "OK");
        return url;
    }

    private static String authorizationUrl(JDialog dialog) throws Exception {
        waitFor(() -> textAreas(dialog).get(0).getText().contains("Authorization URL:\n"));
        return onEdt(() -> textAreas(dialog).get(0).getText()).replaceAll("(?s).*Authorization URL:\n(\\S+).*", "$1");
    }

    /** Signs in at the identity provider's form as a browser would and follows the redirect to the loopback receiver. */
    private static Object signIn(String authUrl, String username) throws Exception {
        URI authorize = URI.create(authUrl);
        // A GET for the sign-in form must succeed before the form is posted.
        assertEquals(200, browser.send(HttpRequest.newBuilder(authorize).build(), BodyHandlers.ofString()).statusCode());
        // The default HttpClient does not follow redirects, so the Location header of the form
        // post is read directly; the claims field is sent as an empty JSON object.
        String location = browser.send(HttpRequest.newBuilder(authorize).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("username=" + URLEncoder.encode(username, UTF_8) + "&claims=" + URLEncoder.encode("{}", UTF_8))).build(),
                BodyHandlers.ofString()).headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(redirectUri), location);
        // Following the redirect delivers code and state to the loopback receiver; the status is
        // returned as Object so the call can end a Callable.
        return browser.send(HttpRequest.newBuilder(URI.create(location)).build(), BodyHandlers.ofString()).statusCode();
    }

    private static String query(String url, String name) {
        // Takes the raw value of the first parameter match and URL-decodes it: "…?state=a%2Bb&x=1"
        // with name "state" gives "a+b"; if the name is absent the regex does not match and the
        // whole URL comes back decoded.
        return java.net.URLDecoder.decode(url.replaceAll(".*[?&]" + name + "=([^&]*).*", "$1"), UTF_8);
    }

    private static List<JTextArea> textAreas(Container root) {
        List<JTextArea> areas = new java.util.ArrayList<>();
        // ArrayList.add returns true, so the predicate is always false and find visits the whole
        // tree, adding each text area in depth-first order.
        find(root, JTextArea.class, a -> !areas.add(a)); // collects every one, in the order shown
        return areas;
    }

    /** The component beside a form label. */
    private static Component next(Container root, String label) {
        JLabel found = find(root, JLabel.class, l -> label.equals(l.getText()));
        Container parent = found.getParent();
        // Stops one short of the end because a label that is the last child has no neighbour; that
        // case reaches the AssertionError.
        for (int i = 0; i < parent.getComponentCount() - 1; i++) {
            if (parent.getComponent(i) == found) {
                return parent.getComponent(i + 1);
            }
        }
        // A label with no following component fails here; a label that is not found at all fails
        // earlier, at getParent.
        throw new AssertionError(label);
    }

    private static JTextComponent field(Container root, String label) {
        return (JTextComponent) next(root, label);
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Must be called off the event thread, since invokeAndWait waits for it. Checked
        // exceptions are passed back through failure; Errors such as failed assertions reach the
        // caller wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 tries 50 ms apart give about 20 seconds, plus the time each check takes on the event
        // thread.
        for (int i = 0; i < 400; i++) {
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static JDialog waitForDialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Titles are matched exactly; if several showing dialogs match, the last one in
                // Window.getWindows wins.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    found.set((JDialog) window);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Clicks the button later, as a user would: the click may open a modal dialog. (Null, to end a Callable.) */
    private static Object click(Container root, String text) throws Exception {
        AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        assertNotNull(button, text);
        // invokeLater keeps the test thread free: doClick on a button that opens a modal dialog
        // does not return until the dialog closes.
        SwingUtilities.invokeLater(button::doClick);
        return null;
    }

    /**
     * Depth-first, checking each child before its descendants, and returns the first match or
     * null; dialogs are separate windows, so searching a frame never reaches them.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
