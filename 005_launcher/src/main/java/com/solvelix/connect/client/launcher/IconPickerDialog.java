/*
 * Modal window that shows a grid of clickable icons. Clicking an icon, or loading a new image
 * file, stores that icon's key in an observable string property and closes the window. Icons come
 * first from the map passed in, then from the files directly in data/icons, and any icon that
 * fails to load is skipped. The Load New button decodes a chosen file as an image, copies it into
 * data/icons and selects it by its file name. Callers read getSelectedIcon or observe
 * selectedIconProperty once the dialog closes.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public final class IconPickerDialog extends Stage {

    /**
     * Holds the chosen key, which is either a map key from the constructor or a file name under
     * data/icons; it stays null until the user makes a choice.
     */
    private StringProperty selectedIcon = new SimpleStringProperty();
    private ScrollPane iconPane;
    /**
     * Insertion order sets grid order, so known icons come before directory files; a directory
     * file whose name equals an existing key replaces that button but keeps its slot.
     */
    private Map<String, Button> iconButtons = new LinkedHashMap<String, Button>();

    public IconPickerDialog(Window owner, Map<String, IconInfo> icons) {
        Image image;

        setTitle("Select an Icon");
        setResizable(true);
        initModality(Modality.APPLICATION_MODAL);

        // First load all the known icons
        for (Map.Entry<String, IconInfo> entry : icons.entrySet()) {
            try {
                // Exceptions are swallowed per icon, so an icon that fails to load only loses its
                // own button.
                image = SolvelixClientLauncher.loadIconImage(entry.getValue());
                iconButtons.put(entry.getKey(), createIconButton(entry.getKey(), image));
            } catch (Exception e) {
            }
        }

        // Then load all the non-core icons in the data/icons folder
        File iconDirectory = new File("data/icons");

        if (iconDirectory.exists() && iconDirectory.isDirectory()) {

            // The FalseFileFilter for directories stops recursion, so only files sitting directly
            // in data/icons are listed.
            File[] files = FileUtils.listFiles(iconDirectory, TrueFileFilter.TRUE, FalseFileFilter.FALSE).toArray(new File[] {});

            for (File imageFile : files) {
                try {
                    image = SolvelixClientLauncher.loadIconImage(SolvelixClientLauncher.findIcon(imageFile.getName()));
                    // The button key is the bare file name, which is the same form Load New stores
                    // after copying a file.
                    iconButtons.put(imageFile.getName(), createIconButton(imageFile.getName(), image));
                } catch (Exception e) {
                }
            }
        }

        GridPane iconGrid = new GridPane();
        iconGrid.setAlignment(Pos.TOP_LEFT);
        iconGrid.setHgap(10);
        iconGrid.setVgap(10);

        int currentRow = 0;
        int currentCol = 0;

        // Rows hold six buttons: for example, 13 buttons fill rows 0 and 1 and put the last one at
        // row 2, column 0.
        for (Button iconButton : iconButtons.values()) {
            iconGrid.add(iconButton, currentCol++, currentRow);

            if (currentCol >= 6) {
                currentCol = 0;
                currentRow++;
            }
        }

        iconPane = new ScrollPane(iconGrid);
        iconPane.setPadding(new Insets(5));
        iconPane.setVbarPolicy(ScrollBarPolicy.ALWAYS);
        // Fixing the height at 91 px with an always-visible vertical bar makes the grid scroll
        // instead of enlarging the window.
        iconPane.setMinHeight(91);
        iconPane.setMaxHeight(91);

        VBox iconPaneVBox = new VBox(iconPane);
        VBox.setVgrow(iconPane, Priority.ALWAYS);

        BorderPane contentPane = new BorderPane();
        contentPane.setTop(iconPaneVBox);

        Button loadButton = new Button("Load New...");
        loadButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open Icon File");
            fileChooser.getExtensionFilters().add(new ExtensionFilter("PNG or GIF Files", "*.png", "*.gif"));
            fileChooser.getExtensionFilters().add(new ExtensionFilter("All Files", "*.*"));
            // This is null when the user cancels the file chooser, and nothing happens in that
            // case.
            File selectedFile = fileChooser.showOpenDialog(IconPickerDialog.this);

            // Verify the icon image can be loaded
            if (selectedFile != null) {
                FileInputStream fileInputStream = null;

                try {
                    fileInputStream = new FileInputStream(selectedFile);
                    // Decoded only as a check; a file that does not decode, or any exception from
                    // reading, creating directories or copying, shows the alert and leaves the dialog open.
                    if (new Image(fileInputStream, 20, 20, true, true).isError()) {
                        throw new Exception("Not an image: " + selectedFile);
                    }
                    IOUtils.closeQuietly(fileInputStream);

                    // Create the data and data/icons dirs if they don't yet exist
                    File dataDir = new File("data");
                    // data is created before data/icons because mkdir creates only one directory
                    // level.
                    if (!dataDir.exists()) {
                        dataDir.mkdir();
                    }
                    File iconsDir = new File(dataDir, "icons");
                    if (!iconsDir.exists()) {
                        iconsDir.mkdir();
                    }

                    // Copy the file to data/icons if loaded successfully
                    FileUtils.copyFile(selectedFile, new File(iconsDir, selectedFile.getName()));
                    // Only the file name is stored, which matches how icons from the directory are
                    // keyed, so the same value resolves on later loads.
                    selectedIcon.setValue(selectedFile.getName());
                    close();
                } catch (Exception e) {
                    IOUtils.closeQuietly(fileInputStream);
                    Alert alert = new Alert(AlertType.ERROR, "Unable to load icon file.");
                    alert.setTitle("Error loading icon");
                    alert.initOwner(IconPickerDialog.this);
                    alert.show();
                } finally {
                    IOUtils.closeQuietly(fileInputStream);
                }
            }
        });

        HBox buttonHBox = new HBox(loadButton);
        buttonHBox.setAlignment(Pos.CENTER);
        HBox.setMargin(loadButton, new Insets(5));

        contentPane.setBottom(buttonHBox);

        // The window is 200 by 158; the setX and setY calls centre it on the owner by subtracting
        // half of each size. For example, an owner at x=0 with width 800 gives x = 400 - 100 =
        // 300.
        Scene scene = new Scene(contentPane, 200, 158);
        setScene(scene);
        setHeight(158);
        // initOwner has to run before the stage is first shown.
        initOwner(owner);

        setX(owner.getX() + owner.getWidth() / 2 - 100);
        setY(owner.getY() + owner.getHeight() / 2 - 79);
    }

    /**
     * Returns null if the window was closed without a choice.
     */
    public final String getSelectedIcon() {
        return selectedIcon.get();
    }

    public final StringProperty selectedIconProperty() {
        return selectedIcon;
    }

    /**
     * Builds a fixed 20 by 20 button that is transparent until hovered, when the standard button
     * colours appear; clicking it stores iconPath and closes the dialog.
     */
    private Button createIconButton(String iconPath, Image image) {
        Button iconButton = new Button("", new ImageView(image));
        iconButton.setMinWidth(20);
        iconButton.setMaxWidth(20);
        iconButton.setMinHeight(20);
        iconButton.setMaxHeight(20);
        iconButton.setOnAction(event -> {
            selectedIcon.setValue(iconPath);
            close();
        });
        iconButton.setCursor(Cursor.HAND);
        iconButton.setStyle("-fx-background-color: transparent;");
        iconButton.setOnMouseEntered(event -> {
            iconButton.setStyle("-fx-background-color: -fx-shadow-highlight-color, -fx-outer-border, -fx-inner-border, -fx-body-color;");
        });
        iconButton.setOnMouseExited(event -> {
            iconButton.setStyle("-fx-background-color: transparent;");
        });
        return iconButton;
    }
}
