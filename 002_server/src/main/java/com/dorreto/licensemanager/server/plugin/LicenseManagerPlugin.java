/*
 * Keeps the license cache fresh within the host's service-plugin lifecycle. init refreshes the
 * cache once, start schedules a refresh at the next local midnight and every 24 hours after it,
 * and stop cancels that schedule. Every refresh goes through the LicenseCheckService singleton,
 * and each failure is logged rather than thrown, so the host's lifecycle calls are never aborted
 * by a refresh.
 */
package com.dorreto.licensemanager.server.plugin;

import com.dorreto.licensemanager.server.service.LicenseCheckService;
import com.solvelix.connect.model.ExtensionPermission;
import com.solvelix.connect.plugins.ServicePlugin;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseManagerPlugin implements ServicePlugin {
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Created in start and read in stop; it stays null when start never ran or failed before
     * creating it, a case stop checks for.
     */
    private ScheduledExecutorService scheduler;

    @Override
    public String getPluginPointName() {
        return "Innovar License Manager Plugin";
    }

    @Override
    public void start() {
        try {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            long initialDelay = computeInitialDelayToMidnight();
            long oneDay = TimeUnit.DAYS.toMillis(1);
            // The delay and the period are both in milliseconds; the first run lands at the next
            // midnight, and later runs follow in fixed 24-hour steps.
            scheduler.scheduleAtFixedRate(this::refreshQuietly, initialDelay, oneDay, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            logger.error("Failed to start License Manager daily refresh scheduler", t);
        }
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            // shutdownNow also interrupts a refresh already running and drops the pending runs.
            scheduler.shutdownNow();
        }
    }

    @Override
    public void init(Properties properties) {
        logger.info("License Manager Plugin initialized");
        try {
            LicenseCheckService.getInstance().refreshLicense();
        } catch (Throwable t) {
            logger.error("Initial license cache refresh failed", t);
        }
    }

    private void refreshQuietly() {
        try {
            // A task passed to scheduleAtFixedRate that throws suppresses all later runs, so
            // catching Throwable here keeps the daily schedule going.
            LicenseCheckService.getInstance().refreshLicense();
        } catch (Throwable t) {
            logger.error("Scheduled license cache refresh failed; the schedule continues", t);
        }
    }

    private long computeInitialDelayToMidnight() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Example: at 22:30 local time the next midnight is 1.5 hours away, giving a delay of
        // 5,400,000 ms.
        ZonedDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault());
        return Duration.between(now, nextMidnight).toMillis();
    }

    @Override
    public void update(Properties properties) {
    }

    @Override
    public Properties getDefaultProperties() {
        return new Properties();
    }

    @Override
    public ExtensionPermission[] getExtensionPermissions() {
        return new ExtensionPermission[0];
    }
}
