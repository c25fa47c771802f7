package com.solvelix.connect.client.launcher;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/**
 * Starts the launcher through its main method (once per test JVM) and finds its controls.
 */
final class LauncherWindow {

    /**
     * Starts with no saved preferences and the given data/connections.json (none if null).
     */
    static Stage start(String connectionsJson, String... args) throws Exception {
        Preferences.userNodeForPackage(SolvelixClientLauncher.class).clear();
        FileUtils.deleteDirectory(new File("data"));
        if (connectionsJson != null) {
            FileUtils.writeStringToFile(new File("data/connections.json"), connectionsJson, "UTF-8");
        }

        Thread thread = new Thread(() -> {
            try {
                SolvelixClientLauncher.main(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();

        return waitFor(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage && "Solvelix Connect Administrator Launcher".equals(((Stage) w).getTitle())).findFirst().orElse(null));
    }

    /**
     * Runs the call on the FX thread and returns its result.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls on the FX thread until the call gives a result, for up to a minute.
     */
    static <T> T waitFor(Callable<T> call) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
            try {
                T result = fx(call);
                if (result != null) {
                    return result;
                }
            } catch (IllegalStateException | TimeoutException e) {
                // the toolkit is not up yet, or the FX thread is busy on a loaded machine
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    /**
     * Starts the host server stand-in on a free port, in a class loader of its own: the
     * Administrator's classes are not on the test class path, they come from the jars of
     * stubs/webstart that it serves (solvelix.webstartDir). Gives its address.
     */
    static String hostServer() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        urls.add(new File(System.getProperty("solvelix.webstartDir"), "core").listFiles((dir, name) -> name.startsWith("host-api-"))[0].toURI().toURL());
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class<?> server = loader.loadClass("com.solvelix.connect.server.host.HostServer");
            return "http://127.0.0.1:" + server.getMethod("start", int.class).invoke(server.getConstructor().newInstance(), 0);
        } finally {
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
    }

    /**
     * Answers Yes to the prompt for the self-signed build key of stubs/webstart (the launcher runs
     * with -k).
     */
    static void trustSelfSigned() throws Exception {
        DialogPane prompt = dialog("WARNING: Self-Signed Certificate Found");
        fx(() -> {
            ((Button) prompt.lookupButton(ButtonType.YES)).fire();
            return null;
        });
    }

    static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElse(null);
    }

    /**
     * Waits for the dialog whose header shows the given text.
     */
    static DialogPane dialog(String header) throws Exception {
        return waitFor(() -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && header.equals(((DialogPane) w.getScene().getRoot()).getHeaderText())).map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
    }
}
