/*
 * Starts an embedded host server on a port it picks, logs a client in and gets the License Manager
 * servlet through that client, then drives three servlet calls end to end. Licences are built as
 * JSON maps bound to the client's server id and the first entry of the plugin list, with a
 * signature made of a fixed prefix plus the customer name. The server, client and servlet are
 * static, are created once before any test and are shared by every test. The server is stopped
 * after all tests have run. One test writes a licence straight into the plugin properties, so the
 * tests share stored state.
 */
package com.dorreto.licensemanager.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.licensemanager.shared.InnovarPlugin;
import com.dorreto.licensemanager.shared.interfaces.LicenseManagerServletInterface;
import com.dorreto.licensemanager.shared.model.LicenseManagerProperties;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.dorreto.licensemanager.shared.util.LicenseFingerprint;
import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.server.controllers.ExtensionController;
import com.solvelix.connect.server.host.HostServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The License Manager as the host server starts and serves it, driven through the host's Client. */
class LicenseManagerOverHostTest {

    private static HostServer server;
    private static Client client;
    private static LicenseManagerServletInterface servlet;

    @BeforeAll
    static void startHost() throws Exception {
        server = new HostServer();
        // start(0) lets the server pick a free port and returns it, and the client URL is built
        // from that port.
        client = new Client("http://127.0.0.1:" + server.start(0), null, null);
        client.login("admin", "admin");
        servlet = client.getServlet(LicenseManagerServletInterface.class);
    }

    @AfterAll
    static void stopHost() throws Exception {
        server.stop();
    }

    /**
     * The signature is the fixed prefix plus the customer, so a test can recompute the licence's
     * fingerprint from the customer name alone.
     */
    private static String licence(String customer, String expiration) throws Exception {
        return JsonUtils.toJson(Map.of("customer", customer, "issued", "2020-01-01T00:00:00Z", "expiration", expiration,
                "serverIds", List.of(client.getServerId()), "products", List.of(InnovarPlugin.ALL.get(0)), "signature", "c2ln" + customer));
    }

    @Test
    void parseLicenseGivesTheValidatorsMessage() {
        // The expiration is already past, so the validator rejects the licence and the client
        // raises the servlet's failure as a ClientException that carries the validator's message.
        ClientException e = assertThrows(ClientException.class, () -> servlet.parseLicense(licence("Expired Co", "2020-06-01T00:00:00Z")));
        assertTrue(e.getMessage().contains("License has expired"), e.getMessage());
    }

    @Test
    void getLicensesListsAStoredLicence() throws Exception {
        byte[] bytes = licence("Stored Co", "2099-01-01T00:00:00Z").getBytes(StandardCharsets.UTF_8);
        // The whole property set is read, the licence added and the set written back, so entries
        // already stored are kept; the licence is keyed by the fingerprint of its signature
        // string.
        Properties raw = ExtensionController.getInstance().getPluginProperties("Innovar License Manager Plugin");
        LicenseManagerProperties props = new LicenseManagerProperties(raw);
        props.addLicense(LicenseFingerprint.ofSignature("c2lnStored Co"), bytes);
        ExtensionController.getInstance().setPluginProperties("Innovar License Manager Plugin", props.toProperties());

        // getLicenses answers with JSON text, which is parsed into a list of maps and searched by
        // customerName.
        List<Map<String, Object>> licences = JsonUtils.getMapper().readValue(servlet.getLicenses(), List.class);
        assertTrue(licences.stream().anyMatch(l -> "Stored Co".equals(l.get("customerName"))), licences.toString());
    }

    @Test
    void pluginLicenseStatusesListEveryPlugin() throws Exception {
        List<Map<String, Object>> statuses = JsonUtils.getMapper().readValue(servlet.getPluginLicenseStatuses(), List.class);
        // Both lists are sorted, so the order of the statuses does not matter, but a missing,
        // extra or duplicated plugin id makes them differ.
        assertEquals(InnovarPlugin.ALL.stream().sorted().collect(Collectors.toList()),
                statuses.stream().map(s -> (String) s.get("pluginId")).sorted().collect(Collectors.toList()));
        assertTrue(statuses.stream().allMatch(s -> "Unlicensed".equals(s.get("status"))), statuses.toString());
    }
}
