/*
 * Builds and starts a native launcher process for the administrator client, using a per-platform
 * directory under mcadministrator for the launcher executable, its config files and OpenJFX
 * libraries. The method resolves a Java home, assembles the command line, and passes the classpath
 * as relative paths split across numbered MC_EXTRA_CLASSPATH environment variables. Most JVM
 * options travel in the INSTALL4J_ADD_VM_PARAMS variable; the Mac dock name and the Windows
 * library path are also written to the launcher's .vmoptions file before start. After start, the
 * output and error streams are pumped for up to a second each and then closed, without waiting for
 * the child to exit.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * A class for launching the administrator application.
 */
public final class AdministratorLauncher {
    private Logger logger = Logger.getLogger(getClass());

    public AdministratorLauncher() {}

    /**
     * Throws a plain Exception when the client version has fewer than three dot-separated parts or
     * the Java home cannot be inspected. The list from getJvmArguments is changed with set and
     * add, so it must accept both.
     */
    final void launch(LaunchConfig config, String javaHome, String clientHeapSize, boolean showJavaConsole, final String sslProtocols, final String sslCipherSuites, boolean useLegacyDhSettings) throws Exception {
        // Windows on x86 gives "windows" and any other Windows architecture gives "windows-x64";
        // Mac gives "macos"; everything else stays "unix".
        String platform = "unix";

        if (SystemUtils.IS_OS_WINDOWS) {
            if (StringUtils.equalsIgnoreCase(SystemUtils.OS_ARCH, "x86")) {
                platform = "windows";

            } else {
                platform = "windows-x64";
            }

        } else if (SystemUtils.IS_OS_MAC) {
            platform = "macos";
        }

        // A null version makes split return null, so both null and "3.1" are rejected while
        // "3.1.0" passes; parts after the third are ignored.
        String[] versionArray = StringUtils.split(config.getClientVersion(), '.');
        if (versionArray == null || versionArray.length < 3) {
            throw new Exception("Invalid version: " + config.getClientVersion());
        }

        // Get a modifiable list of launcher args
        List<String> launcherArgs = config.getJvmArguments();

        // The -ssl arguments are only added for client versions above 3.1.0, and non-numeric parts
        // count as 0: 3.1.1 and 4.0.0 apply, while 3.1.0 and 3.0.9 do not.
        if (StringUtils.isNotBlank(sslProtocols) || StringUtils.isNotBlank(sslCipherSuites)) {
            boolean apply = false;
            int majorVersion = NumberUtils.toInt(versionArray[0]);
            int minorVersion = NumberUtils.toInt(versionArray[1]);
            int releaseVersion = NumberUtils.toInt(versionArray[2]);
            if (majorVersion > 3) {
                apply = true;
            } else if (majorVersion == 3) {
                if (minorVersion > 1) {
                    apply = true;
                } else if (minorVersion == 1 && releaseVersion > 0) {
                    apply = true;
                }
            }

            if (apply) {
                // Spaces are stripped, so "TLSv1.2, TLSv1.3" becomes "TLSv1.2,TLSv1.3". Only one
                // of the two inputs has to be non-blank to get here, so a blank one falls back to
                // the joined defaults.
                String sslProtocolsArg = StringUtils.defaultIfBlank(StringUtils.remove(sslProtocols, ' '), StringUtils.join(TlsDefaults.DEFAULT_PROTOCOLS, ','));
                String sslCipherSuitesArg = StringUtils.defaultIfBlank(StringUtils.remove(sslCipherSuites, ' '), StringUtils.join(TlsDefaults.DEFAULT_CIPHER_SUITES, ','));

                // When -ssl is already present, the two slots after it are overwritten, or
                // appended if the list ends early. This leaves exactly one protocols value and one
                // cipher value after the flag.
                int index = launcherArgs.indexOf("-ssl");
                if (index >= 0) {
                    if (index + 1 < launcherArgs.size()) {
                        launcherArgs.set(index + 1, sslProtocolsArg);
                    } else {
                        launcherArgs.add(sslProtocolsArg);
                    }
                    if (index + 2 < launcherArgs.size()) {
                        launcherArgs.set(index + 2, sslCipherSuitesArg);
                    } else {
                        launcherArgs.add(sslCipherSuitesArg);
                    }

                } else {
                    launcherArgs.add("-ssl");
                    launcherArgs.add(sslProtocolsArg);
                    launcherArgs.add(sslCipherSuitesArg);
                }
            }
        }

        String launcherName = "launch";
        String javaHomeConfigValue = "";
        String customJavaHome = null;

        // Blank or "DEFAULT" leaves customJavaHome null and the config value empty. "BUNDLED"
        // starts from this JVM's java.home and is replaced by a local jre directory if one exists.
        // On Mac it is then replaced by the plugin bundle path, which wins when both exist because
        // it is checked second. The ../../ prefix matches the two levels of
        // mcadministrator/<platform>, where the launcher lives.
        if (StringUtils.isNotBlank(javaHome) && !StringUtils.equals(javaHome, "DEFAULT")) {
            if (StringUtils.equals(javaHome, "BUNDLED")) {
                javaHome = System.getProperty("java.home");

                String bundledPath = "jre";
                File bundledDirectory = new File(bundledPath);
                if (bundledDirectory.exists() && bundledDirectory.isDirectory()) {
                    javaHome = "../../" + bundledPath;
                }

                if (SystemUtils.IS_OS_MAC) {
                    bundledPath = "../../Plugins/jre.bundle/Contents/Home/jre";
                    bundledDirectory = new File(bundledPath);
                    if (bundledDirectory.exists() && bundledDirectory.isDirectory()) {
                        javaHome = "../../" + bundledPath;
                    }
                }
            }

            logger.info("Using Java Home: " + javaHome);
            customJavaHome = javaHome;
            javaHomeConfigValue = javaHome;
        }

        // This file is rewritten on every Windows launch, with an empty string when no custom home
        // was chosen, so an earlier choice does not persist.
        if (SystemUtils.IS_OS_WINDOWS) {
            // Store the selected Java home in the Windows launcher's preference file
            FileUtils.writeStringToFile(new File("mcadministrator/" + platform + "/.install4j/pref_jre.cfg"), javaHomeConfigValue, false);
        }

        JavaInstall javaInstall;
        // The inspection failure's cause is dropped; the message only says whether the default or
        // a named home was being read.
        try {
            javaInstall = new JavaHomeInspector().getJavaInstall(javaHome);
        } catch (Exception e) {
            if (StringUtils.isBlank(javaHome) || StringUtils.equals(javaHome, "DEFAULT")) {
                throw new Exception("Could not find default Java home directory.");
            } else {
                throw new Exception("Error reading Java home directory: " + javaHome);
            }
        }
        logger.info("Java info retrieved: " + javaInstall);

        int javaMajorVersion = javaInstall.getMajorVersion();

        // The launcher name also selects which .vmoptions file is written further down.
        if (SystemUtils.IS_OS_MAC && javaInstall.requiresNoProfile()) {
            launcherName = "launchnoprofile";
        }

        // Create the command list
        List<String> command = new ArrayList<>();
        // The command is built in this order: the launcher executable (with .exe on Windows), the
        // main class, the console flag, then every launcher argument, including any -ssl triple.
        command.add("mcadministrator/" + platform + "/" + launcherName + (SystemUtils.IS_OS_WINDOWS ? ".exe" : ""));
        command.add(config.getMainClass());
        command.add(Boolean.toString(showJavaConsole));
        command.addAll(launcherArgs);

        // Get the launcher wrapper path
        File launcherWrapperFile = new File("lib/solvelix-client-launcher-wrapper.jar");
        // The dist/lib fallback is used as-is, without checking that it exists.
        if (!launcherWrapperFile.exists()) {
            launcherWrapperFile = new File("dist/lib/solvelix-client-launcher-wrapper.jar");
        }

        // Set up the environment and relativize the paths when possible
        List<String> envClasspathVars = new ArrayList<>();
        // Each entry is relativized against the canonical working directory. For example,
        // file:/opt/app/lib/a.jar with base /opt/app/ becomes lib/a.jar, and then ../../lib/a.jar.
        URI canonicalBaseURI = new File(".").getCanonicalFile().toURI();
        StringBuilder classpathBuilder = new StringBuilder("../../" + canonicalBaseURI.relativize(launcherWrapperFile.toURI()).toString());
        for (URL classPathUrl : config.getClasspathEntries()) {
            // Separate paths in the string with the correct path separator
            if (classpathBuilder.length() > 0) {
                classpathBuilder.append(File.pathSeparatorChar);
            }

            // Append the URL to the String
            classpathBuilder.append("../../" + canonicalBaseURI.relativize(classPathUrl.toURI()).toString());

            // Split the classpath string into multiple variables if necessary
            if (classpathBuilder.length() > 4000) {
                envClasspathVars.add(classpathBuilder.toString());
                classpathBuilder = new StringBuilder();
            }
        }
        // This flushes the final partial chunk; with no classpath entries, the wrapper jar alone
        // ends up in MC_EXTRA_CLASSPATH0.
        if (classpathBuilder.length() > 0) {
            envClasspathVars.add(classpathBuilder.toString());
        }

        // Start building the process
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // The keys are distinct, so the reverse loop gives the same result as a forward one: index
        // 0 always holds the chunk that begins with the wrapper jar.
        for (int i = envClasspathVars.size() - 1; i >= 0; i--) {
            processBuilder.environment().put("MC_EXTRA_CLASSPATH" + i, envClasspathVars.get(i));
        }

        // Both override variables are set only for a custom home; otherwise the child inherits
        // this process's environment unchanged.
        if (customJavaHome != null) {
            processBuilder.environment().put("EXE4J_JAVA_HOME", customJavaHome);

            processBuilder.environment().put("INSTALL4J_JAVA_HOME_OVERRIDE", customJavaHome);
        }

        List<String> vmOptions = new ArrayList<>();
        vmOptions.add("-Xmx" + StringUtils.defaultString(clientHeapSize, "512m"));

        if (SystemUtils.IS_OS_MAC) {
            vmOptions.add("-Xdock:icon=launcher.ico");
        }

        // add ssl args
        if (StringUtils.isNotBlank(sslProtocols)) {
            vmOptions.add("-Dhttps.protocols=" + StringUtils.defaultIfBlank(StringUtils.remove(sslProtocols, ' '), StringUtils.join(TlsDefaults.DEFAULT_PROTOCOLS, ',')));
        }

        if (StringUtils.isNotBlank(sslCipherSuites)) {
            vmOptions.add("-Dhttps.ciphersuites=" + StringUtils.defaultIfBlank(StringUtils.remove(sslCipherSuites, ' '), StringUtils.join(TlsDefaults.DEFAULT_CIPHER_SUITES, ',')));
        }

        if (useLegacyDhSettings) {
            vmOptions.add("-Djdk.tls.ephemeralDHKeySize=legacy");
        }

        List<String> javaLibraryPaths = new ArrayList<>();
        // On Windows the chosen JRE's bin directory comes first in the library path.
        if (SystemUtils.IS_OS_WINDOWS) {
            javaLibraryPaths.add(javaInstall.getHome() + File.separator + "bin");
        }

        // Add OpenJFX if it exists in this installation
        File openjfxDirectory = new File("mcadministrator/" + platform + "/openjfx");
        // OpenJFX is added only for Java 11 or later, when the openjfx directory exists and the
        // install does not bundle JavaFX. The exact major-version subdirectory is preferred,
        // otherwise the nearest lower one down to 11: Java 17 with openjfx/11 and openjfx/15 picks
        // 15.
        if (javaMajorVersion >= 11 && openjfxDirectory.exists() && openjfxDirectory.isDirectory() && !javaInstall.isJavaFxBundled()) {
            String version = null;

            File directory = new File(openjfxDirectory, String.valueOf(javaMajorVersion));
            if (directory.exists() && directory.isDirectory()) {
                version = String.valueOf(javaMajorVersion);
            } else {
                for (int i = javaMajorVersion - 1; i >= 11; i--) {
                    directory = new File(openjfxDirectory, String.valueOf(i));
                    if (directory.exists() && directory.isDirectory()) {
                        version = String.valueOf(i);
                        break;
                    }
                }
            }

            if (version != null) {
                javaLibraryPaths.add("./openjfx/" + version);
            } else {
                // When no version matches, every subdirectory is added. For example, Java 17 with
                // only openjfx/21 adds ./openjfx/21.
                for (File openjfxChildDirectory : openjfxDirectory.listFiles()) {
                    if (openjfxChildDirectory.exists() && openjfxChildDirectory.isDirectory()) {
                        javaLibraryPaths.add("./openjfx/" + openjfxChildDirectory.getName());
                    }
                }
            }
        }

        // Options written to the .vmoptions file
        List<String> fileVmOptions = new ArrayList<>();
        // A null client name gives an empty dock name.
        if (SystemUtils.IS_OS_MAC) {
            fileVmOptions.add("-Xdock:name=" + StringUtils.defaultString(config.getClientName()));
        }

        // set the system library path
        if (CollectionUtils.isNotEmpty(javaLibraryPaths)) {
            String path = StringUtils.join(javaLibraryPaths, File.pathSeparatorChar);

            // Tack on the default library path
            String defaultPath;
            if (StringUtils.isNotBlank(defaultPath = System.getProperty("java.library.path"))) {
                path += File.pathSeparator + defaultPath;
            }

            vmOptions.add("-Djava.library.path=" + path);

            if (SystemUtils.IS_OS_WINDOWS) {
                fileVmOptions.add("-Djava.library.path=" + path);
            }
        }

        // Each option goes on its own line, ending with a trailing newline.
        processBuilder.environment().put("INSTALL4J_ADD_VM_PARAMS", StringUtils.join(vmOptions, "\n") + "\n");

        // The file is overwritten on every launch; with no file options it holds just a newline,
        // which clears any earlier content.
        FileUtils.writeStringToFile(new File("mcadministrator/" + platform + "/" + launcherName + ".vmoptions"), StringUtils.join(fileVmOptions, "\n") + "\n", false);

        logger.info("Launching process, Commands:\n============\n" + processBuilder.command());
        logger.debug("\n============\nEnvironment:\n============\n" + processBuilder.environment());

        Process process = processBuilder.start();

        try {
            try {
                // Drain the process output briefly before closing the streams
                Thread t1 = new StreamPumper(process.getInputStream());
                Thread t2 = new StreamPumper(process.getErrorStream());
                t1.start();
                t2.start();
                // Each pumper gets at most a second before being interrupted, so launch returns
                // within about two seconds while the child keeps running.
                t1.join(1000);
                t2.join(1000);
                t1.interrupt();
                t2.interrupt();
            } catch (InterruptedException e1) {
                // This restores the interrupt flag before rethrowing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw e1;
            }
        } catch (Throwable e) {
            Thread t = new Thread(() -> {
                IOUtils.closeQuietly(process.getInputStream());
                IOUtils.closeQuietly(process.getErrorStream());
            });

            // On Windows the close runs on its own thread capped at one second, so a blocking
            // close cannot hold up launch; elsewhere it runs inline.
            if (SystemUtils.IS_OS_WINDOWS) {
                t.start();
                t.join(1000);
            } else {
                t.run();
            }

            throw e;
        }

        // On the normal path the streams are closed once pumping has finished.
        Thread t = new Thread(() -> {
            IOUtils.closeQuietly(process.getInputStream());
            IOUtils.closeQuietly(process.getErrorStream());
        });

        if (SystemUtils.IS_OS_WINDOWS) {
            t.start();
            t.join(1000);
        } else {
            t.run();
        }
    }
}
