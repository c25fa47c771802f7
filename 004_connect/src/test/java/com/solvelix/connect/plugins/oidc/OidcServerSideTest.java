/*
 * Exercises the server side of OIDC sign-in end to end against a local mock identity provider. A
 * one-time setup starts the provider, creates the HttpClient that plays the browser, and seeds the
 * RBAC plugin with two roles. Every test that uses the shared OIDCController singleton calls init
 * with fresh settings first, so configuration never leaks from one test into the next. signIn
 * drives the authorization-code flow with PKCE, state and nonce over HTTP and returns the login
 * fields, and password packs them into the credential that authorizeUser takes. The tests then
 * check the results through the controller, the servlet, the user store and the RBAC plugin's
 * properties.
 */
package com.solvelix.connect.plugins.oidc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.model.User;
import com.solvelix.connect.plugins.oidc.client.util.PkceUtil;
import com.solvelix.connect.plugins.oidc.server.controller.OIDCController;
import com.solvelix.connect.plugins.oidc.server.controller.OidcRuntime;
import com.solvelix.connect.plugins.oidc.server.plugin.OIDCAuthorizationPlugin;
import com.solvelix.connect.plugins.oidc.server.service.RBACService;
import com.solvelix.connect.plugins.oidc.server.servlet.OIDCServlet;
import com.solvelix.connect.plugins.oidc.shared.core.config.OidcConfig;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.HttpOidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.util.OidcCredentialUtil;
import com.solvelix.connect.plugins.oidc.shared.core.validate.OidcError;
import com.solvelix.connect.plugins.oidc.shared.dto.request.RunOidcConnectionTestRequest;
import com.solvelix.connect.plugins.oidc.shared.dto.response.OidcPublicConfigResponse;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.ExtensionController;
import com.solvelix.connect.server.controllers.UserController;
import com.solvelix.connect.util.ConnectionTestResponse;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import stubs.idp.LocalIdentityProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server side of SSO against the identity provider over HTTPS, behind the licence check. */
class OidcServerSideTest {

    private static final String CLIENT_ID = "solvelix-admin";
    /**
     * Must match the redirect URI the IdP returns in Location, because signIn checks that the
     * redirect starts with this string.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:8765/callback";
    /**
     * Name of the RBAC plugin; its plugin properties hold both the role list and the user-to-role
     * assignments.
     */
    private static final String RBAC = "Role-Based Access Control";

    private static MockOAuth2Server idp;
    private static HttpClient browser;
    private static String issuer;
    /**
     * A singleton shared by every test, so each test must call init (or update) before it
     * authorizes anyone.
     */
    private final OIDCController controller = OIDCController.getInstance();
    private final UserController users = ControllerFactory.getFactory().createUserController();

    @BeforeAll
    static void startIdentityProvider() throws Exception {
        // The IdP's data directory comes from the idp.dir system property, which the test run must
        // set.
        idp = LocalIdentityProvider.start(0, new File(System.getProperty("idp.dir")));
        // Every settings object and sign-in payload uses this exact string, and the trailing-slash
        // case in wrongIssuers relies on its form.
        issuer = idp.issuerUrl("default").toString();
        browser = HttpClient.newHttpClient(); // after the IdP has written the trust store
        Properties rbac = new Properties();
        // These role ids are the ones the tests expect: r-view is the default in settings(), and
        // r-dev is what the groups claim "developer" should yield.
        rbac.setProperty("roles", "[{\"id\":\"r-dev\",\"name\":\"Developer\"},{\"id\":\"r-view\",\"name\":\"Viewer\"}]");
        ExtensionController.getInstance().setPluginProperties(RBAC, rbac);
    }

    @AfterAll
    static void stopIdentityProvider() {
        idp.shutdown();
    }

    /** SSO settings, as the settings tab saves them. */
    private static OIDCProperties settings() {
        OIDCProperties p = new OIDCProperties();
        p.setEnabled(true);
        p.setIssuer(issuer);
        p.setClientId(CLIENT_ID);
        p.setClientSecret("secret");
        p.setRedirectUris(List.of(REDIRECT_URI));
        p.setUserAutoProvision(true);
        p.setUserDefaultRole("r-view");
        // With token roles on, test one expects a user whose groups claim holds "developer" to get
        // r-dev, while bob, who has no claims, falls back to the default r-view.
        p.setUserUseTokenRoles(true);
        return p;
    }

    /** Signs in at the IdP as a browser would (PKCE, state, nonce) and returns the login payload's fields. */
    private static Map<String, Object> signIn(String subject, String claimsJson) throws Exception {
        String verifier = PkceUtil.generateCodeVerifier();
        String state = UUID.randomUUID().toString();
        String nonce = PkceUtil.generateUrlSafeRandom();
        // Reads the authorization endpoint from the issuer's discovery document; the challenge is
        // the S256 hash of the verifier, and the verifier is kept for the payload so the token
        // exchange can prove it.
        URI authorize = URI.create(HttpOidcDiscoveryProvider.create(issuer).get().authorizationEndpoint + "?response_type=code&client_id=" + CLIENT_ID
                + "&redirect_uri=" + enc(REDIRECT_URI) + "&scope=" + enc("openid profile email") + "&code_challenge="
                + PkceUtil.generateCodeChallenge(verifier) + "&code_challenge_method=S256&state=" + state + "&nonce=" + nonce);
        // Loads the login page first, as a browser would, and expects it to answer 200.
        assertEquals(200, browser.send(HttpRequest.newBuilder(authorize).build(), BodyHandlers.ofString()).statusCode());
        // Posts the login form with the subject and the claims JSON; HttpClient does not follow
        // redirects by default, so the Location header carrying code and state can be read.
        String location = browser.send(HttpRequest.newBuilder(authorize).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("username=" + enc(subject) + "&claims=" + enc(claimsJson))).build(), BodyHandlers.ofString())
                .headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(REDIRECT_URI) && location.contains("state=" + state), location);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("v", 1);
        payload.put("grant_type", "authorization_code");
        payload.put("issuer", issuer);
        // The regex keeps only the value of the code parameter. For example,
        // ".../callback?code=ab%2Bc&state=x" gives "ab%2Bc", which decodes to "ab+c".
        payload.put("code", URLDecoder.decode(location.replaceAll(".*[?&]code=([^&]*).*", "$1"), UTF_8));
        payload.put("code_verifier", verifier);
        payload.put("redirect_uri", REDIRECT_URI);
        payload.put("state", state);
        payload.put("nonce", nonce);
        return payload;
    }

    private static String password(Map<String, Object> payload) throws Exception {
        // Turns the payload into JSON, then UTF-8 bytes, then unpadded base64url, then wraps it
        // with buildOidcPassword into the password form authorizeUser parses.
        return OidcCredentialUtil.buildOidcPassword(Base64.getUrlEncoder().withoutPadding().encodeToString(JsonUtils.toJson(payload).getBytes(UTF_8)));
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, UTF_8);
    }

    private static Map<?, ?> rbacUsers() throws Exception {
        // Assignments are stored as JSON under "users", mapping a user id written as a string to a
        // role id.
        return JsonUtils.fromJson(ExtensionController.getInstance().getPluginProperties(RBAC).getProperty("users"), Map.class);
    }

    @Test
    void ssoLoginProvisionsNewUsersWithTheTokenRoleOrTheDefaultRole() throws Exception {
        controller.init(settings().toProperties());
        // The random suffix keeps the username unique, so it cannot match a user created by an
        // earlier test or run.
        String name = "alice-" + UUID.randomUUID().toString().substring(0, 8);
        // The login name passed is the fixed OIDC username; the real identity comes from the
        // payload, and getUpdatedUsername reports the preferred_username.
        LoginStatus status = controller.authorizeUser(OidcCredentialUtil.getOidcUsername(), password(signIn("sub-" + name,
                "{\"preferred_username\":\"" + name + "\",\"email\":\"" + name + "@example.org\",\"groups\":[\"developer\"]}")));
        assertEquals(LoginStatus.Status.SUCCESS, status.getStatus(), status.getMessage());
        assertEquals(name, status.getUpdatedUsername());
        User alice = users.getUser(null, name);
        assertEquals(name + "@example.org", alice.getEmail());
        assertEquals("r-dev", rbacUsers().get(String.valueOf(alice.getId())));
        // Provisioning must be recorded in events.log under the solvelix.dataDir directory.
        String events = Files.readString(new File(System.getProperty("solvelix.dataDir"), "events.log").toPath());
        assertTrue(events.contains("OIDC Authentication - Create new user") && events.contains("username=" + name), events);

        String bob = "bob-" + UUID.randomUUID().toString().substring(0, 8);
        // With empty claims there is no preferred_username, so the expected username is the
        // subject itself.
        status = controller.authorizeUser(OidcCredentialUtil.getOidcUsername(), password(signIn(bob, "{}")));
        assertEquals(bob, status.getUpdatedUsername(), status.getMessage());
        assertEquals("r-view", rbacUsers().get(String.valueOf(users.getUser(null, bob).getId())));
    }

    @Test
    void exclusiveModeLeavesLocalLoginToTheEmergencyAdminAndServiceAccounts() throws Exception {
        OIDCProperties p = settings();
        p.setExclusiveMode(true);
        p.setExclusiveAllowEmergencyAdmin(true);
        p.setEmergencyAdminUsername("admin");
        p.setServiceAccountsApiEnabled(true);
        p.setServiceAccountUsers(List.of("svc-api"));
        controller.init(p.toProperties());
        // A null result means the controller leaves the login to the normal local check. "Admin"
        // against the configured "admin" shows the emergency admin name is matched without regard
        // to case.
        assertNull(controller.authorizeUser("Admin", "admin"));
        assertNull(controller.authorizeUser("svc-api", "pw"));
        LoginStatus refused = controller.authorizeUser("carol", "pw");
        assertEquals(LoginStatus.Status.FAIL, refused.getStatus());
        assertEquals("Local login is disabled. Please sign in using Single Sign-On (SSO).", refused.getMessage());
        // The service account must exist as a user so that its id can be looked up below.
        if (users.getUser(null, "svc-api") == null) {
            User svc = new User();
            svc.setUsername("svc-api");
            users.updateUser(svc);
        }
        // User id 1 may use the UI, while the service account is refused UI login even though its
        // password login is allowed.
        assertTrue(controller.verifyLoginForUi(1));
        assertFalse(controller.verifyLoginForUi(users.getUser(null, "svc-api").getId()));

        p.setExclusiveMode(false);
        // After update turns exclusive mode off, ordinary local users get null again, meaning they
        // are no longer refused.
        controller.update(p.toProperties());
        assertNull(controller.authorizeUser("carol", "pw"));
    }

    @Test
    void wrongIssuersAndTamperedPayloadsAreRefused() throws Exception {
        controller.init(settings().toProperties());
        Map<String, Object> payload = signIn("mallory", "{}");
        payload.put("issuer", "https://localhost:1/other");
        assertEquals("Issuer mismatch.", controller.authorizeUser("oidc_user", password(payload)).getMessage());

        payload = signIn("mallory", "{}");
        // A changed nonce no longer matches the one sent to the IdP, so the ID token is refused
        // with NONCE_MISSING_OR_MISMATCH.
        payload.put("nonce", "replayed");
        assertTrue(controller.authorizeUser("oidc_user", password(payload)).getMessage().contains("NONCE_MISSING_OR_MISMATCH"));

        payload = signIn("mallory", "{}");
        // A new verifier does not match the challenge sent at authorize time, so the token
        // exchange fails.
        payload.put("code_verifier", PkceUtil.generateCodeVerifier());
        assertTrue(controller.authorizeUser("oidc_user", password(payload)).getMessage().startsWith("Token error"));

        OIDCProperties slash = settings();
        // A trailing slash makes the configured issuer differ from the issuer in the discovery
        // document.
        slash.setIssuer(issuer + "/");
        controller.init(slash.toProperties());
        // This reuses the payload that has the wrong verifier; the expected message shows the
        // discovery issuer check fires before any token exchange.
        payload.put("issuer", issuer + "/");
        assertTrue(controller.authorizeUser("oidc_user", password(payload)).getMessage().startsWith("OIDC discovery issuer mismatch"));
        // None of the refused logins may provision a user.
        assertNull(users.getUser(null, "mallory"));
    }

    @Test
    void servletGivesThePublicConfigAndRunsTheConnectionTest() throws Exception {
        controller.init(settings().toProperties());
        OIDCServlet servlet = new OIDCServlet(null, null);
        String json = servlet.getPublicConfig();
        OidcPublicConfigResponse config = JsonUtils.fromJson(json, OidcPublicConfigResponse.class);
        assertTrue(config.isEnabled());
        assertEquals(issuer, config.getIssuer());
        assertEquals(List.of(REDIRECT_URI), config.getRedirectUris());
        // The public config must never expose the client secret.
        assertFalse(json.contains("secret"), json);

        Map<String, Object> payload = signIn("tester", "{}");
        RunOidcConnectionTestRequest request = new RunOidcConnectionTestRequest();
        request.setIssuer(issuer);
        request.setClientId(CLIENT_ID);
        request.setClientSecret("secret");
        request.setCode((String) payload.get("code"));
        request.setCodeVerifier((String) payload.get("code_verifier"));
        request.setRedirectUri(REDIRECT_URI);
        request.setNonce((String) payload.get("nonce"));
        request.setState((String) payload.get("state"));
        Properties result = servlet.runOidcConnectionTest(JsonUtils.toJson(request));
        assertEquals("true", result.getProperty("ok"), result.toString());
        assertTrue(result.getProperty("id.claims.json").contains((String) payload.get("nonce")));
        assertEquals("validated", result.getProperty("access.token.status"));

        // Authorization codes can be redeemed only once, so running the same request again must
        // fail with TOKEN_ERROR.
        result = servlet.runOidcConnectionTest(JsonUtils.toJson(request));
        assertEquals("false", result.getProperty("ok"));
        assertEquals("TOKEN_ERROR", result.getProperty("error.code"));

        // An access token of the same issuer minted for another resource: its claims are not taken
        String otherAudience = idp.issueToken("default", "tester", "other-api").serialize();
        // A token with the right issuer but another audience must be rejected as AUD_MISMATCH.
        assertEquals(OidcError.AUD_MISMATCH, new OidcRuntime(OidcConfig.create(issuer, CLIENT_ID, "secret")).getValidator()
                .validateAccessToken(otherAudience).getError());
    }

    @Test
    void rbacRolesAndAssignmentsGoThroughTheRbacPluginProperties() throws Exception {
        controller.init(settings().toProperties());
        Properties refreshed = new OIDCServlet(null, null).getPluginPropertiesRefresh();
        // The refresh turns the RBAC role list into a map from id to name, as seeded in
        // startIdentityProvider.
        assertEquals(Map.of("r-dev", "Developer", "r-view", "Viewer"), JsonUtils.fromJson(refreshed.getProperty("rbac.roles"), Map.class));
        assertEquals(issuer, OIDCProperties.fromProperties(refreshed).getIssuer());

        // A random id from 100000 to 199999 makes a clash with an existing assignment unlikely.
        int userId = 100_000 + (int) (Math.random() * 100_000);
        assertTrue(new RBACService().assignUserRoleForNewUser(userId, "r-dev"));
        assertEquals("r-dev", rbacUsers().get(String.valueOf(userId)));
        // Assigning a second time returns false because the user already has a role.
        assertFalse(new RBACService().assignUserRoleForNewUser(userId, "r-dev"));
        assertTrue(ExtensionController.getInstance().getPluginProperties(RBAC).getProperty("roles").contains("Developer"));
    }

    @Test
    void pluginRefusesToStartWithoutLicence() {
        // No licence is present in the test environment, so plugin init must throw and the
        // servlet's licence check must report FAILURE.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new OIDCAuthorizationPlugin().init(settings().toProperties()));
        assertTrue(refused.getMessage().contains("failed license check"), refused.getMessage());
        assertEquals(ConnectionTestResponse.Type.FAILURE, new OIDCServlet(null, null).licenseCheck().getType());
    }
}
