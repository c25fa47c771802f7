/*
 * Runs one scenario on the main window, started with a single saved connection given as JSON. It
 * drives the buttons, the dialogs and the name column's edit handler on the JavaFX thread through
 * fx, and after each step it reads data/connections.json back with Jackson to check what was
 * written. Each step depends on the one before: New adds Beta, Save gives Beta an address, a
 * clashing rename is dropped and a fresh one is kept, and Delete removes Alpha.
 */
package com.solvelix.connect.client.launcher;

import static com.solvelix.connect.client.launcher.LauncherWindow.button;
import static com.solvelix.connect.client.launcher.LauncherWindow.dialog;
import static com.solvelix.connect.client.launcher.LauncherWindow.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The main window loads data/connections.json and keeps it up to date on new, save, rename
 * and delete.
 */
class ConnectionsTest {

    @Test
    void connectionsAreLoadedSavedRenamedAndDeleted() throws Exception {
        // Alpha is the only connection, so it is selected and fills the form.
        Parent root = LauncherWindow.start("[{\"id\":\"a\",\"name\":\"Alpha\",\"address\":\"https://alpha:8443\",\"javaHome\":\"DEFAULT\",\"heapSize\":\"1g\",\"icon\":\"ruby.png\",\"showJavaConsole\":true}]").getScene().getRoot();
        TableView<Connection> table = (TableView<Connection>) root.lookup(".table-view");

        // Loaded and selected: the form shows the saved address
        TextField address = fx(() -> (TextField) root.lookupAll(".text-field").stream().filter(f -> "https://alpha:8443".equals(((TextField) f).getText())).findFirst().orElse(null));
        assertEquals("Alpha", fx(() -> table.getSelectionModel().getSelectedItem().getName()));

        // New
        fx(() -> {
            button(root, "New").fire();
            return null;
        });
        DialogPane nameDialog = dialog("Enter a name for this connection:");
        fx(() -> {
            ((TextField) nameDialog.lookup(".text-field")).setText("Beta");
            ((Button) nameDialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // New appends the connection after Alpha with an empty address.
        assertArrayEquals(new String[] { "Alpha", "Beta" }, names(saved()));
        assertEquals("", saved()[1].getAddress());

        // Save writes the form into the selected connection
        fx(() -> {
            address.setText("https://beta:8443");
            button(root, "Save").fire();
            return null;
        });
        // Only Beta, selected after New, takes the form's address; Alpha keeps its own.
        assertEquals("https://beta:8443", saved()[1].getAddress());
        assertEquals("https://alpha:8443", saved()[0].getAddress());

        // Rename: a name that another row has (in any case) is dropped, another one is saved
        TableColumn<Connection, String> nameColumn = (TableColumn<Connection, String>) table.getColumns().get(1);
        for (String name : Arrays.asList("ALPHA", "Gamma")) {
            fx(() -> {
                // A commit event for row 1 is built and passed straight to the handler, with no
                // cell editing involved.
                nameColumn.getOnEditCommit().handle(new CellEditEvent<Connection, String>(table, new TablePosition<Connection, String>(table, 1, nameColumn), TableColumn.editCommitEvent(), name));
                return null;
            });
            // ALPHA matches Alpha when case is ignored, so Beta stays; Gamma is saved.
            assertArrayEquals(new String[] { "Alpha", name.equals("ALPHA") ? "Beta" : "Gamma" }, names(saved()));
        }

        // Delete after confirmation
        fx(() -> {
            // Row 0 is Alpha.
            table.getSelectionModel().select(0);
            button(root, "Delete").fire();
            return null;
        });
        DialogPane deleteDialog = dialog("Delete this connection?");
        fx(() -> {
            ((Button) deleteDialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        assertArrayEquals(new String[] { "Gamma" }, names(saved()));
    }

    private static Connection[] saved() throws Exception {
        // Read relative to the working directory, the same path the window is checked to keep up
        // to date.
        return new ObjectMapper().readValue(new File("data/connections.json"), Connection[].class);
    }

    private static String[] names(Connection[] connections) {
        return Arrays.stream(connections).map(Connection::getName).toArray(String[]::new);
    }
}
