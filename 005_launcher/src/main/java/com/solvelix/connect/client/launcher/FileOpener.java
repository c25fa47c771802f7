/*
 * Handles files handed to the launcher from outside: the first JNLP file among them is turned into
 * a connection, selected and launched. The JNLP is read with the launcher's current SSL settings.
 * Its server URL is matched against the addresses in the connection table, and either the matching
 * connection is reused with the JNLP's heap size or a new one is added under a unique host:port
 * name. Nothing happens while the launcher is busy.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

final class FileOpener implements FileOpenHandler {
    
    private SolvelixClientLauncher launcher;
    
    FileOpener(SolvelixClientLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void openFiles(String[] filenames) {
        if (ArrayUtils.isNotEmpty(filenames)) {
            List<File> files = new ArrayList<File>();
            
            for (String filename : filenames) {
                files.add(new File(filename));
            }
            
            openFiles(files);
        }
    }

    @Override
    public final void openFiles(List<File> files) {
        if (CollectionUtils.isNotEmpty(files) && !launcher.busy.get()) {
            try {
                SolvelixClientLauncher.log.info("Opened files: " + String.valueOf(files));
                
                for (File file : files) {
                    if (isJnlpFile(file)) {
                        // Clearing first means the select below counts as a change even if the
                        // same connection was already selected, so the selection listener refills
                        // the form.
                        launcher.selectionModel.clearSelection();
                        
                        LaunchConfig launchConfig = new JnlpLoader(launcher.getSslProtocols(), launcher.getSslCipherSuites()).loadLaunchConfig(file.toURI().toURL().toString(), true, launcher);
                        String address = launchConfig.getServerUrl();
                        String javaHome = "BUNDLED";
                        String heapSize = StringUtils.defaultIfBlank(launchConfig.getMaxHeapSize(), "512m");
                        String icon = SolvelixClientLauncher.randomIcon().fileName;
                        String sslProtocols = StringUtils.defaultString(launchConfig.getSslProtocols());
                        // A protocol or cipher list counts as custom only when the JNLP supplies a
                        // non-blank value; otherwise an empty string is stored.
                        boolean sslProtocolsCustom = StringUtils.isNotBlank(sslProtocols);
                        String sslCipherSuites = StringUtils.defaultString(launchConfig.getSslCipherSuites());
                        boolean sslCipherSuitesCustom = StringUtils.isNotBlank(sslCipherSuites);
                        
                        Connection newConnection = null;
                        for (Connection connection : launcher.connectionTable.getItems()) {
                            if (StringUtils.equals(connection.getAddress(), address)) {
                                newConnection = connection;
                                break;
                            }
                        }
                        
                        if (newConnection != null) {
                            launcher.selectionModel.select(newConnection);
                            // The heap size is written after select because the selection listener
                            // fills the heap field from the connection's previous value. The field
                            // and the Save button are then set here to match the JNLP.
                            newConnection.setHeapSize(heapSize);
                            launcher.heapSizeField.setText(heapSize);
                            launcher.saveButton.setDisable(true);
                        } else {
                            URI uri = new URI(launchConfig.getServerUrl());
                            // URI.getPort returns -1 when the URL has no explicit port, so such a
                            // URL gives a name ending in :-1.
                            String baseName = uri.getHost() + ":" + uri.getPort();
                            String name = baseName;
                            int i = 1;
                            
                            // Taken names get a numbered suffix: if host:8443 exists, the name
                            // becomes host:8443 Copy 1, then host:8443 Copy 2, and so on until one
                            // is unused.
                            while (launcher.connectionNameExists(name)) {
                                name = baseName + " Copy " + (i++);
                            }
                            
                            newConnection = launcher.addConnection(name, address, javaHome, heapSize, icon, sslProtocolsCustom, sslProtocols, sslCipherSuitesCustom, sslCipherSuites);
                            launcher.selectionModel.select(newConnection);
                        }
                        
                        launcher.updateHeapSizeSelection();
                        
                        launcher.launch();
                        
                        // Returning here means only the first JNLP file in the list is opened, and
                        // later files are ignored.
                        return;
                    }
                }
            } catch (Throwable t) {
                // Any failure while loading, adding or launching is logged and not rethrown.
                SolvelixClientLauncher.log.error("Unable to open files: " + String.valueOf(files), t);
            }
        }
    }
    
    /**
     * A .jnlp name in any letter case is enough. Otherwise the first five characters, read as
     * UTF-8, must be exactly <jnlp, so a file starting with an XML declaration or whitespace is
     * not recognised. Read errors and files shorter than five characters give false.
     */
    private static boolean isJnlpFile(File file) {
        if (StringUtils.endsWithIgnoreCase(file.getName(), ".jnlp")) {
            return true;
        } else {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            boolean jnlpFile = false;
            
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                
                if (isr.read() == '<' && isr.read() == 'j' && isr.read() == 'n' && isr.read() == 'l' && isr.read() == 'p') {
                    jnlpFile = true;
                }
                
                return jnlpFile;
            } catch (Exception e) {
                return false;
            } finally {
                IOUtils.closeQuietly(isr);
                IOUtils.closeQuietly(fis);
            }
        }
    }
}
