/*
 * Holds one Java runtime's version string, name, source URL and signed flag, all set by the
 * constructor, plus a verified flag that starts false and is only ever turned on, by markVerified.
 * getMajorVersion derives the major number from the version text and treats the older 1.x form
 * specially.
 */
package com.solvelix.connect.client.launcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.math.NumberUtils;

public final class JavaInfo {
    private String version;
    private String name;
    private String sourceUrl;
    private boolean signed;
    private boolean verified;

    public JavaInfo(String version, String name, String sourceUrl, boolean signed) {
        this.version = version;
        this.name = name;
        this.sourceUrl = sourceUrl;
        this.signed = signed;
        this.verified = false;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * "1.8.0_292" gives 8, "11.0.2" gives 11 and "17-ea" gives 17. Null or non-numeric text gives
     * 0, and "1.8" with no second dot gives 1.
     */
    public final int getMajorVersion() {
        String result = StringUtils.defaultString(this.version);
        // A hyphen suffix is cut first, so "17-ea" becomes "17"; a hyphen at position 0 is left in
        // place.
        int index = result.indexOf('-');
        if (index > 0) {
            result = result.substring(0, index);
        }

        index = result.indexOf('.');
        if (index > 0) {
            String major = result.substring(0, index);
            // Legacy "1.x" versions carry the major version in the second component
            if (NumberUtils.toInt(major) == 1) {
                int nextIndex = result.indexOf('.', index + 1);
                if (nextIndex > 0) {
                    result = result.substring(index + 1, nextIndex);
                } else {
                    result = major;
                }
            } else {
                // Any other form keeps the text before the first dot, and text with no dot at all
                // is parsed whole.
                result = major;
            }
        }

        return NumberUtils.toInt(result);
    }

    public final String getSourceUrl() {
        return this.sourceUrl;
    }

    public final boolean isSigned() {
        return this.signed;
    }

    public final boolean isVerified() {
        return this.verified;
    }

    public final void markVerified() {
        this.verified = true;
    }

    @Override
    public final String toString() {
        // reflectionToString lists every field, the source URL and both flags included.
        return ToStringBuilder.reflectionToString(this);
    }
}
