/*
 * Checks the launcher's command line in two ways. One test calls LauncherWindow.start in process
 * and reads the form's controls on the JavaFX thread through fx. The other runs the launcher in a
 * separate JVM for help and a parse error and checks its exit code, standard output and standard
 * error. The child JVM gets the jars whose path contains openjfx on its module path and all others
 * on its class path.
 */
package com.solvelix.connect.client.launcher;

import static com.solvelix.connect.client.launcher.LauncherWindow.dialog;
import static com.solvelix.connect.client.launcher.LauncherWindow.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * The command line options of the launcher.
 */
class CommandLineTest {

    @Test
    void optionsSetTheFormAndTheAddressLaunchesAtOnce() throws Exception {
        // An address on the local machine, so the immediate launch that -a starts ends in the
        // error dialog asserted below.
        Parent root = LauncherWindow.start(null, "-m", "2g", "-j", "-o", "-a", "http://127.0.0.1:9").getScene().getRoot();

        // -a launches at once; the attempt ends in the error dialog and the window stays open (-o)
        assertNotNull(dialog("Error Downloading / Verifying Codebase"));
        // The text of every text field; containsAll makes the order and any other fields
        // irrelevant.
        List<String> fields = fx(() -> root.lookupAll(".text-field").stream().map(f -> ((TextField) f).getText()).collect(Collectors.toList()));
        assertTrue(fields.containsAll(Arrays.asList("http://127.0.0.1:9", "2g")), fields.toString());
        // -m 2g shows up in the combo box as 2 GB.
        assertEquals("2 GB", fx(() -> ((ComboBox<?>) root.lookup(".combo-box")).getValue().toString()));
        // -j: the console's Yes (the only Yes set without a saved connection)
        assertTrue(fx(() -> root.lookupAll(".radio-button").stream().anyMatch(r -> "Yes".equals(((RadioButton) r).getText()) && ((RadioButton) r).isSelected())));
        assertFalse(fx(() -> ((CheckBox) root.lookup(".check-box")).isSelected()));
    }

    @Test
    void helpAndParseErrors() throws Exception {
        // -h exits with 0 and prints the usage to standard output.
        String[] help = run("-h");
        assertEquals("0", help[0]);
        assertTrue(help[1].contains("usage: launch") && help[1].contains("--allow-self-signed"), help[1]);

        // -m without its value exits with 1, puts the parse message on standard error and still
        // prints the usage to standard output.
        String[] error = run("-m");
        assertEquals("1", error[0]);
        assertTrue(error[2].contains("Missing argument for option: m"), error[2]);
        assertTrue(error[1].contains("usage: launch"), error[1]);
    }

    /**
     * Runs the launcher in its own JVM the way the README starts it: exit code, output, errors.
     */
    private static String[] run(String... args) throws Exception {
        // Under Surefire the test class path comes from surefire.test.class.path; otherwise
        // java.class.path is used.
        String[] classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator);
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "--module-path", Arrays.stream(classPath).filter(p -> p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator)), "--add-modules", "javafx.controls", "--add-exports", "javafx.graphics/com.sun.glass.ui=ALL-UNNAMED", "-cp", Arrays.stream(classPath).filter(p -> !p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator)), SolvelixClientLauncher.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        String out = IOUtils.toString(process.getInputStream(), "UTF-8");
        String err = IOUtils.toString(process.getErrorStream(), "UTF-8");
        // A child still running after 60 seconds fails here instead of making exitValue throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String[] { String.valueOf(process.exitValue()), out, err };
    }
}
