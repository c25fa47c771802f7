package com.solvelix.connect.client.launcher;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A Java runtime found in a Java home directory, as read by JavaHomeInspector.
 */
final class JavaInstall {
    private String home;
    private String version;
    private String runtimeVersion;
    private boolean javaFxBundled;

    JavaInstall(String home, String version, String runtimeVersion, boolean javaFxBundled) {
        this.home = home;
        this.version = version;
        this.runtimeVersion = runtimeVersion;
        this.javaFxBundled = javaFxBundled;
    }

    final String getHome() {
        return home;
    }

    final String getVersion() {
        return version;
    }

    final String getRuntimeVersion() {
        return runtimeVersion;
    }

    /**
     * Parsed the way JavaInfo parses a version: "1.8.0_292" gives 8, "17.0.15" gives 17.
     */
    final int getMajorVersion() {
        return new JavaInfo(version, null, null, false).getMajorVersion();
    }

    final boolean isJavaFxBundled() {
        return javaFxBundled;
    }

    /**
     * Mac only: runtimes of Java 9 and later have no compact profiles, so they are started by the
     * launcher that passes no profile.
     */
    final boolean requiresNoProfile() {
        return getMajorVersion() >= 9;
    }

    @Override
    public final String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
