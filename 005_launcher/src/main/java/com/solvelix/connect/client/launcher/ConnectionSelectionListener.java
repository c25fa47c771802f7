/*
 * Fills the launcher's connection editor from whichever connection becomes selected, and stores
 * that connection's id in the preferences. Each control is set from a field of the connection,
 * with a fallback where the field is missing. After each group of controls is set, the matching
 * launcher update method runs, so it sees the new values. While the launcher is busy the form is
 * left alone, but the id is still stored.
 */
package com.solvelix.connect.client.launcher;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;

final class ConnectionSelectionListener implements ChangeListener<Connection> {

    private SolvelixClientLauncher launcher;

    ConnectionSelectionListener(SolvelixClientLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void changed(ObservableValue<? extends Connection> observable, Connection oldValue, Connection connection) {
        if (!launcher.busy.get()) {
            // Save starts disabled and is only re-evaluated by updateSaveButton at the end, after
            // every field has been filled in.
            launcher.saveButton.setDisable(true);

            if (connection != null) {
                launcher.addressField.setText(connection.getAddress());
                // Blank or BUNDLED selects the bundled runtime and DEFAULT selects the default
                // one; any other value is treated as a custom path and is also copied into the
                // text field.
                if (StringUtils.isBlank(connection.getJavaHome()) || StringUtils.equals(connection.getJavaHome(), "BUNDLED")) {
                    launcher.bundledJavaRadio.setSelected(true);
                } else if (StringUtils.equals(connection.getJavaHome(), "DEFAULT")) {
                    launcher.defaultJavaRadio.setSelected(true);
                } else {
                    launcher.customJavaRadio.setSelected(true);
                    launcher.customJavaField.setText(connection.getJavaHome());
                }
                launcher.updateCustomJavaField();
                // defaultString replaces only null, so a null heap size shows 512m while an empty
                // string stays empty.
                launcher.heapSizeField.setText(StringUtils.defaultString(connection.getHeapSize(), "512m"));
                launcher.updateHeapSizeSelection();
                if (connection.isShowJavaConsole()) {
                    launcher.showConsoleYesRadio.setSelected(true);
                } else {
                    launcher.showConsoleNoRadio.setSelected(true);
                }
                launcher.icon = connection.getIcon();
                try {
                    launcher.iconButton.setGraphic(new ImageView(SolvelixClientLauncher.loadIconImage(SolvelixClientLauncher.findIcon(launcher.icon))));
                } catch (Exception e) {
                    // If the icon cannot be found or loaded, the button is left with no graphic
                    // rather than keeping the previous connection's icon.
                    launcher.iconButton.setGraphic(null);
                    SolvelixClientLauncher.log.error("Unable to update icon button.", e);
                }
                if (connection.isSslProtocolsCustom()) {
                    launcher.sslCustomRadio.setSelected(true);
                } else {
                    launcher.sslDefaultRadio.setSelected(true);
                }
                // A blank stored list falls back to the TLS defaults joined with commas, so the
                // field is filled even when the default radio is selected.
                launcher.sslProtocolsField.setText(StringUtils.defaultIfBlank(connection.getSslProtocols(), StringUtils.join(TlsDefaults.protocols, ',')));
                launcher.updateSslProtocolsField();
                if (connection.isSslCipherSuitesCustom()) {
                    launcher.cipherCustomRadio.setSelected(true);
                } else {
                    launcher.cipherDefaultRadio.setSelected(true);
                }
                launcher.cipherSuitesField.setText(StringUtils.defaultIfBlank(connection.getSslCipherSuites(), StringUtils.join(TlsDefaults.cipherSuites, ',')));
                launcher.updateCipherSuitesField();
                if (connection.isUseLegacyDHSettings()) {
                    launcher.legacyDhYesRadio.setSelected(true);
                } else {
                    launcher.legacyDhNoRadio.setSelected(true);
                }

                launcher.updateSaveButton();
                launcher.saveAsButton.setDisable(false);
                launcher.deleteButton.setDisable(false);
            } else {
                // With no selection only Delete is disabled; the other fields keep whatever the
                // previous connection put there.
                launcher.deleteButton.setDisable(true);
            }
        }

        if (connection != null) {
            SolvelixClientLauncher.preferences.put("selectedConnectionId", connection.getId());
        }
    }
}
