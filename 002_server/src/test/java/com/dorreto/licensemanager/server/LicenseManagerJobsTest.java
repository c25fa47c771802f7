/*
 * Runs each License Manager job on the server side: the servlet's parse, install, list, fetch,
 * remove and status calls, the check provider that other plugins use, and the plugin's init, start
 * and stop. State lives in the host's plugin properties and in two service singletons. reset
 * clears all three before and after every test, so tests do not share stored licences or cached
 * online results. Online answers come from OnlineDouble. Licences are written straight into the
 * properties, because every signature built here fails validation.
 */
package com.dorreto.licensemanager.server;

import static com.dorreto.licensemanager.shared.InnovarPlugin.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dorreto.licensemanager.server.exception.LicenseManagerApiException;
import com.dorreto.licensemanager.server.export.LicenseCheckApiProvider;
import com.dorreto.licensemanager.server.plugin.LicenseManagerPlugin;
import com.dorreto.licensemanager.server.service.LicenseCheckService;
import com.dorreto.licensemanager.server.service.LicenseManagerService;
import com.dorreto.licensemanager.server.servlet.LicenseManagerServlet;
import com.dorreto.licensemanager.server.validator.CheckAllResult;
import com.dorreto.licensemanager.server.validator.PluginLicenseInfo;
import com.dorreto.licensemanager.shared.LicenseStatus;
import com.dorreto.licensemanager.shared.model.LicenseManagerProperties;
import com.dorreto.licensemanager.shared.service.LicenseValidator;
import com.dorreto.licensemanager.shared.util.JsonUtils;
import com.dorreto.licensemanager.shared.util.LicenseFingerprint;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.ExtensionController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stubs.outside.OutsideServices;

/** One test per License Manager job, through the servlet, services and plugin. */
class LicenseManagerJobsTest {

    /**
     * This must match the name the service reads its properties from, or stored licences would not
     * be found.
     */
    private static final String PLUGIN = "Innovar License Manager Plugin";
    /**
     * A far-future expiration, so expiry never decides a result unless a test passes its own date.
     */
    private static final String FUTURE = "2099-01-01T00:00:00Z";

    private final LicenseManagerServlet servlet = new LicenseManagerServlet(null, null);
    /**
     * Licences are built with this server's own id, so the server-id check passes whenever a test
     * means it to.
     */
    private final String serverId = ControllerFactory.getFactory().createConfigurationController().getServerId();

    /** Test double of the online side only: a set answer, or the real provider chain when none is set. */
    static class OnlineDouble extends LicenseCheckService {
        /**
         * When this is null, the call falls through to the real provider chain.
         */
        CheckAllResult answer;
        /**
         * Counts online calls, so a test can check how many refreshes reached the online side.
         */
        int calls;

        @Override
        protected CheckAllResult onlineCheckAll() {
            calls++;
            return answer != null ? answer : super.onlineCheckAll();
        }
    }

    @BeforeEach
    @AfterEach
    void reset() throws Exception {
        // Empty properties remove every stored licence and any pending restart state kept there.
        ExtensionController.getInstance().setPluginProperties(PLUGIN, new Properties());
        // Clearing the static instance fields ensures no service object from an earlier test stays
        // installed.
        setSingleton(LicenseCheckService.class, null);
        setSingleton(LicenseManagerService.class, null);
    }

    @Test
    void pluginInitRefreshesAgainstOutsideServicesAndStartSchedulesUntilStop() throws Exception {
        // A local HTTP server started on a port it picks; start returns that port.
        OutsideServices outside = new OutsideServices(0);
        String endpoint = "http://127.0.0.1:" + outside.start();
        List<String> settings = List.of("aws.ec2MetadataServiceEndpoint", "azure.instanceMetadataEndpoint", "licenseManager.remoteApiBaseUrl");
        Map<String, String> saved = new HashMap<>();
        // System.setProperty returns the previous value, which is saved for the restore; null
        // means the property was unset.
        settings.forEach(name -> saved.put(name, System.setProperty(name, endpoint)));
        try {
            // installOnlineDouble refreshes once, so calls is already 1 and the cache holds an
            // active OIDC grant.
            OnlineDouble service = installOnlineDouble(grant(OIDC, LicenseStatus.ACTIVE, null)); // a stale online grant
            assertTrue(LicenseCheckApiProvider.getInstance().check(OIDC));
            // From here on, online calls go to the real chain, which points at the local server.
            service.answer = null;

            LicenseManagerPlugin plugin = new LicenseManagerPlugin();
            plugin.init(new Properties());
            // 2 counts the refresh made by installOnlineDouble plus the one made by init.
            assertEquals(2, service.calls);
            // After init's refresh the cached grant is replaced, so OIDC is no longer licensed.
            assertFalse(LicenseCheckApiProvider.getInstance().check(OIDC), "the stand-ins grant nothing");
            assertTrue(service.getPluginLicenseStatuses().stream().allMatch(s -> s.getStatus() == LicenseStatus.UNLICENSED));

            plugin.start();
            // The scheduler field is private, so reflection is the only way to check that start
            // created it and stop shut it down.
            Field field = LicenseManagerPlugin.class.getDeclaredField("scheduler");
            field.setAccessible(true);
            ScheduledExecutorService scheduler = (ScheduledExecutorService) field.get(plugin);
            assertFalse(scheduler.isShutdown());
            plugin.stop();
            assertTrue(scheduler.isShutdown());
        } finally {
            // Each property is restored: one that was unset before is cleared, and any other is
            // set back to its old value.
            saved.forEach((name, value) -> { if (value == null) System.clearProperty(name); else System.setProperty(name, value); });
            outside.stop();
        }
    }

    @Test
    void parseLicenseGivesTheValidatorsMessageAs400() {
        // assertApiError compares only the start of each message, so the validator may add detail
        // after it.
        assertApiError(400, "INVALID_REQUEST", "License is not valid JSON.", () -> servlet.parseLicense("not json"));
        assertApiError(400, "INVALID_REQUEST", "License validation failed for the current server ID: " + serverId,
                () -> servlet.parseLicense(licence("Acme", "another-server", FUTURE, CHANNEL_COORDINATOR)));
        assertApiError(400, "INVALID_REQUEST", "License has expired: 2020-01-01",
                () -> servlet.parseLicense(licence("Acme", serverId, "2020-01-01T00:00:00Z", CHANNEL_COORDINATOR)));
        assertApiError(400, "INVALID_REQUEST", "Invalid license signature.",
                () -> servlet.parseLicense(licence("Acme", serverId, FUTURE, CHANNEL_COORDINATOR)));
    }

    @Test
    void installIsRefusedOnTheSignatureAndStoresNothing() throws Exception {
        assertApiError(400, "INVALID_REQUEST", "Invalid license signature.",
                () -> servlet.installLicense(licence("Acme", serverId, FUTURE, CHANNEL_COORDINATOR)));
        // "[]" is the exact JSON text for an empty list, showing that the refused install stored
        // nothing.
        assertEquals("[]", servlet.getLicenses());
        // Nothing was stored or removed, so no restart is pending.
        assertFalse(servlet.getPendingRestart());
    }

    @Test
    void listsAndFetchesStoredLicencesIncludingTheLegacySlot() throws Exception {
        String id = store(null, licence("Acme", serverId, FUTURE, CHANNEL_COORDINATOR));
        // Stored under the key "current"; the id checked for it is still the fingerprint that
        // store returns.
        String legacyId = store("current", licence("Legacy", serverId, FUTURE, SIEM)); // migrated to its fingerprint on load

        // Sets make the check ignore the order of the list.
        assertEquals(Set.of(id, legacyId), Set.copyOf(ids(servlet.getLicenses())));
        Map<?, ?> fetched = JsonUtils.getMapper().readValue(servlet.getLicense(id), Map.class);
        // The fetched licence shows the expiration as a date only: 2099-01-01.
        assertEquals(List.of("Acme", "2099-01-01", List.of(CHANNEL_COORDINATOR), List.of(serverId)),
                List.of(fetched.get("customerName"), fetched.get("expiredDate"), fetched.get("products"), fetched.get("serverIds")));
        assertApiError(404, "LICENSE_NOT_FOUND", "No license with the given id.", () -> servlet.getLicense("unknown"));
    }

    @Test
    void removesOneThenAllAndAsksForARestart() throws Exception {
        String first = store(null, licence("First", serverId, FUTURE, CHANNEL_COORDINATOR));
        String second = store(null, licence("Second", serverId, FUTURE, SIEM));
        // An unknown id gives 404 and leaves the restart flag false.
        assertApiError(404, "LICENSE_NOT_FOUND", "No license with the given id.", () -> servlet.removeLicense("unknown"));
        assertFalse(servlet.getPendingRestart());

        servlet.removeLicense(first);
        assertEquals(List.of(second), ids(servlet.getLicenses()));
        // A successful removal marks a restart as pending.
        assertTrue(servlet.getPendingRestart());
        servlet.removeAllLicenses();
        assertEquals("[]", servlet.getLicenses());
    }

    @Test
    void statusesListEveryPluginMergedFromOfflineAndOnline() throws Exception {
        installSampleState();
        // Online entries come first with their status labels and source "online". The other
        // plugins follow as Unlicensed with no source. Channel Coordinator is among them even
        // though a licence for it is stored, because its signature fails.
        List<String> expected = List.of(SIEM + "|Active|online", OIDC + "|Expiring Soon|online", SSL_SETTINGS + "|Expired|online",
                CLAUDE_AI + "|Unlicensed|null", CHANNEL_COORDINATOR + "|Unlicensed|null", COGNITO_AUTH + "|Unlicensed|null",
                OPEN_AI + "|Unlicensed|null", ROLE_BASED + "|Unlicensed|null");
        assertEquals(expected, statusRows());
        // Removing every offline licence changes nothing here, because the merge reuses the cached
        // online result.
        servlet.removeAllLicenses(); // an offline refresh re-merges with the online cache it keeps
        assertEquals(expected, statusRows());
    }

    @Test
    void otherPluginsCheckThroughTheProviderAndTheSharedShim() throws Exception {
        installSampleState();
        LicenseValidator shim = new LicenseValidator(serverId);
        // Online ACTIVE counts as licensed, even for OIDC, which expires in 10 days. EXPIRED, the
        // failed offline licence and absent plugins do not count. The provider and the shared
        // validator must agree on each plugin.
        Map.of(OIDC, true, SIEM, true, SSL_SETTINGS, false, CHANNEL_COORDINATOR, false, ROLE_BASED, false).forEach((name, licensed) -> {
            assertEquals(licensed, LicenseCheckApiProvider.getInstance().check(name), name);
            assertEquals(licensed, shim.licenseValidatorFromOtherPlugin(name), name);
        });
    }

    /** Online: SIEM active, OIDC active and expiring in 10 days, SSL expired; offline: a Channel Coordinator licence whose signature fails. */
    private void installSampleState() throws Exception {
        // OIDC's expiry is built from today's date, so it always falls in the Expiring Soon window
        // expected by the status test.
        Map<String, PluginLicenseInfo> plugins = Map.of(
                SIEM, new PluginLicenseInfo(LicenseStatus.ACTIVE, null),
                OIDC, new PluginLicenseInfo(LicenseStatus.ACTIVE, LocalDate.now().plusDays(10) + "T00:00:00Z"),
                SSL_SETTINGS, new PluginLicenseInfo(LicenseStatus.EXPIRED, "2020-01-01T00:00:00Z"));
        store(null, licence("Acme", serverId, FUTURE, CHANNEL_COORDINATOR));
        // Stores the offline licence first; the double's refresh then fills the online cache.
        installOnlineDouble(new CheckAllResult(null, plugins));
    }

    private static CheckAllResult grant(String plugin, LicenseStatus status, String expiresAt) {
        return new CheckAllResult(null, Map.of(plugin, new PluginLicenseInfo(status, expiresAt)));
    }

    private static OnlineDouble installOnlineDouble(CheckAllResult answer) throws Exception {
        OnlineDouble service = new OnlineDouble();
        service.answer = answer;
        setSingleton(LicenseCheckService.class, service);
        // The refresh counts one online call and leaves the answer in the service's cache.
        service.refreshLicense();
        return service;
    }

    private List<String> statusRows() throws Exception {
        // Rows are read as plain maps, so the status comes back as its label text, such as
        // "Expiring Soon".
        List<Map<String, Object>> rows = JsonUtils.getMapper().readValue(servlet.getPluginLicenseStatuses(), List.class);
        return rows.stream().map(r -> r.get("pluginId") + "|" + r.get("status") + "|" + r.get("source")).collect(Collectors.toList());
    }

    private static String licence(String customer, String serverId, String expiration, String product) {
        // The JSON is built by joining strings, so the values must not contain quotes. The
        // signature is the Base64 of the customer name's UTF-8 bytes, which gives each customer a
        // distinct fingerprint.
        return "{\"customer\":\"" + customer + "\",\"issued\":\"2024-01-01T00:00:00Z\",\"expiration\":\"" + expiration
                + "\",\"serverIds\":[\"" + serverId + "\"],\"products\":[\"" + product + "\"],\"signature\":\""
                + Base64.getEncoder().encodeToString(customer.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    /** Stores a licence the way LicenseStorage does (under its fingerprint unless a key is given); returns the fingerprint. */
    private static String store(String key, String json) throws Exception {
        ExtensionController host = ExtensionController.getInstance();
        LicenseManagerProperties properties = new LicenseManagerProperties(host.getPluginProperties(PLUGIN));
        // The id comes from the signature in the same way as the ids the servlet reports, so tests
        // can compare them directly.
        String id = LicenseFingerprint.ofSignature((String) JsonUtils.getMapper().readValue(json, Map.class).get("signature"));
        // A given key only changes the storage slot. The return value is still the fingerprint.
        properties.addLicense(key != null ? key : id, json.getBytes(StandardCharsets.UTF_8));
        host.setPluginProperties(PLUGIN, properties.toProperties());
        return id;
    }

    private static List<String> ids(String licencesJson) throws Exception {
        List<Map<String, Object>> licences = JsonUtils.getMapper().readValue(licencesJson, List.class);
        // Each listed licence exposes its id under the "id" field.
        return licences.stream().map(l -> (String) l.get("id")).collect(Collectors.toList());
    }

    private static void assertApiError(int status, String code, String messageStart, Executable call) {
        LicenseManagerApiException e = assertThrows(LicenseManagerApiException.class, call);
        assertEquals(status, e.getResponse().getStatus());
        // The entity is the JSON string the exception built; failing to parse it fails the test.
        Map<?, ?> body = assertDoesNotThrow(() -> JsonUtils.getMapper().readValue((String) e.getResponse().getEntity(), Map.class));
        assertEquals(code, body.get("error"));
        // A prefix check, with the full message shown when it fails.
        assertTrue(((String) body.get("message")).startsWith(messageStart), (String) body.get("message"));
    }

    private static void setSingleton(Class<?> type, Object value) throws Exception {
        // Every type passed here must have a static field named "instance".
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }
}
