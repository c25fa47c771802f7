package com.solvelix.connect.client.launcher;

import static com.solvelix.connect.client.launcher.LauncherWindow.button;
import static com.solvelix.connect.client.launcher.LauncherWindow.fx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.scene.Parent;
import javafx.scene.control.ProgressBar;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Launch downloads and verifies the signed jars that the host server serves, and the
 * Administrator starts in a new JVM through the native launcher stand-in and the wrapper jar.
 */
class NewJvmLaunchTest {

    @Test
    void launchStartsTheAdministratorInANewJvm() throws Exception {
        // The launcher's folder, laid out as the build lays out target
        for (String file : new String[] { "mcadministrator/unix/launch", "lib/solvelix-client-launcher-wrapper.jar" }) {
            Files.createDirectories(Paths.get(file).getParent());
            Files.copy(Paths.get("..", file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        Parent root = LauncherWindow.start(null, LauncherWindow.hostServer(), "-k", "-o").getScene().getRoot();
        LauncherWindow.trustSelfSigned();

        // The login window of the JVM that the wrapper started
        for (int i = 0; i < 120 && !loginWindowShown(); i++) {
            Thread.sleep(500);
        }
        assertTrue(loginWindowShown());
        assertTrue(Files.list(Paths.get("cache")).findFirst().map(Path::toFile).get().isDirectory());

        // The window stayed open (-o): the next download can be cancelled
        ProgressBar progress = (ProgressBar) root.lookup(".progress-bar");
        LauncherWindow.waitFor(() -> progress.isVisible() ? null : true);
        assertFalse(fx(() -> {
            button(root, "Launch").fire();
            button(root, "Cancel").fire();
            return progress.isVisible();
        }));
    }

    private static boolean loginWindowShown() throws Exception {
        Process process = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
        String windows = IOUtils.toString(process.getInputStream(), "UTF-8");
        process.waitFor();
        return windows.lines().anyMatch(line -> line.contains(" - Login\"") && line.contains("SolvelixWrapper"));
    }

    @AfterAll
    static void endTheAdministrator() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }
}
