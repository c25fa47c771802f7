// Stand-in for the Solvelix Connect server: serves the Administrator's web start files, which stubs/webstart
// builds and signs, from the folder solvelix.webstartDir (stubs/webstart/target/webstart):
//   GET /webstart.jnlp                      the Administrator's JNLP descriptor: the jars of core/, an
//                                           extension per folder of extensions/, the main class
//                                           com.solvelix.connect.client.ui.Solvelix, and this server's URL as
//                                           its argument
//   GET /webstart/extensions/<name>.jnlp    an extension's descriptor: the jars of extensions/<name>/
//   GET /webstart/<folder>/<file>.jar       a jar
// Each jar element carries the jar's SHA-256 digest, Base64, in the attribute sha256.
package com.solvelix.connect.server.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebstartServlet extends HttpServlet {

    private static final Logger logger = LogManager.getLogger(WebstartServlet.class);

    static final String MAIN_CLASS = "com.solvelix.connect.client.ui.Solvelix";
    /** The Administrator stand-in's version (Solvelix.VERSION). */
    static final String VERSION = "1.0.0";

    private final File directory;

    WebstartServlet(File directory) {
        this.directory = directory;
    }

    static void register(ServletContextHandler context) throws IOException {
        File directory = new File(System.getProperty("solvelix.webstartDir", "stubs/webstart/target/webstart")).getCanonicalFile();
        if (!new File(directory, "core").isDirectory()) {
            logger.warn("No web start files in {}: build stubs/webstart first", directory);
        }
        ServletHolder holder = new ServletHolder(new WebstartServlet(directory));
        context.addServlet(holder, "/webstart.jnlp");
        context.addServlet(holder, "/webstart/*");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String server = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        if (path.equals("/webstart.jnlp")) {
            StringBuilder resources = jars("core");
            for (File extension : list(new File(directory, "extensions"))) {
                resources.append("    <extension name=\"").append(xml(extension.getName())).append("\" href=\"extensions/").append(xml(extension.getName())).append(".jnlp\"/>\n");
            }
            send(response, descriptor(server, "/webstart.jnlp", " version=\"" + VERSION + "\"", "Solvelix Connect Administrator",
                    "    <j2se version=\"17+\" max-heap-size=\"512m\"/>\n" + resources,
                    "  <application-desc main-class=\"" + MAIN_CLASS + "\">\n    <argument>" + xml(server) + "</argument>\n  </application-desc>\n"));
        } else if (path.startsWith("/webstart/extensions/") && path.endsWith(".jnlp") && new File(directory, path.substring(10, path.length() - 5)).isDirectory()) {
            String name = path.substring(21, path.length() - 5);
            send(response, descriptor(server, path, "", name, jars("extensions/" + name).toString(), "  <component-desc/>\n"));
        } else {
            File file = new File(directory, path.substring(9)).getCanonicalFile();
            if (!path.endsWith(".jar") || !file.isFile() || !file.getPath().startsWith(directory.getPath() + File.separator)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/java-archive");
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        }
    }

    private static String descriptor(String server, String href, String attributes, String title, String resources, String description) {
        return "<jnlp spec=\"1.0+\" codebase=\"" + xml(server) + "/webstart/\" href=\"" + xml(server + href) + "\"" + attributes + ">\n"
                + "  <information>\n    <title>" + xml(title) + "</title>\n    <vendor>Solvelix</vendor>\n  </information>\n"
                + "  <security>\n    <all-permissions/>\n  </security>\n"
                + "  <resources>\n" + resources + "  </resources>\n" + description + "</jnlp>\n";
    }

    /** The jar elements of a folder, the Administrator's own jar first. */
    private StringBuilder jars(String folder) throws IOException {
        StringBuilder jars = new StringBuilder();
        File[] files = new File(directory, folder).listFiles((dir, name) -> name.endsWith(".jar"));
        files = files == null ? new File[0] : files;
        Arrays.sort(files, (a, b) -> a.getName().startsWith("host-api-") ? -1 : b.getName().startsWith("host-api-") ? 1 : a.getName().compareTo(b.getName()));
        for (File file : files) {
            jars.append("    <jar href=\"").append(xml(folder + "/" + file.getName())).append('"').append(file.getName().startsWith("host-api-") ? " main=\"true\"" : "")
                    .append(" sha256=\"").append(sha256(file)).append("\"/>\n");
        }
        return jars;
    }

    private static File[] list(File folder) {
        File[] folders = folder.listFiles(File::isDirectory);
        folders = folders == null ? new File[0] : folders;
        Arrays.sort(folders);
        return folders;
    }

    private static String sha256(File file) throws IOException {
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return Base64.getEncoder().encodeToString(((DigestInputStream) in).getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpServletResponse response, String jnlp) throws IOException {
        response.setContentType("application/x-java-jnlp-file");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(jnlp);
    }
}
