/*
 * A table cell that shows a connection's icon as a small flat button; clicking the button selects
 * that row's connection and launches it. The cell's item is the icon name, which updateItem turns
 * into an image and a tooltip, falling back to a random icon when loading fails.
 */
package com.solvelix.connect.client.launcher;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

final class IconButtonCell extends TableCell<Connection, String> {

    private SolvelixClientLauncher launcher;
    private Button button;
    private HBox container;

    public IconButtonCell(SolvelixClientLauncher launcher) {
        super();
        this.launcher = launcher;

        getStyleClass().add("check-box-table-cell");

        button = new Button("");
        button.setMinWidth(20);
        button.setMaxWidth(20);
        button.setMinHeight(20);
        button.setMaxHeight(20);
        button.setOnAction(event -> {
            int index;
            // The row may be missing, or have index -1 when the cell holds no data, so a launch
            // happens only for a real row and only while the launcher is idle.
            if (!launcher.busy.get() && getTableRow() != null && (index = getTableRow().getIndex()) >= 0) {
                launcher.selectionModel.select(getTableView().getItems().get(index));
                launcher.launch();
            }
        });

        button.setCursor(Cursor.HAND);
        button.setStyle("-fx-background-color: transparent;");
        // The raised look appears on hover only while the launcher is idle; moving the pointer
        // away always restores the transparent style.
        button.setOnMouseEntered(event -> {
            if (!launcher.busy.get()) {
                button.setStyle("-fx-background-color: -fx-shadow-highlight-color, -fx-outer-border, -fx-inner-border, -fx-body-color;");
            }
        });
        button.setOnMouseExited(event -> {
            button.setStyle("-fx-background-color: transparent;");
        });

        container = new HBox(button);
        container.setAlignment(Pos.CENTER);
        container.setPadding(new Insets(0, 0, 1, 0));
        HBox.setHgrow(button, Priority.NEVER);

        setGraphic(container);
    }

    @Override
    protected final void updateItem(String iconName, boolean empty) {
        super.updateItem(iconName, empty);
        if (!empty) {
            IconInfo iconInfo = SolvelixClientLauncher.findIcon(iconName);

            Image iconImage = null;
            try {
                iconImage = SolvelixClientLauncher.loadIconImage(iconInfo);
            } catch (Exception e) {
                SolvelixClientLauncher.log.error("Unable to load icon image: " + String.valueOf(iconName), e);
                // On failure a random icon is tried instead, so the tooltip then describes that
                // icon rather than the stored name. If it also fails, the ImageView gets a null
                // image.
                iconInfo = SolvelixClientLauncher.randomIcon();
                try {
                    iconImage = SolvelixClientLauncher.loadIconImage(iconInfo);
                } catch (Exception ex) {
                    // Leave the button without an image
                }
            }

            button.setGraphic(new ImageView(iconImage));
            button.setTooltip(new Tooltip(iconInfo.description));
        }

        // Empty cells drop the container, so reused rows past the end of the data show no button.
        setGraphic(empty ? null : container);
    }
}
