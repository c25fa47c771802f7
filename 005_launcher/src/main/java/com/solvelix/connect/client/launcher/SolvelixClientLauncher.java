/*
 * Runs a JavaFX window that keeps a list of saved connection profiles, lets the user edit one in a
 * form, and launches a client application whose codebase is downloaded and verified on a
 * background thread. main parses the command line, registers the built-in icons and passes every
 * setting to start as positional string parameters; start builds the table and form, restores the
 * last selection and may launch at once. launch feeds startDownload, which copies the form into
 * fields and starts a thread running run; run loads the launch configuration, receives progress,
 * status and certificate prompts through the callback methods, and starts the client in a new JVM
 * or in this one. The busy flag locks the form while a download is active, and resetAfterLaunch
 * clears it together with the certificate decisions made during that launch. Profiles persist as a
 * JSON array in data/connections.json, and the last address and the close-after-launch choice
 * persist in user Preferences.
 */
package com.solvelix.connect.client.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Serves as the JavaFX application, as the LaunchUiCallbacks target handed to the loader, and as
 * the Runnable body of the download thread, so all three roles share the same instance fields.
 */
public class SolvelixClientLauncher extends Application implements LaunchUiCallbacks, Runnable {

    /**
     * Runs before the JavaFX runtime exists, so every choice is passed to start as text in a fixed
     * order: address, JNLP path, heap size, then five booleans written as "true" or "false". start
     * reads them back by index, so any reordering here has to be mirrored there.
     */
    public static void main(String[] args) throws Exception {
        log.info("Arguments: " + Arrays.toString(args));

        // Initialize the font library.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            // invokeAndWait blocks main until the Swing event thread has run this call, so the
            // font families are loaded before the JavaFX launch below.
            Font.getFamilies();
        });

        // Initialize the command line options
        Options options = new Options();
        // Each option is looked up later through its short name via getOpt; only address and
        // max-heap-size take a value, and the others are presence flags.
        Option addressOption = new Option("a", "address", true, "The address to connect to Solvelix Connect with.");
        options.addOption(addressOption);
        Option heapSizeOption = new Option("m", "max-heap-size", true, "The client-side max heap size to use when launching the Administrator.");
        options.addOption(heapSizeOption);
        Option javaConsoleOption = new Option("j", "java-console", false, "If specified, the Administrator will be launched with a Java console dialog.");
        options.addOption(javaConsoleOption);
        Option allowIncorrectDigestOption = new Option("d", "allow-incorrect-digest", false, "Allows JARs that fail digest verification. This should only be used for development/testing purposes.");
        options.addOption(allowIncorrectDigestOption);
        Option allowSelfSignedOption = new Option("k", "allow-self-signed", false, "Allows JARs signed with self-signed certificates to be verified. This should only be used for development/testing purposes.");
        options.addOption(allowSelfSignedOption);
        Option useSameJvmOption = new Option("v", "use-same-jvm", false, "If specified, the Administrator will be launched using the same JVM as the launcher. Useful when you don't have access to a launcher script.");
        options.addOption(useSameJvmOption);
        Option stayOpenOption = new Option("o", "stay-open", false, "If specified, the launcher will stay open after launching the Administrator.");
        options.addOption(stayOpenOption);
        Option helpOption = new Option("h", "help", false, "Prints this help message.");
        options.addOption(helpOption);

        // An option the parser does not recognise raises ParseException and ends the process with
        // exit status 1 after printing the usage text; -h prints the same text and exits with 0.
        CommandLineParser parser = new BasicParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cli = null;

        try {
            cli = parser.parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());

            formatter.printHelp("launch", options);
            System.exit(1);
            return;
        }

        // show help and exit
        if (cli.hasOption(helpOption.getOpt())) {
            formatter.printHelp("launch", options);
            System.exit(0);
            return;
        }

        // Read the options
        String address = cli.getOptionValue(addressOption.getOpt());
        // Starts as an empty string rather than null; it is still wrapped in defaultString when
        // passed to launch, and start tests it with isNotEmpty before opening it.
        String jnlpPath = "";
        String heapSize = cli.getOptionValue(heapSizeOption.getOpt());
        boolean showJavaConsole = cli.hasOption(javaConsoleOption.getOpt());
        boolean allowIncorrectDigest = cli.hasOption(allowIncorrectDigestOption.getOpt());
        boolean allowSelfSigned = cli.hasOption(allowSelfSignedOption.getOpt());
        boolean useSameJvm = cli.hasOption(useSameJvmOption.getOpt());
        // The window stays open if -o is given or if the stored closeAfterLaunching preference is
        // false; with no stored value the default of true means the window closes after launching.
        boolean stayOpen = cli.hasOption(stayOpenOption.getOpt()) || !preferences.getBoolean("closeAfterLaunching", true);

        // The arg could be an address from a file association or just a URI
        if (StringUtils.isBlank(address) && ArrayUtils.isNotEmpty(args) && !StringUtils.startsWith(args[0], "-")) {
            try {
                URI uri = new URI(args[0]);
                if (StringUtils.isNotBlank(uri.getScheme())) {
                    if (StringUtils.equalsIgnoreCase(uri.getScheme(), "file")) {
                        jnlpPath = uri.getPath();
                    } else {
                        address = uri.toString();
                    }
                } else {
                    jnlpPath = args[0];
                }
            } catch (Exception e) {
                jnlpPath = args[0];
            }
        }

        // A JVM system property named allow-self-signed, with any value, turns on the same
        // behaviour as the -k flag.
        if (System.getProperty("allow-self-signed") != null) {
            allowSelfSigned = true;
        }

        // Register all the known icons
        registerIcon(new IconInfo("lightning.png", "Click on the cute little spark to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("pepper.png", "Click on the spicy boi to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("piece_of_cake.png", "Click on the black forest lie to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("ruby.png", "Click on the chaos emerald to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("half_moon.png", "Click on Mac Tonight to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("fruit_lime.png", "Click on the file-sharing fruit to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("egyptian_pyramid.png", "Click on the government secret to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("double_rainbow.png", "What does it mean? Click to launch the Administrator now and find out!", false, false));
        registerIcon(new IconInfo("pogchamp.png", "Click on the wombo combo to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("kappa.png", "Click on the sarcastic grey face (no space) to launch the Administrator now!", false, false));
        registerIcon(new IconInfo("parrot.gif", "Click on birb to launch the Administrator now!", true, false));
        registerIcon(new IconInfo("partyparrot.gif", "Click on the excited party birb to launch the Administrator now!", true, false));

        // Initialize the JavaFX application
        Platform.setImplicitExit(false);
        // Implicit exit is switched off just before this call, so closing the stage does not end
        // the JavaFX runtime; the process ends through System.exit in the close handler or after a
        // separate-JVM launch. launch blocks until the JavaFX runtime exits, and every value goes
        // through defaultString so no positional parameter is null.
        Application.launch(SolvelixClientLauncher.class, StringUtils.defaultString(address), StringUtils.defaultString(jnlpPath), StringUtils.defaultString(heapSize), Boolean.toString(showJavaConsole), Boolean.toString(allowIncorrectDigest), Boolean.toString(allowSelfSigned), Boolean.toString(useSameJvm), Boolean.toString(stayOpen));
    }

    /**
     * Builds the whole window on the JavaFX thread. Raw parameters are read by position exactly as
     * main wrote them, and an empty address string counts as no address.
     */
    @Override
    public void start(final Stage primaryStage) throws Exception {
        this.primaryStage = primaryStage;
        primaryStage.setTitle("Solvelix Connect Administrator Launcher");
        // The window icon is loaded from the images folder beside this class on the classpath.
        primaryStage.getIcons().add(new Image(this.getClass().getResource("images/launcher_32.png").openStream()));

        String address = null;
        String jnlpPath = null;
        List<String> args = getParameters().getRaw();
        // When started without main's arguments the list is empty and the fields keep their
        // initial values, so both separate-JVM launching and close-after-launch stay true.
        if (CollectionUtils.isNotEmpty(args)) {
            address = args.get(0);

            if (args.size() > 1) {
                jnlpPath = args.get(1);
            }

            if (args.size() > 2) {
                this.heapSize = args.get(2);
            }

            if (args.size() > 3) {
                this.showJavaConsole = Boolean.parseBoolean(args.get(3));
            }

            if (args.size() > 4) {
                this.allowIncorrectDigest = Boolean.parseBoolean(args.get(4));
            }

            if (args.size() > 5) {
                this.allowSelfSigned = Boolean.parseBoolean(args.get(5));
            }

            // Use the opposite 'launch same jvm' flag as "Launch In Separate JVM"
            if (args.size() > 6) {
                this.launchInSeparateJvm = !Boolean.parseBoolean(args.get(6));
            }

            // Use the opposite 'stay open' flag as "Close After Launching"
            if (args.size() > 7) {
                this.closeAfterLaunch = !Boolean.parseBoolean(args.get(7));
            }
        }

        // A command-line address makes start launch immediately further down and also stops launch
        // from overwriting the saved address preference.
        addressProvided = StringUtils.isNotBlank(address);
        // main passes an empty string when -m is absent, so that case also falls back to 512m
        // here.
        if (StringUtils.isBlank(heapSize)) {
            heapSize = "512m";
        }

        BorderPane formAndLeftSide = new BorderPane();

        connectionTable = new TableView<Connection>();
        connectionTable.setPlaceholder(new Label("No saved connections"));
        connectionTable.setEditable(true);

        TableColumn<Connection, String> iconColumn = new TableColumn<Connection, String>("");
        // Each icon cell receives a reference to this launcher, while its value comes from the
        // profile's icon property.
        iconColumn.setCellFactory(column -> {
            return new IconButtonCell(this);
        });
        iconColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("icon"));
        iconColumn.setMinWidth(26);
        iconColumn.setMaxWidth(26);
        connectionTable.getColumns().add(iconColumn);

        TableColumn<Connection, String> connectionsColumn = new TableColumn<Connection, String>("Connections");
        connectionsColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("name"));
        connectionsColumn.setCellFactory(TextFieldTableCell.<Connection> forTableColumn());
        // A rename is refused when another profile, with a different id, already has the trimmed
        // name ignoring case; for example renaming to " prod " while "PROD" exists keeps the old
        // name. The table is refreshed either way so the cell shows the stored name, and the list
        // is saved either way.
        connectionsColumn.setOnEditCommit((event) -> {
            String name = StringUtils.trim(event.getNewValue());
            boolean nameExists = false;

            if (event.getRowValue() != null) {
                for (Connection connection : connections) {
                    if (!StringUtils.equals(connection.getId(), event.getRowValue().getId()) && StringUtils.equalsIgnoreCase(connection.getName(), name)) {
                        nameExists = true;
                        break;
                    }
                }
            }

            if (!nameExists) {
                event.getRowValue().setName(name);
            }

            connectionTable.refresh();
            saveConnections();
        });
        connectionTable.getColumns().add(connectionsColumn);

        // These hidden columns carry the remaining profile properties; PropertyValueFactory reads
        // each through its getter by name, so every string must match a Connection property name.
        TableColumn<Connection, String> idColumn = new TableColumn<Connection, String>("Id");
        idColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("id"));
        idColumn.setVisible(false);
        connectionTable.getColumns().add(idColumn);

        TableColumn<Connection, String> addressColumn = new TableColumn<Connection, String>("Address");
        addressColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("address"));
        addressColumn.setVisible(false);
        connectionTable.getColumns().add(addressColumn);

        TableColumn<Connection, String> javaHomeColumn = new TableColumn<Connection, String>("Java Home");
        javaHomeColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("javaHome"));
        javaHomeColumn.setVisible(false);
        connectionTable.getColumns().add(javaHomeColumn);

        TableColumn<Connection, String> heapSizeColumn = new TableColumn<Connection, String>("Heap Size");
        heapSizeColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("heapSize"));
        heapSizeColumn.setVisible(false);
        connectionTable.getColumns().add(heapSizeColumn);

        TableColumn<Connection, Boolean> showConsoleColumn = new TableColumn<Connection, Boolean>("Show Java Console");
        showConsoleColumn.setCellValueFactory(new PropertyValueFactory<Connection, Boolean>("showJavaConsole"));
        showConsoleColumn.setVisible(false);
        connectionTable.getColumns().add(showConsoleColumn);

        TableColumn<Connection, Boolean> customSslProtocolsColumn = new TableColumn<Connection, Boolean>("Custom SSL Protocols");
        customSslProtocolsColumn.setCellValueFactory(new PropertyValueFactory<Connection, Boolean>("sslProtocolsCustom"));
        customSslProtocolsColumn.setVisible(false);
        connectionTable.getColumns().add(customSslProtocolsColumn);

        TableColumn<Connection, String> sslProtocolsColumn = new TableColumn<Connection, String>("SSL Protocols");
        sslProtocolsColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("sslProtocols"));
        sslProtocolsColumn.setVisible(false);
        connectionTable.getColumns().add(sslProtocolsColumn);

        TableColumn<Connection, Boolean> customCipherColumn = new TableColumn<Connection, Boolean>("Custom SSL Cipher Suites");
        customCipherColumn.setCellValueFactory(new PropertyValueFactory<Connection, Boolean>("sslCipherSuitesCustom"));
        customCipherColumn.setVisible(false);
        connectionTable.getColumns().add(customCipherColumn);

        TableColumn<Connection, String> cipherColumn = new TableColumn<Connection, String>("SSL Cipher Suites");
        cipherColumn.setCellValueFactory(new PropertyValueFactory<Connection, String>("sslCipherSuites"));
        cipherColumn.setVisible(false);
        connectionTable.getColumns().add(cipherColumn);

        TableColumn<Connection, Boolean> legacyDhColumn = new TableColumn<Connection, Boolean>("Use Legacy DH Settings");
        legacyDhColumn.setCellValueFactory(new PropertyValueFactory<Connection, Boolean>("useLegacyDHSettings"));
        legacyDhColumn.setVisible(false);
        connectionTable.getColumns().add(legacyDhColumn);

        // Selection changes go to ConnectionSelectionListener, which is given this launcher so it
        // can reach the form fields.
        connectionTable.getSelectionModel().selectedItemProperty().addListener(new ConnectionSelectionListener(this));
        // connections is the same list the rename handler scans for duplicates; the table displays
        // it directly, so later adds and removes through getItems change this list too.
        connections.addAll(loadConnections());
        connectionTable.setItems(connections);

        // The model is kept in a field because setFormDisabled swaps the table's model for null
        // during a download and puts this same instance back afterwards.
        selectionModel = connectionTable.getSelectionModel();
        connectionTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        connectionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        formAndLeftSide.setLeft(connectionTable);

        GridPane form = new GridPane();
        form.setAlignment(Pos.TOP_LEFT);
        form.setHgap(10);
        form.setVgap(10);

        addressLabel = new Label("Address:");
        addressLabel.setMinWidth(55);
        form.add(addressLabel, 0, 0);

        // Use the last saved address (or the default) if no address was provided
        if (!addressProvided) {
            // Without a command-line address the field starts with the last saved address, or the
            // local default when none has been stored.
            address = preferences.get("address", "https://localhost:8443");
        }

        addressField = new TextField(address);
        addressField.setPrefWidth(388);
        // Pressing Enter in the address field starts a launch exactly like the Launch button.
        addressField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                launch();
            }
        });
        // Every text change re-checks whether the form now differs from the selected profile,
        // which decides whether Save is enabled.
        addressField.textProperty().addListener((observable, oldValue, newValue) -> {
            updateSaveButton();
        });
        form.add(addressField, 1, 0);
        GridPane.setHgrow(addressField, Priority.ALWAYS);

        launchButton = new Button("Launch");
        launchButton.setMinWidth(63);
        launchButton.setOnAction((event) -> {
            launch();
        });
        form.add(launchButton, 2, 0);

        javaHomeLabel = new Label("Java Home:");
        ToggleGroup javaHomeGroup = new ToggleGroup();
        // The tooltip reports the version of the JVM running this launcher, preferring the runtime
        // version and falling back to java.version when that is blank.
        String bundledJavaVersion = StringUtils.defaultIfBlank(System.getProperty("java.runtime.version"), System.getProperty("java.version"));
        bundledJavaRadio = new RadioButton("Bundled");
        bundledJavaRadio.setTooltip(new Tooltip("Use the same Java Runtime Environment bundled with this application: " + bundledJavaVersion));
        bundledJavaRadio.setOnAction((event) -> {
            onJavaHomeChanged();
        });
        bundledJavaRadio.setToggleGroup(javaHomeGroup);

        defaultJavaRadio = new RadioButton("Default");
        defaultJavaRadio.setTooltip(new Tooltip("Use the default Java Runtime Environment you already have installed on your workstation."));
        defaultJavaRadio.setOnAction((event) -> {
            onJavaHomeChanged();
        });
        defaultJavaRadio.setToggleGroup(javaHomeGroup);

        // Inspecting the default Java install runs off the FX thread; only the tooltip update
        // returns through runLater, and any failure leaves the generic tooltip in place.
        new Thread(() -> {
            try {
                JavaInstall javaInstall = new JavaHomeInspector().getJavaInstall(null);
                String defaultJavaVersion = StringUtils.defaultIfBlank(javaInstall.getRuntimeVersion(), javaInstall.getVersion());

                Platform.runLater(() -> {
                    defaultJavaRadio.setTooltip(new Tooltip("Use the default Java Runtime Environment you already have installed on your workstation: " + defaultJavaVersion));
                });
            } catch (Exception e) {
            }
        }).start();

        customJavaRadio = new RadioButton("Custom:");
        customJavaRadio.setTooltip(new Tooltip("Use a custom Java Runtime Environment."));
        customJavaRadio.setOnAction((event) -> {
            onJavaHomeChanged();
        });
        customJavaRadio.setToggleGroup(javaHomeGroup);

        customJavaField = new TextField();
        customJavaField.textProperty().addListener((observable, oldValue, newValue) -> {
            updateSaveButton();
        });

        HBox javaHomeBox = new HBox(javaHomeLabel, bundledJavaRadio, defaultJavaRadio, customJavaRadio, customJavaField);
        javaHomeBox.setSpacing(10);
        javaHomeBox.setAlignment(Pos.BASELINE_LEFT);
        form.add(javaHomeBox, 0, 1, 3, 1);

        heapSizeLabel = new Label("Max Heap Size:");
        heapSizeField = new TextField(heapSize);
        heapSizeField.textProperty().addListener((observable, oldValue, newValue) -> {
            // While busy is set, text changes leave the combo selection and the Save button
            // untouched.
            if (!busy.get()) {
                updateHeapSizeSelection();
                updateSaveButton();
            }
        });

        // Each option pairs the heap-size text that goes into the field with a display label; the
        // Custom entry has an empty value and is recognised by its label, not its value.
        HeapSizeOption heap256Option = new HeapSizeOption(this, "256m", "256 MB");
        HeapSizeOption heap512Option = new HeapSizeOption(this, "512m", "512 MB");
        HeapSizeOption heap1gOption = new HeapSizeOption(this, "1g", "1 GB");
        HeapSizeOption heap2gOption = new HeapSizeOption(this, "2g", "2 GB");
        HeapSizeOption heap4gOption = new HeapSizeOption(this, "4g", "4 GB");
        HeapSizeOption customOption = new HeapSizeOption(this, "", "Custom");
        heapSizeCombo = new ComboBox<HeapSizeOption>(FXCollections.observableArrayList(heap256Option, heap512Option, heap1gOption, heap2gOption, heap4gOption, customOption));
        // Choosing a preset writes its value into the text field, which in turn triggers the
        // field's listener; choosing Custom leaves the current text so the user can type another
        // size.
        heapSizeCombo.setOnAction((event) -> {
            if (!busy.get()) {
                HeapSizeOption selected = heapSizeCombo.getSelectionModel().getSelectedItem();
                if (selected != null && !StringUtils.equals(selected.label, "Custom")) {
                    heapSizeField.setText(selected.value);
                }
                updateSaveButton();
            }
        });
        // Aligns the combo with the starting heap size: "512m" selects "512 MB", while "768m"
        // matches no preset and selects Custom.
        updateHeapSizeSelection();

        HBox heapSizeBox = new HBox(heapSizeLabel, heapSizeField, heapSizeCombo);
        heapSizeBox.setSpacing(10);
        heapSizeBox.setAlignment(Pos.BASELINE_LEFT);
        form.add(heapSizeBox, 0, 2, 3, 1);

        showConsoleLabel = new Label("Show Java Console:");
        ToggleGroup showConsoleGroup = new ToggleGroup();
        showConsoleYesRadio = new RadioButton("Yes");
        showConsoleYesRadio.setOnAction((event) -> {
            updateSaveButton();
        });
        showConsoleYesRadio.setToggleGroup(showConsoleGroup);
        // The two console radios start from the flag passed by main, so exactly one of them is
        // selected.
        showConsoleYesRadio.setSelected(showJavaConsole);
        showConsoleNoRadio = new RadioButton("No");
        showConsoleNoRadio.setSelected(!showJavaConsole);
        showConsoleNoRadio.setOnAction((event) -> {
            updateSaveButton();
        });
        showConsoleNoRadio.setToggleGroup(showConsoleGroup);

        HBox showConsoleBox = new HBox(showConsoleLabel, showConsoleYesRadio, showConsoleNoRadio);
        showConsoleBox.setSpacing(10);
        showConsoleBox.setAlignment(Pos.BASELINE_LEFT);
        form.add(showConsoleBox, 0, 3, 3, 1);

        iconLabel = new Label("Icon:");
        iconButton = new Button();
        iconButton.setMinWidth(20);
        iconButton.setMaxWidth(20);
        iconButton.setMinHeight(20);
        iconButton.setMaxHeight(20);
        // The picker is shown without blocking; a listener on its selected icon stores the chosen
        // file name in icon and enables Save directly, because updateSaveButton does not compare
        // icons.
        iconButton.setOnAction((event) -> {
            if (!busy.get()) {
                IconPickerDialog iconPicker = new IconPickerDialog(primaryStage, launcherIcons);
                iconPicker.show();
                iconPicker.selectedIconProperty().addListener((observable, oldValue, newValue) -> {
                    String selectedIcon = iconPicker.getSelectedIcon();
                    if (selectedIcon != null) {
                        icon = selectedIcon;

                        try {
                            // If the image fails to load the button loses its graphic, but the new
                            // icon name is still kept and Save is still enabled.
                            iconButton.setGraphic(new ImageView(SolvelixClientLauncher.loadIconImage(SolvelixClientLauncher.findIcon(icon))));
                        } catch (Exception e) {
                            iconButton.setGraphic(null);
                            log.error("Unable to update icon button.", e);
                        }

                        saveButton.setDisable(false);
                    }
                });
            }
        });

        HBox iconBox = new HBox(iconLabel, iconButton);
        iconBox.setSpacing(10);
        HBox.setMargin(iconLabel, new Insets(2, 0, 0, 0));
        form.add(iconBox, 0, 4, 3, 1);

        topSeparator = new Separator();
        form.add(topSeparator, 0, 5, 3, 1);

        sslProtocolsLabel = new Label("SSL Protocols:");
        ToggleGroup sslProtocolsGroup = new ToggleGroup();
        sslDefaultRadio = new RadioButton("Default");
        sslDefaultRadio.setOnAction((event) -> {
            onSslProtocolsChanged();
        });
        sslDefaultRadio.setToggleGroup(sslProtocolsGroup);
        sslCustomRadio = new RadioButton("Custom:");
        sslCustomRadio.setOnAction((event) -> {
            onSslProtocolsChanged();
        });
        sslCustomRadio.setToggleGroup(sslProtocolsGroup);

        sslProtocolsField = new TextField();
        sslProtocolsField.textProperty().addListener((observable, oldValue, newValue) -> {
            updateSaveButton();
        });

        HBox sslProtocolsBox = new HBox(sslProtocolsLabel, sslDefaultRadio, sslCustomRadio, sslProtocolsField);
        sslProtocolsBox.setSpacing(10);
        sslProtocolsBox.setAlignment(Pos.BASELINE_LEFT);
        form.add(sslProtocolsBox, 0, 6, 3, 1);

        cipherSuitesLabel = new Label("SSL Cipher Suites:");
        ToggleGroup cipherSuitesGroup = new ToggleGroup();
        cipherDefaultRadio = new RadioButton("Default");
        cipherDefaultRadio.setOnAction((event) -> {
            onCipherSuitesChanged();
        });
        cipherDefaultRadio.setToggleGroup(cipherSuitesGroup);
        cipherCustomRadio = new RadioButton("Custom:");
        cipherCustomRadio.setOnAction((event) -> {
            onCipherSuitesChanged();
        });
        cipherCustomRadio.setToggleGroup(cipherSuitesGroup);

        cipherSuitesField = new TextField();
        cipherSuitesField.textProperty().addListener((observable, oldValue, newValue) -> {
            updateSaveButton();
        });

        HBox cipherSuitesBox = new HBox(cipherSuitesLabel, cipherDefaultRadio, cipherCustomRadio, cipherSuitesField);
        cipherSuitesBox.setSpacing(10);
        cipherSuitesBox.setAlignment(Pos.BASELINE_LEFT);
        form.add(cipherSuitesBox, 0, 7, 3, 1);

        legacyDhLabel = new Label("Use Legacy DH Settings:");
        ToggleGroup legacyDhGroup = new ToggleGroup();
        Tooltip legacyDhInfo = new Tooltip("Enable legacy Diffie-Hellman settings that allow smaller key sizes.\nThis may be needed when connecting to older 2.x versions of Solvelix Connect.");
        legacyDhYesRadio = new RadioButton("Yes");
        legacyDhYesRadio.setTooltip(legacyDhInfo);
        legacyDhYesRadio.setOnAction((event) -> {
            updateSaveButton();
        });
        legacyDhYesRadio.setToggleGroup(legacyDhGroup);
        legacyDhNoRadio = new RadioButton("No");
        legacyDhNoRadio.setTooltip(legacyDhInfo);
        legacyDhNoRadio.setOnAction((event) -> {
            updateSaveButton();
        });
        legacyDhNoRadio.setToggleGroup(legacyDhGroup);

        HBox legacyDhBox = new HBox(legacyDhLabel, legacyDhYesRadio, legacyDhNoRadio);
        legacyDhBox.setSpacing(10);
        legacyDhBox.setAlignment(Pos.BASELINE_LEFT);
        form.add(legacyDhBox, 0, 8, 3, 1);

        bottomSeparator = new Separator();
        form.add(bottomSeparator, 0, 9, 3, 1);

        progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);

        // A value of -1 makes the indicator spin indeterminately, while the bar beside it shows
        // the fraction reported through setProgress.
        progressIndicator = new ProgressIndicator(-1);
        progressIndicator.setPrefHeight(20);

        HBox progressBox = new HBox(progressBar, progressIndicator);
        HBox.setHgrow(progressBar, Priority.ALWAYS);
        progressBox.setAlignment(Pos.CENTER);
        form.add(progressBox, 0, 10, 2, 1);
        GridPane.setHgrow(progressBox, Priority.ALWAYS);

        cancelButton = new Button("Cancel");
        cancelButton.setOnAction((event) -> {
            // Do not allow cancel if we are already launching the admin
            if (!launching.get()) {
                // Interrupting the download thread is how Cancel reaches the loader; if the loader
                // responds by throwing InterruptedException, run skips the error dialog and resets
                // the form itself.
                if (codebaseThread != null && codebaseThread.isAlive()) {
                    codebaseThread.interrupt();
                }

                // Progress controls are hidden at once, but busy stays set until resetAfterLaunch
                // runs, so the form stays locked until the thread finishes.
                setProgressVisible(false);
            }
        });
        cancelButton.setPrefWidth(63);
        form.add(cancelButton, 2, 10);

        statusText = new Text();

        VBox statusBox = new VBox(statusText);
        statusBox.setPrefWidth(450);
        form.add(statusBox, 0, 11, 3, 1);

        newButton = new Button("New");
        // Proposes the first unused "New Connection N" counting from 1; with "New Connection 1"
        // and "New Connection 2" taken, the dialog offers "New Connection 3".
        newButton.setOnAction((event) -> {
            if (!SolvelixClientLauncher.this.busy.get()) {
                int index = 1;
                String name = null;
                do {
                    name = "New Connection " + (index++);
                } while (connectionNameExists(name));

                TextInputDialog nameDialog = new TextInputDialog(name);
                nameDialog.setTitle("New Connection");
                nameDialog.setHeaderText("Enter a name for this connection:");
                nameDialog.initOwner(primaryStage);
                nameDialog.show();
                // The dialog is non-modal and is handled through its result property; Cancel gives
                // null and a blank entry is ignored. A taken name gets " Copy N" appended until it
                // is unique, so "Lab" becomes "Lab Copy 1", then "Lab Copy 2".
                nameDialog.resultProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        String inputStr = StringUtils.trim(newValue);
                        if (StringUtils.isNotBlank(inputStr)) {
                            String connectionName = inputStr;

                            int copyCount = 1;
                            while (connectionNameExists(connectionName)) {
                                connectionName = inputStr + " Copy " + (copyCount++);
                            }

                            // A new profile starts with an empty address, bundled Java, 512m, no
                            // custom SSL settings and a random icon, not the values currently in
                            // the form.
                            addConnection(connectionName, "", "BUNDLED", "512m", randomIcon().fileName, false, "", false, "");
                        }
                    }
                });
            }
        });
        saveButton = new Button("Save");
        saveButton.setDisable(true);
        // Copies every form value into the selected profile in place, then saves the whole list;
        // the SSL getters store an empty string when a field holds exactly the full default list.
        saveButton.setOnAction((event) -> {
            if (!SolvelixClientLauncher.this.busy.get()) {
                Connection selectedConnection = selectionModel.getSelectedItem();
                if (selectedConnection != null) {
                    selectedConnection.setAddress(addressField.getText());
                    selectedConnection.setJavaHome(getSelectedJavaHome());
                    selectedConnection.setHeapSize(heapSizeField.getText());
                    selectedConnection.setIcon(SolvelixClientLauncher.this.icon);
                    selectedConnection.setShowJavaConsole(showConsoleYesRadio.isSelected());
                    selectedConnection.setSslProtocolsCustom(sslCustomRadio.isSelected());
                    selectedConnection.setSslProtocols(getSslProtocols());
                    selectedConnection.setSslCipherSuitesCustom(cipherCustomRadio.isSelected());
                    selectedConnection.setSslCipherSuites(getSslCipherSuites());
                    selectedConnection.setUseLegacyDHSettings(legacyDhYesRadio.isSelected());
                    connectionTable.refresh();
                    saveButton.setDisable(true);
                    saveConnections();
                }
            }
        });
        saveAsButton = new Button("Save As...");
        // All form values are captured before the dialog opens, so edits made while it is showing
        // do not reach the new profile.
        saveAsButton.setOnAction((event) -> {
            if (!SolvelixClientLauncher.this.busy.get()) {
                String tmpAddress = addressField.getText();
                String tmpJavaHome = getSelectedJavaHome();
                String tmpHeapSize = heapSizeField.getText();
                String tmpIcon = SolvelixClientLauncher.this.icon;
                boolean tmpShowConsole = showConsoleYesRadio.isSelected();
                boolean tmpCustomSslProtocols = sslCustomRadio.isSelected();
                String tmpSslProtocols = getSslProtocols();
                boolean tmpCustomCipherSuites = cipherCustomRadio.isSelected();
                String tmpSslCipherSuites = getSslCipherSuites();
                boolean tmpUseLegacyDH = legacyDhYesRadio.isSelected();

                String name = null;
                try {
                    URI uri = new URI(tmpAddress);
                    if (!StringUtils.equalsIgnoreCase(uri.getScheme(), "file")) {
                        name = uri.getHost() + ((uri.getPort() > 0) ? ":" + uri.getPort() : "");
                    }
                } catch (Exception e) {
                    // Ignore malformed addresses
                }

                // A file address, an address that fails to parse, or a proposed name already in
                // use falls back to the "New Connection N" sequence.
                if (StringUtils.isBlank(name) || connectionNameExists(name)) {
                    int index = 1;
                    do {
                        name = "New Connection " + (index++);
                    } while (connectionNameExists(name));
                }

                TextInputDialog nameDialog = new TextInputDialog(name);
                nameDialog.setTitle("Save Connection");
                nameDialog.setHeaderText("Enter a name for this connection:");
                nameDialog.initOwner(primaryStage);
                nameDialog.show();
                nameDialog.resultProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        String inputStr = StringUtils.trim(newValue);
                        if (StringUtils.isNotBlank(inputStr)) {
                            String connectionName = inputStr;

                            int copyCount = 1;
                            while (connectionNameExists(connectionName)) {
                                connectionName = inputStr + " Copy " + (copyCount++);
                            }

                            Connection connection = new Connection(UUID.randomUUID().toString(), connectionName, tmpAddress, tmpJavaHome, tmpHeapSize, tmpIcon, tmpShowConsole, tmpCustomSslProtocols, tmpSslProtocols, tmpCustomCipherSuites, tmpSslCipherSuites, tmpUseLegacyDH);
                            connectionTable.getItems().add(connection);
                            connectionTable.refresh();
                            saveConnections();
                            // The new profile is selected after saving, which hands its values to
                            // the selection listener.
                            selectionModel.select(connection);
                        }
                    }
                });
            }
        });
        deleteButton = new Button("Delete");
        deleteButton.setDisable(true);
        deleteButton.setOnAction((event) -> {
            if (!SolvelixClientLauncher.this.busy.get()) {
                // The index is read before removal so the selection can move to the row that
                // slides into the same position, or to the new last row when the deleted row was
                // last; an empty table leaves nothing selected.
                int index = selectionModel.getSelectedIndex();
                Connection selectedConnection = selectionModel.getSelectedItem();
                if (selectedConnection != null) {
                    Alert deleteAlert = new Alert(AlertType.CONFIRMATION);
                    deleteAlert.setTitle("Delete Connection");
                    deleteAlert.setHeaderText("Delete this connection?");
                    deleteAlert.initOwner(primaryStage);
                    deleteAlert.show();
                    deleteAlert.resultProperty().addListener((observable, oldValue, newValue) -> {
                        // Only the OK button deletes; closing the alert any other way leaves the
                        // profile in place.
                        if (newValue != null && newValue == ButtonType.OK) {
                            connectionTable.getItems().remove(selectedConnection);
                            connectionTable.refresh();
                            saveConnections();

                            if (index < connectionTable.getItems().size()) {
                                selectionModel.select(index);
                            } else if (connectionTable.getItems().size() > 0) {
                                selectionModel.select(connectionTable.getItems().size() - 1);
                            }
                        }
                    });
                }
            }
        });

        closeAfterLaunchCheck = new CheckBox("Close this window after launching");
        closeAfterLaunchCheck.setSelected(closeAfterLaunch);
        closeAfterLaunchCheck.setOnAction((event) -> {
            // Stored immediately and read by main as the default on the next start; the current
            // run picks up the checkbox value only when launch reads it.
            preferences.putBoolean("closeAfterLaunching", closeAfterLaunchCheck.isSelected());
        });

        HBox closeAfterLaunchBar = new HBox(closeAfterLaunchCheck);
        closeAfterLaunchBar.setAlignment(Pos.BOTTOM_LEFT);
        closeAfterLaunchBar.setPadding(new Insets(0, 0, 4, 0));

        HBox connectionActionBar = new HBox(newButton, saveButton, saveAsButton, deleteButton);
        connectionActionBar.setSpacing(10);
        connectionActionBar.setAlignment(Pos.BOTTOM_RIGHT);

        AnchorPane anchorPane = new AnchorPane(closeAfterLaunchBar, connectionActionBar);
        AnchorPane.setLeftAnchor(closeAfterLaunchBar, 0.0);
        AnchorPane.setBottomAnchor(closeAfterLaunchBar, 0.0);
        AnchorPane.setRightAnchor(connectionActionBar, 0.0);

        VBox rightSide = new VBox(form, anchorPane);
        rightSide.setPadding(new Insets(12, 12, 12, 12));
        VBox.setVgrow(form, Priority.ALWAYS);

        formAndLeftSide.setCenter(rightSide);

        // Progress controls stay hidden until a download starts.
        setProgressVisible(false);

        Scene scene = new Scene(formAndLeftSide, 810, 500);

        // Closing the window ends the whole process, including a client that was started inside
        // this JVM.
        primaryStage.setOnCloseRequest((event) -> {
            System.exit(0);
        });
        primaryStage.setScene(scene);
        primaryStage.show();
        primaryStage.toFront();

        // Start off with the bundled Java selected
        bundledJavaRadio.setSelected(true);

        // Holds the stored id of the last selected profile; it stays null when an address was
        // provided.
        String lastConnectionId = null;

        // With an address given, no profile is selected and the launch starts immediately with the
        // form's current values.
        if (addressProvided) {
            // If an address was provided, immediately launch
            selectionModel.clearSelection();
            addressField.requestFocus();
            launch();
        } else {
            // Select the last connection used, if one exists
            lastConnectionId = preferences.get("selectedConnectionId", null);
            Connection lastConnection = null;
            if (lastConnectionId != null) {
                for (Connection connection : connectionTable.getItems()) {
                    if (StringUtils.equals(lastConnectionId, connection.getId())) {
                        lastConnection = connection;
                        break;
                    }
                }
            }

            if (lastConnection != null) {
                connectionTable.getSelectionModel().select(lastConnection);
                launchButton.requestFocus();
            } else if (CollectionUtils.isNotEmpty(connectionTable.getItems())) {
                connectionTable.getSelectionModel().select(0);
            }
        }

        // One FileOpener instance serves the macOS open-files hook, the generic event handler and
        // a JNLP path given on the command line.
        fileHandler = new FileOpener(this);

        // If running Mac, load the menu bar and handler
        if (SystemUtils.IS_OS_MAC) {
            // The menu exists only to supply the Meta+O shortcut and the system menu bar entry;
            // the node added to the scene is hidden and shows up only in the macOS menu bar.
            Menu menu = new Menu("File");
            MenuItem jnlpItem = new MenuItem("Open JNLP File...");
            jnlpItem.setAccelerator(KeyCombination.keyCombination("Meta+O"));
            jnlpItem.setOnAction((event) -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open JNLP File");
                fileChooser.getExtensionFilters().add(new ExtensionFilter("JNLP Files", "*.jnlp"));
                fileChooser.getExtensionFilters().add(new ExtensionFilter("All Files", "*.*"));

                File jnlpFile = fileChooser.showOpenDialog(primaryStage);

                if (jnlpFile != null) {
                    fileHandler.openFiles(Arrays.asList(jnlpFile));
                }
            });
            menu.getItems().add(jnlpItem);

            MenuBar menuBar = new MenuBar(menu);
            menuBar.setUseSystemMenuBar(true);

            formAndLeftSide.getChildren().add(menuBar);
            menuBar.setVisible(false);

            MacSupport.registerOpenFilesHandler(fileHandler);
        }

        FileOpenSupport.installEventHandler(fileHandler);

        // If a JNLP was specified as an argument, attempt to open it
        if (StringUtils.isNotEmpty(jnlpPath)) {
            // A path from the command line is opened only after every file handler has been
            // installed.
            fileHandler.openFiles(new String[] { jnlpPath });
        }
    }

    @Override
    public final synchronized void setProgress(final double percentDone) {
        Platform.runLater(() -> {
            progressBar.setProgress(percentDone);
        });
    }

    @Override
    public final synchronized void setStatus(final String status) {
        Platform.runLater(() -> {
            statusText.setText(status);
        });
    }

    /**
     * Messages are kept per key so several tasks can report at once, and the shown text is
     * recomputed after every change. These methods share the instance monitor with the confirm
     * methods, so a status update waits while a prompt is open.
     */
    @Override
    public final synchronized void putStatus(String key, String status) {
        statusMessages.put(key, status);
        updateStatus();
    }

    @Override
    public final synchronized void removeStatus(String key) {
        statusMessages.remove(key);
        updateStatus();
    }

    /**
     * Shows the value of the last entry in the map's insertion order. Example: put a, put b,
     * remove b shows a's message again; putting an existing key replaces its text but keeps its
     * position. Once the map is empty the last text simply stays on screen.
     */
    private void updateStatus() {
        if (!statusMessages.isEmpty()) {
            String status = "";
            for (String message : statusMessages.values()) {
                status = message;
            }

            setStatus(status);
        }
    }

    @Override
    public final synchronized boolean confirmIncorrectDigest(String filename) throws Exception {
        if (allowIncorrectDigest) {
            promptAnswer = false;
            CountDownLatch latch = new CountDownLatch(1);
            ChangeListener<ButtonType> listener = (observable, oldValue, newValue) -> {
                promptAnswer = newValue != null && newValue == ButtonType.YES;
                latch.countDown();
            };
            DigestWarningDialog dialog = new DigestWarningDialog(this, filename, listener);
            runOnFxThread(dialog);
            latch.await();
            return promptAnswer;
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean confirmSelfSignedCertificate(String filename, X509Certificate cert) throws Exception {
        if (allowSelfSigned) {
            if (untrustedCertificates.contains(cert)) {
                return false;
            } else if (trustedCertificates.contains(cert)) {
                return true;
            } else {
                promptAnswer = false;
                CountDownLatch latch = new CountDownLatch(1);
                ChangeListener<ButtonType> listener = (observable, oldValue, newValue) -> {
                    promptAnswer = newValue != null && newValue == ButtonType.YES;
                    latch.countDown();
                };
                SelfSignedWarningDialog dialog = new SelfSignedWarningDialog(this, filename, cert, listener);
                runOnFxThread(dialog);
                latch.await();

                if (promptAnswer) {
                    trustedCertificates.add(cert);
                } else {
                    untrustedCertificates.add(cert);
                }

                return promptAnswer;
            }
        } else {
            return false;
        }
    }

    @Override
    public final synchronized boolean confirmUntrustedCertificate(String filename, X509Certificate cert) throws Exception {
        if (rejectedCertificates.contains(cert)) {
            return false;
        } else if (acceptedCertificates.contains(cert)) {
            return true;
        } else {
            promptAnswer = false;
            CountDownLatch latch = new CountDownLatch(1);
            ChangeListener<ButtonType> listener = (observable, oldValue, newValue) -> {
                promptAnswer = newValue != null && newValue == ButtonType.YES;
                latch.countDown();
            };
            AtomicBoolean caStore = new AtomicBoolean(false);
            UntrustedCertDialog dialog = new UntrustedCertDialog(this, filename, cert, caStore, listener);
            runOnFxThread(dialog);
            latch.await();

            if (promptAnswer) {
                acceptedCertificates.add(cert);

                if (caStore.get()) {
                    // The certificate is stored under the first CN of its subject; no CN, or any
                    // failure reading it, gives "user-cert-" plus a random UUID, and an alias
                    // already in the store gets "-" plus another UUID appended before the store is
                    // saved.
                    KeyStore trustStore = TrustStoreLoader.loadTrustStore();

                    String alias = "";

                    try {
                        X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
                        RDN rdns[] = x500name.getRDNs(BCStyle.CN);
                        if (rdns != null && rdns.length > 0) {
                            alias = IETFUtils.valueToString(rdns[0].getFirst().getValue());
                        }
                    } catch (Exception e) {
                    }

                    if (StringUtils.isBlank(alias)) {
                        alias = "user-cert-" + UUID.randomUUID().toString();
                    }

                    if (trustStore.containsAlias(alias)) {
                        alias += "-" + UUID.randomUUID().toString();
                    }

                    trustStore.setCertificateEntry(alias, cert);
                    TrustStoreLoader.saveTrustStore(trustStore);
                }
            } else {
                rejectedCertificates.add(cert);
            }

            return promptAnswer;
        }
    }

    /**
     * On the FX thread the callable runs inline; on any other thread it is queued with runLater
     * and the caller blocks on get until it has run, so its result returns to the caller and its
     * exception arrives wrapped in ExecutionException.
     */
    private static Object runOnFxThread(Callable callable) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        } else {
            FutureTask future = new FutureTask(callable);
            Platform.runLater(future);

            return future.get();
        }
    }

    @Override
    public void run() {
        try {
            LaunchConfig codebaseInfo;

            long start = System.nanoTime();
            // Passing this as the callback target routes the loader's progress, status and
            // certificate questions to the methods above, which block this thread while a prompt
            // is open.
            codebaseInfo = new JnlpLoader(sslProtocols, sslCipherSuites).loadLaunchConfig(address, false, this);
            // nanoTime differences are in nanoseconds, so dividing by 1e9 logs seconds;
            // 2,500,000,000 ns logs 2.5.
            log.info("Time to download/verify codebase: " + ((System.nanoTime() - start) / 1000000000.0) + " seconds");

            // Once the codebase is loaded and verified, Cancel is greyed out, so the user can no
            // longer interrupt the thread from here on.
            Platform.runLater(() -> cancelButton.setDisable(true));

            // Copy the launch settings to local variables before launching.
            boolean launchInSeparateJvm = this.launchInSeparateJvm;
            String javaHome = this.javaHome;
            String heapSize = this.heapSize;
            boolean showJavaConsole = this.showJavaConsole;
            String sslProtocols = this.sslProtocols;
            String sslCipherSuites = this.sslCipherSuites;
            boolean useLegacyDhSettings = this.useLegacyDhSettings;

            // While this flag is set the Cancel button does nothing. It is cleared again if starting
            // the Administrator throws, and when the window resets after the launch.
            launching.set(true);
            try {
                if (launchInSeparateJvm) {
                    // Launch the codebase in separate JVM
                    new AdministratorLauncher().launch(codebaseInfo, javaHome, heapSize, showJavaConsole, sslProtocols, sslCipherSuites, useLegacyDhSettings);
                } else {
                    // Launch the codebase in the same JVM as the launcher
                    String mainClass = codebaseInfo.getMainClass();
                    List<String> arguments = new ArrayList<String>(codebaseInfo.getJvmArguments());
                    List<URL> classpath = new ArrayList<URL>(codebaseInfo.getClasspathEntries());

                    if (showJavaConsole) {
                        // With the console requested, the wrapper class becomes the main class and
                        // receives the real main class and "true" ahead of the JVM arguments;
                        // inserting at index 0 twice yields [realMainClass, "true", original
                        // arguments...].
                        mainClass = "com.solvelix.connect.client.launcher.ui.SolvelixWrapper";
                        arguments.add(0, Boolean.toString(true));
                        arguments.add(0, codebaseInfo.getMainClass());

                        // Both paths are relative to the process working directory; the lib
                        // location is checked first and the dist location is used when it does not
                        // exist.
                        File wrapperJar = new File("lib/solvelix-client-launcher-wrapper.jar");
                        if (!wrapperJar.exists()) {
                            // Try to load from dist if the lib jar doesn't exist
                            wrapperJar = new File("dist/lib/solvelix-client-launcher-wrapper.jar");
                        }
                        classpath.add(wrapperJar.toURI().toURL());
                    }

                    // Create a new thread for launching the codebase
                    Thread thread = new LauncherThread(mainClass, arguments);
                    // The class loader built from the codebase URLs becomes the new thread's
                    // context loader; LauncherThread itself is given only the class name and the
                    // argument list.
                    thread.setContextClassLoader(new URLClassLoader(classpath.toArray(new URL[classpath.size()])));
                    thread.start();
                }
            } catch (Exception e) {
                launching.set(false);
                throw e;
            }

            // The two-second pause comes after the client has been started and before the window
            // closes or resets.
            Thread.sleep(2000);

            Platform.runLater(() -> {
                if (closeAfterLaunch) {
                    // Close and terminate the JavaFX application
                    primaryStage.close();
                    // After closing, only a separate-JVM launch exits the process; when the client
                    // runs in this JVM the process stays alive for the client thread.
                    com.sun.glass.ui.Application.GetApplication().setEventHandler(null);
                    if (this.launchInSeparateJvm) {
                        System.exit(0);
                    }
                } else {
                    resetAfterLaunch();
                }
            });
        } catch (final Throwable e) {
            // An interrupt, such as one from Cancel, restores the thread's interrupt flag and
            // shows no dialog; any other failure is logged and shown in an error alert.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else {
                log.error(e);
            }

            Platform.runLater(() -> {
                if (!(e instanceof InterruptedException)) {
                    // The text is the message followed by one stack frame per line; with an empty
                    // message the first frame is appended without a leading newline.
                    StringBuilder errorMessage = new StringBuilder(StringUtils.defaultString(e.getMessage()));
                    for (String trace : ExceptionUtils.getStackFrames(e)) {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            errorMessage.append('\n');
                        }

                        errorMessage.append(trace);
                    }

                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setHeight(550);
                    alert.setWidth(550);
                    alert.setResizable(true);
                    alert.setTitle("Error");
                    alert.setHeaderText("Error Downloading / Verifying Codebase");
                    TextArea content = new TextArea(errorMessage.toString());
                    content.setEditable(false);
                    alert.getDialogPane().setContent(content);
                    alert.initOwner(primaryStage);
                    alert.show();
                }

                // Runs after both failures and interrupts, so the form is always unlocked when
                // this thread ends with an exception.
                resetAfterLaunch();
            });
        }
    }

    /**
     * Reached from Enter, the Launch button and start. It saves the address preference only when
     * none came from the command line, persists the profiles, then passes the checkbox, Java home
     * and heap text on to startDownload.
     */
    final void launch() {
        String tmpAddress = addressField.getText();

        // Save the address to be retrieved the next time.
        if (!addressProvided) {
            preferences.put("address", tmpAddress);
        }

        saveConnections();

        startDownload(tmpAddress, closeAfterLaunchCheck.isSelected(), getSelectedJavaHome(), heapSizeField.getText());
    }

    private void startDownload(String tmpAddress, boolean tmpCloseAfterLaunch, String tmpJavaHome, String tmpHeapSize) {
        // Both checks turn repeated launch calls into no-ops while a download is active: a live
        // thread returns at once, and getAndSet sets busy atomically so only the first caller
        // carries on.
        if (codebaseThread != null && codebaseThread.isAlive()) {
            return;
        }

        if (busy.getAndSet(true)) {
            return;
        }

        // busy is already set, so the text listener's updateSaveButton call does nothing here.
        addressField.setText(tmpAddress);

        progressBar.setProgress(0.0);

        setFormDisabled(true);
        cancelButton.setDisable(false);

        this.address = tmpAddress;
        this.closeAfterLaunch = tmpCloseAfterLaunch;
        this.javaHome = tmpJavaHome;
        // defaultString with a default replaces only null, so an empty heap field stays empty
        // rather than becoming 512m.
        this.heapSize = StringUtils.defaultString(tmpHeapSize, "512m");
        this.showJavaConsole = showConsoleYesRadio.isSelected();
        // A Default radio sends an empty string, and so does a custom field that holds exactly the
        // full default list.
        this.sslProtocols = sslCustomRadio.isSelected() ? getSslProtocols() : "";
        this.sslCipherSuites = cipherCustomRadio.isSelected() ? getSslCipherSuites() : "";
        this.useLegacyDhSettings = legacyDhYesRadio.isSelected();
        // Every field above must be written before the thread starts, since run reads them on that
        // thread; Thread.start makes these writes visible to the new thread.
        codebaseThread = new Thread(this, "Codebase Downloader Thread");
        codebaseThread.start();
        setProgressVisible(true);
    }

    /**
     * Runs on the FX thread after a failure or interrupt, or after success when the window stays
     * open. It clears the per-launch certificate decisions, restores the selection model and the
     * form, then clears busy and launching and selects the current profile again.
     */
    private void resetAfterLaunch() {
        // Clear the remembered certificates
        trustedCertificates.clear();
        untrustedCertificates.clear();
        acceptedCertificates.clear();
        rejectedCertificates.clear();

        connectionTable.setSelectionModel(selectionModel);
        setFormDisabled(false);
        // setFormDisabled has just re-enabled Save, so it is disabled again until an edit makes
        // the form differ from the profile.
        saveButton.setDisable(true);
        setProgressVisible(false);
        busy.set(false);
        launching.set(false);

        Connection selected = selectionModel.getSelectedItem();
        if (selected != null) {
            selectionModel.select(selected);
        }
    }

    /**
     * Enables Save only when a profile is selected and at least one compared value differs from
     * it; the icon is not compared. Strings compare exactly, so "512M" against a stored "512m"
     * counts as a change. With no selection the button keeps its current state.
     */
    final void updateSaveButton() {
        if (!busy.get()) {
            int index = selectionModel.getSelectedIndex();
            Connection selectedConnection = selectionModel.getSelectedItem();

            if (index >= 0 && selectedConnection != null) {
                boolean isAddressSame = StringUtils.equals(selectedConnection.getAddress(), addressField.getText());
                boolean isJavaHomeSame = StringUtils.equals(selectedConnection.getJavaHome(), getSelectedJavaHome());
                boolean isHeapSizeSame = StringUtils.equals(selectedConnection.getHeapSize(), heapSizeField.getText());
                boolean isShowConsoleSame = (selectedConnection.isShowJavaConsole() == showConsoleYesRadio.isSelected());
                boolean isCustomSslProtocolsSame = (selectedConnection.isSslProtocolsCustom() == sslCustomRadio.isSelected());
                boolean isSslProtocolsSame = StringUtils.equals(selectedConnection.getSslProtocols(), getSslProtocols());
                boolean isCustomCipherSuitesSame = (selectedConnection.isSslCipherSuitesCustom() == cipherCustomRadio.isSelected());
                boolean isCipherSuitesSame = StringUtils.equals(selectedConnection.getSslCipherSuites(), getSslCipherSuites());
                boolean isUseLegacyDHSame = (selectedConnection.isUseLegacyDHSettings() == legacyDhYesRadio.isSelected());

                saveButton.setDisable(isAddressSame && isJavaHomeSame && isHeapSizeSame && isShowConsoleSame && isCustomSslProtocolsSame && isSslProtocolsSame && isCustomCipherSuitesSame && isCipherSuitesSame && isUseLegacyDHSame);
            }
        }
    }

    /**
     * Removing the selection model stops row selection during a download. Each update*Field call
     * comes after its radios change state because those methods check whether the Custom radio is
     * disabled; on re-enable each text field ends up enabled only when its Custom radio is
     * selected.
     */
    private void setFormDisabled(boolean disabled) {
        if (disabled) {
            connectionTable.setSelectionModel(null);
        } else {
            connectionTable.setSelectionModel(selectionModel);
        }
        addressField.setDisable(disabled);
        launchButton.setDisable(disabled);
        newButton.setDisable(disabled);
        saveButton.setDisable(disabled);
        saveAsButton.setDisable(disabled);
        deleteButton.setDisable(disabled);
        closeAfterLaunchCheck.setDisable(disabled);
        javaHomeLabel.setDisable(disabled);
        bundledJavaRadio.setDisable(disabled);
        defaultJavaRadio.setDisable(disabled);
        customJavaRadio.setDisable(disabled);
        customJavaField.setDisable(disabled);
        updateCustomJavaField();
        heapSizeLabel.setDisable(disabled);
        heapSizeField.setDisable(disabled);
        heapSizeCombo.setDisable(disabled);
        showConsoleLabel.setDisable(disabled);
        showConsoleYesRadio.setDisable(disabled);
        showConsoleNoRadio.setDisable(disabled);
        iconLabel.setDisable(disabled);
        iconButton.setDisable(disabled);
        sslProtocolsLabel.setDisable(disabled);
        sslDefaultRadio.setDisable(disabled);
        sslCustomRadio.setDisable(disabled);
        sslProtocolsField.setDisable(disabled);
        updateSslProtocolsField();
        cipherSuitesLabel.setDisable(disabled);
        cipherDefaultRadio.setDisable(disabled);
        cipherCustomRadio.setDisable(disabled);
        cipherSuitesField.setDisable(disabled);
        updateCipherSuitesField();
        legacyDhLabel.setDisable(disabled);
        legacyDhYesRadio.setDisable(disabled);
        legacyDhNoRadio.setDisable(disabled);
    }

    /**
     * Reads data/connections.json; a missing or unreadable file is logged and yields an empty
     * list. Each array element is written back to JSON and read as a Connection, so one bad
     * element stops the loop while entries read before it are kept. A root that is not an array
     * fails the cast and is logged the same way.
     */
    private List<Connection> loadConnections() {
        List<Connection> loadedConnections = new ArrayList<Connection>();
        String data = null;

        try {
            data = FileUtils.readFileToString(new File("data/connections.json"), "UTF-8");
        } catch (Exception e) {
            log.error("Unable to read connections from file.", e);
        }

        if (StringUtils.isNotBlank(data)) {
            try {
                ArrayNode root = (ArrayNode) objectMapper.readTree(data);
                for (JsonNode node : root) {
                    loadedConnections.add(objectMapper.readValue(objectMapper.writeValueAsString(node), Connection.class));
                }
            } catch (Exception e) {
                log.error("Unable to deserialize connections from JSON.", e);
            }
        }

        // Replace any missing icons
        for (Connection connection : loadedConnections) {
            if (StringUtils.isBlank(connection.getIcon())) {
                connection.setIcon(SolvelixClientLauncher.randomIcon().fileName);
            }

            try {
                SolvelixClientLauncher.loadIconImage(SolvelixClientLauncher.findIcon(connection.getIcon()));
            } catch (Exception e) {
                log.error("Unable to load icon image: " + connection.getIcon(), e);
                connection.setIcon(SolvelixClientLauncher.randomIcon().fileName);
            }
        }

        return loadedConnections;
    }

    /**
     * Writes the table's items as one JSON array, replacing the file and creating the data
     * directory when needed. An empty table writes "[]"; if serialization fails nothing is written
     * and the previous file stays.
     */
    private void saveConnections() {
        String data = null;

        try {
            ArrayNode root = objectMapper.createArrayNode();
            for (Connection connection : connectionTable.getItems()) {
                root.addPOJO(connection);
            }
            data = objectMapper.writeValueAsString(root);
        } catch (Exception e) {
            log.error("Unable to serialize connections to JSON.", e);
        }

        if (StringUtils.isNotBlank(data)) {
            try {
                FileUtils.writeStringToFile(new File("data/connections.json"), data, "UTF-8", false);
            } catch (Exception e) {
                log.error("Unable to save connections to file.", e);
            }
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisible(visible);
        progressIndicator.setVisible(visible);
        cancelButton.setVisible(visible);
        statusText.setVisible(visible);
    }

    /**
     * Returns the markers "BUNDLED" or "DEFAULT" for the first two radios, otherwise the raw
     * custom path text; this value is what profiles store and what the launch receives as the Java
     * home.
     */
    private String getSelectedJavaHome() {
        if (bundledJavaRadio.isSelected()) {
            return "BUNDLED";
        } else if (defaultJavaRadio.isSelected()) {
            return "DEFAULT";
        } else {
            return customJavaField.getText();
        }
    }

    /**
     * Always sets the console and legacy DH flags to false, selects the new row and then disables
     * Save.
     */
    final Connection addConnection(String name, String address, String javaHome, String heapSize, String icon, boolean customSslProtocols, String sslProtocols, boolean customCipherSuites, String sslCipherSuites) {
        Connection connection = new Connection(UUID.randomUUID().toString(), name, address, javaHome, heapSize, icon, false, customSslProtocols, sslProtocols, customCipherSuites, sslCipherSuites, false);
        connectionTable.getItems().add(connection);
        connectionTable.refresh();
        saveConnections();
        selectionModel.select(connection);
        saveButton.setDisable(true);

        return connection;
    }

    /**
     * Only the argument is trimmed; stored names are compared as they are, ignoring case.
     */
    final boolean connectionNameExists(String name) {
        String normalizeName = StringUtils.trim(name);

        for (Connection connection : connectionTable.getItems()) {
            if (StringUtils.equalsIgnoreCase(normalizeName, connection.getName())) {
                return true;
            }
        }

        return false;
    }

    private void onJavaHomeChanged() {
        if (!busy.get()) {
            updateCustomJavaField();
            updateSaveButton();
        }
    }

    /**
     * The custom path field is editable only when Custom is selected and the Custom radio itself
     * is enabled.
     */
    final void updateCustomJavaField() {
        customJavaField.setDisable(bundledJavaRadio.isSelected() || defaultJavaRadio.isSelected() || customJavaRadio.isDisabled());
    }

    /**
     * Matches the field text against preset values ignoring case, so "2G" selects "2 GB"; text
     * matching no preset selects Custom, and an empty field matches the Custom entry's empty value
     * directly.
     */
    final void updateHeapSizeSelection() {
        String heapSizeInput = heapSizeField.getText();
        HeapSizeOption foundOption = null;
        HeapSizeOption customOption = null;

        for (HeapSizeOption option : heapSizeCombo.getItems()) {
            if (StringUtils.equalsIgnoreCase(option.value, heapSizeInput)) {
                foundOption = option;
            }

            if (StringUtils.equals(option.label, "Custom")) {
                customOption = option;
            }
        }

        if (foundOption != null) {
            heapSizeCombo.getSelectionModel().select(foundOption);
        } else if (customOption != null) {
            heapSizeCombo.getSelectionModel().select(customOption);
        }
    }

    private void onSslProtocolsChanged() {
        if (!busy.get()) {
            updateSslProtocolsField();
            updateSaveButton();
        }
    }

    final void updateSslProtocolsField() {
        // Disabled unless the Custom radio is both selected and enabled, which is why
        // setFormDisabled calls this after changing the radio.
        sslProtocolsField.setDisable(!sslCustomRadio.isSelected() || sslCustomRadio.isDisabled());
    }

    private void onCipherSuitesChanged() {
        if (!busy.get()) {
            updateCipherSuitesField();
            updateSaveButton();
        }
    }

    final void updateCipherSuitesField() {
        cipherSuitesField.setDisable(!cipherCustomRadio.isSelected() || cipherCustomRadio.isDisabled());
    }

    /**
     * Splits on commas with any surrounding spaces and blanks the value when the result equals
     * TlsDefaults.DEFAULT_PROTOCOLS element by element in the same order; a reordered or partial
     * list is kept as typed.
     */
    final String getSslProtocols() {
        String tmpProtocols = StringUtils.defaultString(sslProtocolsField.getText()).trim();

        // Blank this out if the field is set to all the default protocols.
        if (Arrays.equals(tmpProtocols.split("\\s*,\\s*"), TlsDefaults.DEFAULT_PROTOCOLS)) {
            tmpProtocols = StringUtils.EMPTY;
        }

        return tmpProtocols;
    }

    /**
     * Uses the same rule as getSslProtocols against the default cipher suite list, so only an
     * exact, in-order match is stored as an empty string.
     */
    final String getSslCipherSuites() {
        String tmpCipherSuites = StringUtils.defaultString(cipherSuitesField.getText()).trim();

        // Blank this out if the field is set to all the default cipher suites.
        if (Arrays.equals(tmpCipherSuites.split("\\s*,\\s*"), TlsDefaults.DEFAULT_CIPHER_SUITES)) {
            tmpCipherSuites = StringUtils.EMPTY;
        }

        return tmpCipherSuites;
    }

    /**
     * Registering a file name a second time replaces the earlier entry but keeps its original
     * position in the map.
     */
    private static void registerIcon(IconInfo icon) {
        launcherIcons.put(icon.fileName, icon);
    }

    /**
     * A name that is not registered, such as a file from data/icons, gets a fresh IconInfo with a
     * generic tooltip and both flags set to true.
     */
    public static IconInfo findIcon(String fileName) {
        IconInfo icon = launcherIcons.get(fileName);

        if (icon != null) {
            return icon;
        } else {
            return new IconInfo(fileName, "Click here to launch the Administrator now!", true, true);
        }
    }

    /**
     * Picks uniformly among the registered names plus the top-level files in data/icons, since
     * FalseFileFilter stops the listing from descending into subfolders. floor(random times size)
     * gives an index from 0 to size minus 1; with 12 names and a random value of 0.99, the index
     * is 11.
     */
    static IconInfo randomIcon() {
        List<String> iconFileNames = new ArrayList<String>(launcherIcons.keySet());

        File customIconDir = new File("data/icons");
        if (customIconDir.exists() && customIconDir.isDirectory()) {
            for (File customIcon : FileUtils.listFiles(customIconDir, TrueFileFilter.TRUE, FalseFileFilter.FALSE)) {
                iconFileNames.add(customIcon.getName());
            }
        }

        return findIcon(iconFileNames.get((int) Math.floor(Math.random() * iconFileNames.size())));
    }

    /**
     * Custom icons are read from data/icons relative to the working directory, built-in ones from
     * the images resource folder beside this class; scaled icons are fitted to 20 by 20 with the
     * aspect ratio kept and smoothing on. The stream is closed in every case once the Image has
     * read it.
     */
    public static Image loadIconImage(IconInfo icon) throws Exception {
        InputStream is = null;

        try {
            if (icon.custom) {
                is = new FileInputStream("data/icons/" + icon.fileName);
            } else {
                is = SolvelixClientLauncher.class.getResourceAsStream("images/" + icon.fileName);
            }

            if (icon.scaled) {
                return new Image(is, 20, 20, true, true);
            } else {
                return new Image(is);
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    Stage primaryStage;
    private ObjectMapper objectMapper = new ObjectMapper();
    private boolean addressProvided;
    private Thread codebaseThread;
    /**
     * Set atomically by startDownload and cleared in resetAfterLaunch; the UI handlers test it so
     * input is ignored during a download.
     */
    AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean launching = new AtomicBoolean(false);
    /**
     * Values for a start without arguments; start overrides both from main's flags, and
     * startDownload overwrites closeAfterLaunch on each launch.
     */
    private boolean launchInSeparateJvm = true;
    private boolean closeAfterLaunch = true;
    /**
     * This field and the settings fields below it are written by startDownload on the FX thread
     * and read by run on the download thread for a single launch.
     */
    private String address;
    private String javaHome;
    private String heapSize;
    private boolean showJavaConsole;
    /**
     * Fixed for the whole run by the command-line flags and the system property, and checked by
     * the confirm methods.
     */
    private boolean allowIncorrectDigest;
    private boolean allowSelfSigned;
    private String sslProtocols;
    private String sslCipherSuites;
    private boolean useLegacyDhSettings;
    /**
     * Kept in insertion order so updateStatus can show the most recent entry.
     */
    private Map<String, String> statusMessages = new LinkedHashMap<String, String>();
    private ObservableList<Connection> connections = FXCollections.observableArrayList();
    /**
     * Per-launch caches cleared by resetAfterLaunch: trusted and untrusted hold the self-signed
     * answers, accepted and rejected hold the untrusted-certificate answers.
     */
    private Set<X509Certificate> trustedCertificates = new HashSet<X509Certificate>();
    private Set<X509Certificate> untrustedCertificates = new HashSet<X509Certificate>();
    private Set<X509Certificate> acceptedCertificates = new HashSet<X509Certificate>();
    private Set<X509Certificate> rejectedCertificates = new HashSet<X509Certificate>();
    private FileOpenHandler fileHandler;
    /**
     * Written by a dialog listener on the FX thread and read by the waiting confirm method once
     * the latch is released.
     */
    private boolean promptAnswer = false;

    // Connection table/buttons
    TableView<Connection> connectionTable;
    TableViewSelectionModel<Connection> selectionModel;

    // Form fields
    private Label addressLabel;
    TextField addressField;
    private Button launchButton;
    /**
     * File name of the icon currently chosen in the form; Save and Save As copy it into the
     * profile.
     */
    String icon;
    private Label javaHomeLabel;
    RadioButton bundledJavaRadio;
    RadioButton defaultJavaRadio;
    RadioButton customJavaRadio;
    TextField customJavaField;
    private Label heapSizeLabel;
    TextField heapSizeField;
    private ComboBox<HeapSizeOption> heapSizeCombo;
    private Label showConsoleLabel;
    RadioButton showConsoleYesRadio;
    RadioButton showConsoleNoRadio;
    private Label iconLabel;
    Button iconButton;
    private Separator topSeparator;
    private Label sslProtocolsLabel;
    RadioButton sslDefaultRadio;
    RadioButton sslCustomRadio;
    TextField sslProtocolsField;
    private Label cipherSuitesLabel;
    RadioButton cipherDefaultRadio;
    RadioButton cipherCustomRadio;
    TextField cipherSuitesField;
    private Label legacyDhLabel;
    RadioButton legacyDhYesRadio;
    RadioButton legacyDhNoRadio;
    private Separator bottomSeparator;
    private Text statusText;
    private ProgressBar progressBar;
    private ProgressIndicator progressIndicator;
    private Button cancelButton;
    private CheckBox closeAfterLaunchCheck;
    private Button newButton;
    Button saveButton;
    Button saveAsButton;
    Button deleteButton;

    static Logger log = Logger.getLogger(SolvelixClientLauncher.class);
    /**
     * User preferences node for this package; it holds the last address, the close-after-launching
     * choice and the id of the last selected profile.
     */
    static Preferences preferences = Preferences.userNodeForPackage(SolvelixClientLauncher.class);
    /**
     * Registry of built-in icons filled by main before JavaFX starts and read by findIcon and
     * randomIcon.
     */
    static Map<String, IconInfo> launcherIcons = new LinkedHashMap<String, IconInfo>();
}
