package com.solvelix.connect.client.launcher;

import static com.solvelix.connect.client.launcher.LauncherWindow.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javafx.scene.control.TableView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * A JNLP file saved from the server is opened, its server is found among the saved connections,
 * and the Administrator starts in the launcher's JVM (-v) from the downloaded jars, through the
 * wrapper that shows the Java console as that connection asks.
 */
class SameJvmLaunchTest {

    @Test
    void openedJnlpFileLaunchesTheAdministratorInTheSameJvm() throws Exception {
        String address = LauncherWindow.hostServer();
        File jnlp = new File("saved.jnlp");
        FileUtils.copyURLToFile(new URL(address + "/webstart.jnlp"), jnlp);

        String saved = "[{\"id\":\"a\",\"name\":\"Local\",\"address\":\"" + address + "\",\"javaHome\":\"BUNDLED\",\"heapSize\":\"512m\",\"icon\":\"ruby.png\",\"showJavaConsole\":true}]";
        TableView<Connection> table = (TableView<Connection>) LauncherWindow.start(saved, jnlp.getAbsolutePath(), "-k", "-o", "-v").getScene().getRoot().lookup(".table-view");
        LauncherWindow.trustSelfSigned();
        assertEquals(1, (int) fx(() -> table.getItems().size()));

        Window login = null;
        for (int i = 0; i < 120 && login == null; i++) {
            Thread.sleep(500);
            login = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().endsWith(" - Login")).findFirst().orElse(null);
        }
        // Its classes come from the jars in the cache, through the launcher's class loader
        assertTrue(login.getClass().getClassLoader() instanceof URLClassLoader);
        assertTrue(login.getClass().getProtectionDomain().getCodeSource().getLocation().getPath().contains("/cache/127.0.0.1_"));
        assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && "Java Console".equals(f.getTitle())));
    }
}
