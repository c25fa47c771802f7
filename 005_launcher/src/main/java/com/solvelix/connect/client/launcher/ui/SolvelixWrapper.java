package com.solvelix.connect.client.launcher.ui;

import java.io.BufferedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Launcher entry point: may relax the TLS DH key-size limit, may redirect output, then calls main
 * of the class named in args[0].
 */
public class SolvelixWrapper {

    /**
     * Needs at least two arguments; fewer throws ArrayIndexOutOfBoundsException, after the
     * security property has already been changed.
     */
    public static void main(String args[]) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Limit DH key sizes when legacy ephemeral DH keys are requested
        if("legacy".equals(System.getProperty("jdk.tls.ephemeralDHKeySize"))) {
            // Get the currently configured security properties
            String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
            if (disabledAlgorithms != null && !disabledAlgorithms.isEmpty()) {
                // Use a regex matcher to find to see if a DH keySize is present in this list
                Matcher matcher;
                boolean dhFixed = false;
                StringBuffer newDisabledAlgorithms = new StringBuffer();
                // Every matching entry is rewritten, e.g. "DH keySize < 1024" becomes "DH keySize
                // < 768". Only single spaces around "<" match.
                matcher = Pattern.compile("DH keySize < \\d+").matcher(disabledAlgorithms);
                // Iterate through DH key size matches
                while (matcher.find()) {
                    dhFixed = true;
                    // Replace with 768
                    matcher.appendReplacement(newDisabledAlgorithms, "DH keySize < 768");
                }
                matcher.appendTail(newDisabledAlgorithms);
                disabledAlgorithms = newDisabledAlgorithms.toString();

                // If there were no DH key sizes set, add the needed settings
                if(!dhFixed) {
                    // Appended only when nothing matched, so no second DH entry is added.
                    disabledAlgorithms = disabledAlgorithms + ", DH keySize < 768";
                }
            } else {
                // The disabled algorithms are not yet set so use a default list
                disabledAlgorithms = "SSLv3, RC4, MD5withRSA, DH keySize < 768, EC keySize < 224, DES40_CBC, RC4_40, 3DES_EDE_CBC";
            }
            Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);
        }

        String mainClassName = args[0];
        // Anything other than "true", ignoring case, is false.
        boolean showJavaConsole = Boolean.parseBoolean(args[1]);

        if (showJavaConsole) {
            boolean isWindows = false;

            try {
                String osName = System.getProperty("os.name");
                // If reading the property fails, isWindows stays false and the non-Windows branch
                // runs.
                if (osName != null && osName.toLowerCase().startsWith("win")) {
                    isWindows = true;
                }
            } catch (Exception e) {
            }

            if (isWindows) {
                // On Windows, send output only to the console
                System.setOut(new PrintStream(new BufferedOutputStream(new ConsoleOutputStream((byte) 0), 128), true));
                System.setErr(new PrintStream(new BufferedOutputStream(new ConsoleOutputStream((byte) 0), 128), true));
            } else {
                // Otherwise write to both the original stream and the console
                System.setOut(new PrintStream(new TeeOutputStream(System.out, new BufferedOutputStream(new ConsoleOutputStream((byte) 0), 128)), true));
                System.setErr(new PrintStream(new TeeOutputStream(System.err, new BufferedOutputStream(new ConsoleOutputStream((byte) 0), 128)), true));
            }

            SwingUtilities.invokeLater(new JavaConsole());
        }

        // An empty array, never null, is passed when no extra arguments are given.
        String[] mainArgs = new String[0];

        if (args.length > 2) {
            mainArgs = Arrays.copyOfRange(args, 2, args.length);
        }

        Class<?> clientClass = Class.forName(mainClassName, true, Thread.currentThread().getContextClassLoader());
        Method mainMethod = clientClass.getMethod("main", new Class[] { mainArgs.getClass() });
        // A null receiver requires main to be static. Exceptions thrown by main arrive wrapped in
        // InvocationTargetException.
        mainMethod.invoke(null, new Object[] { mainArgs });
    }
}
