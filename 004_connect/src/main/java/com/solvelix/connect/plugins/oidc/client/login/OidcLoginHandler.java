/*
 * Runs the browser half of an SSO login for the login panel. It first binds a loopback receiver on
 * a configured redirect URI, then builds the authorization URL from the issuer's discovered
 * endpoint with a fresh PKCE verifier, state and nonce, and opens the browser. It then waits on
 * the receiver. After checking the callback, it packs the code, verifier, redirect URI, state and
 * nonce into a versioned JSON payload, base64url-encodes it and hands it to the panel as the SSO
 * password. Panel updates go through the Swing event thread, while the wait happens on the calling
 * thread.
 */
package com.solvelix.connect.plugins.oidc.client.login;

import com.solvelix.connect.client.ui.BareBonesBrowserLaunch;
import com.solvelix.connect.plugins.oidc.client.panel.CustomLoginPanel;
import com.solvelix.connect.plugins.oidc.client.util.OAuthLoopbackReceiver;
import com.solvelix.connect.plugins.oidc.client.util.PkceUtil;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.HttpOidcDiscoveryProvider;
import com.solvelix.connect.plugins.oidc.shared.core.discovery.OidcDiscoveryInfo;
import com.solvelix.connect.plugins.oidc.shared.core.util.OidcCredentialUtil;
import com.solvelix.connect.plugins.oidc.shared.model.OIDCProperties;
import com.solvelix.connect.plugins.oidc.shared.util.JsonUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * The SSO login of the login window: the authorization-code flow with PKCE through the browser and a
 * loopback receiver, as the Test Connection dialog runs it. The code goes to the server as the login
 * password (see OIDCController), which exchanges and checks it. A failure is thrown to the caller.
 */
public class OidcLoginHandler {

    /** How long the receiver waits for the browser, as in the Test Connection dialog. */
    public static final long CALLBACK_TIMEOUT_SECONDS = 180;

    /**
     * Supplies the OIDC settings and receives both the busy message and the finished password.
     */
    private final CustomLoginPanel panel;

    public OidcLoginHandler(CustomLoginPanel panel) {
        this.panel = panel;
    }

    public void startOidcLoginFlow() throws Exception {
        OIDCProperties properties = panel.getOIDCProperties();
        // The receiver is bound before anything else so that the URI that actually got a port is
        // sent in the authorization request and again in the payload; the server's code exchange
        // needs the two to match.
        OAuthLoopbackReceiver.Started started = LoopbackBootstrap.startOnFirstAvailable(properties.getRedirectUris(), CALLBACK_TIMEOUT_SECONDS);
        String redirectUri = started.redirectUri.toString();
        String codeVerifier = PkceUtil.generateCodeVerifier();
        String state = UUID.randomUUID().toString();
        String nonce = PkceUtil.generateUrlSafeRandom();
        // Any failure before the browser opens closes the receiver, which frees its port, and is
        // then rethrown.
        try {
            OidcDiscoveryInfo discovery = HttpOidcDiscoveryProvider.create(properties.getIssuer()).get();
            URI authorizationEndpoint = new URI(discovery.authorizationEndpoint);
            if (!"https".equalsIgnoreCase(authorizationEndpoint.getScheme())) {
                throw new IllegalStateException("authorization_endpoint must be https");
            }
            // The separator depends on whether the discovered endpoint already has a query, e.g.
            // ".../auth?tenant=x" gets "&response_type=code...". Only the challenge derived from
            // the verifier goes out here; the verifier itself stays local until the payload.
            String authUrl = authorizationEndpoint + (discovery.authorizationEndpoint.contains("?") ? "&" : "?")
                    + "response_type=code&client_id=" + encode(properties.getClientId()) + "&redirect_uri=" + encode(redirectUri)
                    + "&scope=" + encode(properties.getScopes()) + "&code_challenge=" + encode(PkceUtil.generateCodeChallenge(codeVerifier))
                    + "&code_challenge_method=S256&state=" + encode(state) + "&nonce=" + encode(nonce);

            SwingUtilities.invokeLater(() -> panel.showBusy("Please wait: Sign in with your browser...", true));
            BareBonesBrowserLaunch.openURL(authUrl);
        } catch (Exception e) {
            started.close();
            throw e;
        }

        // The receiver closes itself once it has answered the browser, or at the timeout.
        OAuthLoopbackReceiver.Result result = started.receiver.await();
        // The checks run in order: an error from the IdP, then a missing code, then the state,
        // which must equal the value made for this request so that a callback from another request
        // is refused.
        if (result.error != null) {
            throw new IllegalStateException("Authorization error: " + result.error);
        }
        if (result.code == null || result.code.isBlank()) {
            throw new IllegalStateException("No authorization code returned.");
        }
        if (!state.equals(result.state)) {
            throw new IllegalStateException("State mismatch.");
        }

        // Insertion order is kept, so the JSON fields come out in a fixed order; "v" marks payload
        // version 1.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("v", 1);
        payload.put("grant_type", "authorization_code");
        payload.put("issuer", properties.getIssuer());
        payload.put("code", result.code);
        payload.put("code_verifier", codeVerifier);
        payload.put("redirect_uri", redirectUri);
        payload.put("state", state);
        payload.put("nonce", nonce);
        // The payload goes JSON, then UTF-8 bytes, then base64url without padding, and the result
        // is wrapped by buildOidcPassword.
        String password = OidcCredentialUtil.buildOidcPassword(
                Base64.getUrlEncoder().withoutPadding().encodeToString(JsonUtils.toJson(payload).getBytes(StandardCharsets.UTF_8)));
        SwingUtilities.invokeLater(() -> panel.doLoginSSO(password));
    }

    /**
     * Form-encodes one query value, so a space becomes "+".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
