package com.dorreto.licensemanager.client.model;

import com.dorreto.licensemanager.shared.model.LicenseInfo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Computed record state combining expiry and server-id matching.
 */
public enum LicenseStatus {
    VALID("● Valid"),
    EXPIRING_SOON("⚠ Expiring"),
    EXPIRED("✕ Expired"),
    WRONG_SERVER("✕ Wrong server"),
    INVALID("✕ Invalid");

    /** "Expiring soon" threshold in days. */
    public static final long EXPIRING_THRESHOLD_DAYS = 30L;

    private final String label;

    LicenseStatus(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }

    /**
     * Computes the status of a license against today's date and the current
     * server id. A missing or unparsable expiry date yields {@link #INVALID}.
     */
    public static LicenseStatus of(LicenseInfo info, String currentServerId) {
        if (info == null) {
            return INVALID;
        }
        LocalDate expires;
        try {
            expires = LocalDate.parse(info.getExpiredDate());
        } catch (Exception e) {
            return INVALID;
        }

        LocalDate today = LocalDate.now();
        long daysUntil = ChronoUnit.DAYS.between(today, expires);

        if (daysUntil < 0) {
            return EXPIRED;
        }

        List<String> ids = info.getServerIds();
        boolean serverMatches = ids != null
                && currentServerId != null
                && ids.contains(currentServerId);
        if (!serverMatches) {
            return WRONG_SERVER;
        }

        if (daysUntil <= EXPIRING_THRESHOLD_DAYS) {
            return EXPIRING_SOON;
        }

        return VALID;
    }
}
