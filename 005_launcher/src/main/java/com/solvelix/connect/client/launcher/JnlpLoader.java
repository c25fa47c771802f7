/*
 * Turns a JNLP descriptor, read from a local file or fetched over HTTP, into a LaunchConfig. For a
 * server address, loadLaunchConfig fetches the main descriptor and then, depth first, every
 * extension descriptor, recording each jar's accepted digests in the shared digests map; the jars
 * of each descriptor form one batch. Batches run in order on a small thread pool: load downloads
 * each jar into the cache file chosen by getCacheFile, checks its digest and verifies it, and a
 * batch starts only after every download of the one before has finished. The last batch's
 * completion hook deletes cache files that no descriptor named, and createConfig then reads the
 * main class, arguments, heap size and TLS properties.
 */
package com.solvelix.connect.client.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a launch configuration from the server's JNLP descriptor or from a JNLP file.
 *
 * The descriptor of a server at an address is address + "/webstart.jnlp" (an address that ends in
 * ".jnlp" is the descriptor itself). It is standard JNLP: the codebase, information/title,
 * resources with jar, extension, j2se max-heap-size and the properties https.protocols and
 * https.cipherSuites, and application-desc with its main-class and arguments; the jnlp element's
 * version is the client version. A jar may carry its accepted SHA-256 digests, Base64 and space
 * separated, in the attribute sha256. The jars are downloaded into cache/host_port under the
 * launcher's folder, a batch per descriptor, and each is checked and verified before it goes on
 * the class path.
 */
final class JnlpLoader {

    /**
     * Appended to a server address that does not end in .jnlp, and stripped from the resolved href
     * of a local descriptor to get the server URL back.
     */
    static final String DESCRIPTOR = "webstart.jnlp";

    /**
     * Both the size of the download pool and the connection manager's per-route limit, so each
     * download thread can hold its own connection to the server.
     */
    private static final int DOWNLOAD_THREADS = 4;

    /**
     * Package-visible so StaleFileRemover can log through the loader.
     */
    Logger log = Logger.getLogger(this.getClass());

    /**
     * Comma-separated lists from the caller; blank means the TlsDefaults defaults, as applied in
     * createHttpClient.
     */
    private String sslProtocols;
    private String sslCipherSuites;

    /**
     * Set on each loadLaunchConfig call because getExtensions and load report status and progress
     * through it later.
     */
    private LaunchUiCallbacks callbacks;
    /**
     * Created per server load and closed in its finally block; it stays unset in local-file mode,
     * which never reaches open or fetch.
     */
    private CloseableHttpClient httpClient;
    private JarVerifier verifier;
    private File cacheDirectory;
    /**
     * Maps a jar location string to its accepted Base64 SHA-256 digests. getJars fills it on the
     * calling thread before any download is submitted; load only reads it on the pool threads. An
     * empty list means the jar has no sha256 attribute.
     */
    private Map<String, List<String>> digests = new HashMap<String, List<String>>();
    /**
     * Counts jars finished across pool threads; divided by total, which is summed once before the
     * downloads, it gives the progress fraction.
     */
    private AtomicInteger done = new AtomicInteger();
    private int total;

    JnlpLoader(String sslProtocols, String sslCipherSuites) {
        this.sslProtocols = sslProtocols;
        this.sslCipherSuites = sslCipherSuites;
    }

    /**
     * With localFile the address is a file URL and the file is only read: the result has no class
     * path, and its server URL is the address the descriptor came from.
     */
    final LaunchConfig loadLaunchConfig(String address, boolean localFile, LaunchUiCallbacks callbacks) throws Exception {
        // Stored before either branch so every later status call reaches this caller's UI.
        this.callbacks = callbacks;
        if (localFile) {
            Element jnlp;
            try (InputStream in = new URL(address).openStream()) {
                jnlp = parse(in);
            }
            // Resolved against the file's own URI, so a relative codebase points next to the file.
            URI codebase = getCodebase(jnlp, new URI(address));
            String href = jnlp.getAttribute("href");
            String serverUrl = StringUtils.isBlank(href) ? StringUtils.removeEnd(codebase.toString(), "/") : StringUtils.removeEnd(codebase.resolve(href).toString(), "/" + DESCRIPTOR);
            return createConfig(jnlp, new ArrayList<URL>(), serverUrl);
        }

        String serverUrl = StringUtils.removeEnd(StringUtils.trim(address), "/");
        URI descriptorUri = new URI(StringUtils.endsWithIgnoreCase(serverUrl, ".jnlp") ? serverUrl : serverUrl + "/" + DESCRIPTOR);
        httpClient = createHttpClient();
        ExecutorService executor = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
        try {
            callbacks.setStatus("Downloading " + descriptorUri);
            Element jnlp = fetch(descriptorUri);
            URI codebase = getCodebase(jnlp, descriptorUri);
            cacheDirectory = new File("cache", codebase.getHost() + "_" + codebase.getPort()).getCanonicalFile();

            // The main descriptor's jars, then each extension's
            List<JarDownloadBatch> batches = new ArrayList<JarDownloadBatch>();
            // getJars runs before getExtensions, so the main descriptor's digests are registered
            // first and an extension that lists the same jar differently fails there.
            List<URI> jars = getJars(jnlp, codebase);
            batches.add(new JarDownloadBatch(this, jars, null));
            // The main descriptor is marked visited up front, so an extension that points back at
            // it is not fetched again.
            for (ExtensionEntry extension : getExtensions(jnlp, codebase, new HashSet<URI>(Arrays.asList(descriptorUri)))) {
                log.info("Extension " + extension.name + " from " + extension.location);
                batches.add(new JarDownloadBatch(this, extension.dependencies, null));
            }

            // Files in the cache that no descriptor names any more are deleted at the end
            Set<String> pendingFiles = new HashSet<String>();
            Map<String, File> fileMap = new HashMap<String, File>();
            // On a first run there is no cache directory yet, and nothing is pending deletion.
            if (cacheDirectory.isDirectory()) {
                for (File file : FileUtils.listFiles(cacheDirectory, null, true)) {
                    // A relative path with forward slashes, such as app/lib/a.jar, in the same
                    // form as the path removed at 145, so the two match.
                    String location = cacheDirectory.toURI().relativize(file.toURI()).getPath();
                    pendingFiles.add(location);
                    fileMap.put(location, file);
                }
            }
            // Hooked to the last batch because, by the time that batch completes, the submit loop
            // has removed every location still named by any batch from pendingFiles.
            batches.get(batches.size() - 1).onComplete = new StaleFileRemover(this, pendingFiles, fileMap);

            for (JarDownloadBatch batch : batches) {
                // Sums the batch items as listed, before any are deduplicated below.
                total += batch.items.size();
            }
            // Must exist before any load runs, because load calls it on the pool threads.
            verifier = new JarVerifier(callbacks);
            // Insertion order is kept, so the class path lists the main jars first and then the
            // extension jars in descriptor order. A jar listed again is neither downloaded twice
            // nor added twice.
            Map<URI, File> files = new LinkedHashMap<URI, File>();
            for (JarDownloadBatch batch : batches) {
                List<Future<File>> futures = new ArrayList<Future<File>>();
                for (Object item : batch.items) {
                    URI jar = (URI) item;
                    File file = getCacheFile(jar);
                    // Removed for every listing, including duplicates, so a file that is still
                    // named survives the cleanup.
                    pendingFiles.remove(cacheDirectory.toURI().relativize(file.toURI()).getPath());
                    if (!files.containsKey(jar)) {
                        files.put(jar, file);
                        futures.add(executor.submit(() -> load(jar, file)));
                    }
                }
                // Waits for every download of the batch before its hook or the next batch runs.
                // The first failure is rethrown as its own cause, such as a
                // DigestMismatchException; a cause that is not an Exception leaves the
                // ExecutionException itself.
                for (Future<File> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
                if (batch.onComplete != null) {
                    batch.onComplete.run();
                }
            }

            List<URL> classpath = new ArrayList<URL>();
            for (File file : files.values()) {
                classpath.add(file.toURI().toURL());
            }
            // Set to complete explicitly once every batch has finished.
            callbacks.setProgress(1.0);
            return createConfig(jnlp, classpath, serverUrl);
        } finally {
            // On Cancel this interrupts the downloads still running
            executor.shutdownNow();
            // Closed quietly so that a close failure does not hide the result or the exception
            // already under way.
            IOUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Shared by local and server mode; a missing application-desc or a blank main-class stops here
     * before anything else is read.
     */
    private LaunchConfig createConfig(Element jnlp, List<URL> classpath, String serverUrl) throws Exception {
        Element application = first(jnlp, "application-desc");
        if (application == null || StringUtils.isBlank(application.getAttribute("main-class"))) {
            throw new Exception("The JNLP descriptor names no main class.");
        }
        List<String> arguments = new ArrayList<String>();
        // getElementsByTagName searches all descendants, unlike children, which only looks at
        // direct children.
        NodeList argumentNodes = application.getElementsByTagName("argument");
        for (int i = 0; i < argumentNodes.getLength(); i++) {
            arguments.add(argumentNodes.item(i).getTextContent().trim());
        }

        String maxHeapSize = null;
        Map<String, String> properties = new HashMap<String, String>();
        // Later entries win: the last j2se or java element with a non-blank max-heap-size sets the
        // heap size, and a repeated property keeps its last value.
        for (Element resources : children(jnlp, "resources")) {
            for (Element element : children(resources, null)) {
                if (("j2se".equals(element.getTagName()) || "java".equals(element.getTagName())) && StringUtils.isNotBlank(element.getAttribute("max-heap-size"))) {
                    maxHeapSize = element.getAttribute("max-heap-size");
                } else if ("property".equals(element.getTagName())) {
                    properties.put(element.getAttribute("name"), element.getAttribute("value"));
                }
            }
        }

        // Null when either information or its title is absent.
        Element title = first(jnlp, "information") == null ? null : first(first(jnlp, "information"), "title");
        // The version is the jnlp element's version attribute; the TLS settings are the two
        // properties, or null when they are absent.
        return new LaunchConfig(title == null ? null : title.getTextContent().trim(), jnlp.getAttribute("version"), null, classpath, application.getAttribute("main-class"), arguments, serverUrl, null, null, maxHeapSize, properties.get("https.protocols"), properties.get("https.cipherSuites"));
    }

    /**
     * The jars of the descriptor's resources, with the digests they give.
     */
    private List<URI> getJars(Element jnlp, URI codebase) throws Exception {
        List<URI> jars = new ArrayList<URI>();
        for (Element resources : children(jnlp, "resources")) {
            for (Element jar : children(resources, "jar")) {
                // A missing href resolves to the codebase itself.
                URI location = codebase.resolve(jar.getAttribute("href"));
                // A missing sha256 attribute reads as an empty string and splits into an empty
                // list; several digests are split on whitespace.
                List<String> expected = Arrays.asList(StringUtils.split(jar.getAttribute("sha256")));
                // Example: a.jar listed once with digest X and later with no sha256 attribute
                // compares [X] with [] and throws; listing it twice with the same digests passes.
                List<String> known = digests.putIfAbsent(location.toString(), expected);
                // The same jar listed again with other digests: no digest can be trusted
                if (known != null && !known.equals(expected)) {
                    throw new MultipleDigestException();
                }
                jars.add(location);
            }
        }
        return jars;
    }

    private List<ExtensionEntry> getExtensions(Element jnlp, URI codebase, Set<URI> visited) throws Exception {
        List<ExtensionEntry> extensions = new ArrayList<ExtensionEntry>();
        for (Element resources : children(jnlp, "resources")) {
            for (Element extension : children(resources, "extension")) {
                URI location = codebase.resolve(extension.getAttribute("href"));
                // add returns false for a location already fetched, which ends cycles between
                // extensions.
                if (visited.add(location)) {
                    CrlEntry.checkInterrupted();
                    callbacks.setStatus("Downloading " + location);
                    Element extensionJnlp = fetch(location);
                    URI extensionCodebase = getCodebase(extensionJnlp, location);
                    // The extension's jars are registered before its own extensions are visited,
                    // so the list is in depth-first order.
                    extensions.add(new ExtensionEntry(this, extension.getAttribute("name"), location, getJars(extensionJnlp, extensionCodebase)));
                    extensions.addAll(getExtensions(extensionJnlp, extensionCodebase, visited));
                }
            }
        }
        return extensions;
    }

    /**
     * Downloads the jar unless the cached copy has an expected digest, checks the digest and
     * verifies the signatures.
     */
    private File load(URI jar, File file) throws Exception {
        // The last path segment, used only in the status text.
        String name = StringUtils.substringAfterLast(jar.getPath(), "/");
        List<String> expected = digests.get(jar.toString());
        // Downloads when no digest is given, when there is no cached file, or when the cached
        // file's digest is not among those listed. Otherwise the cached jar is reused as it is.
        if (expected.isEmpty() || !file.isFile() || !expected.contains(digest(file))) {
            callbacks.putStatus(jar.toString(), "Downloading " + name);
            try {
                // The download goes to a .part sibling so that a broken download never sits under
                // the jar's own name; the old file is replaced only after the new one is complete
                // and checked.
                File part = new File(file.getPath() + ".part");
                // Creates the folders that the jar's URL path implies under the cache directory.
                part.getParentFile().mkdirs();
                try (InputStream in = open(jar); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        CrlEntry.checkInterrupted();
                        out.write(buffer, 0, read);
                    }
                }
                String actual = digest(part);
                // When digests are given and the download matches none of them, the part file is
                // deleted and a DigestMismatchException is thrown unless the callback confirms;
                // with no digests any download passes.
                if (!expected.isEmpty() && !expected.contains(actual) && !callbacks.confirmIncorrectDigest(name)) {
                    FileUtils.deleteQuietly(part);
                    throw new DigestMismatchException(jar.toString(), expected, actual);
                }
                // Commons IO moveFile refuses an existing target, so the old copy is deleted
                // first.
                FileUtils.deleteQuietly(file);
                FileUtils.moveFile(part, file);
            } finally {
                // Runs even when the download fails, so the UI never keeps a stale status line.
                callbacks.removeStatus(jar.toString());
            }
        }

        callbacks.putStatus(jar.toString(), "Verifying " + name);
        try {
            // Runs for reused cached files as well as for new downloads.
            verifier.verifyJar(file, false);
        } finally {
            callbacks.removeStatus(jar.toString());
        }
        callbacks.setProgress((double) done.incrementAndGet() / total);
        return file;
    }

    private File getCacheFile(URI jar) throws Exception {
        // The jar URL's path under the cache directory; the host is not part of it. A path whose
        // .. segments climb out of the directory, such as /../../x.jar, fails the prefix check,
        // and the appended separator stops a sibling such as cache/h_443x from passing.
        File file = new File(cacheDirectory, jar.getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(cacheDirectory.getPath() + File.separator)) {
            throw new Exception("Invalid jar location: " + jar);
        }
        return file;
    }

    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Base64 of the 32-byte hash, in the same form as the sha256 attribute values.
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    private Element fetch(URI uri) throws Exception {
        try (InputStream in = open(uri)) {
            return parse(in);
        }
    }

    /**
     * The caller must close the returned stream; HttpPayloadStream is handed the response together
     * with its content.
     */
    private InputStream open(URI uri) throws Exception {
        CloseableHttpResponse response = httpClient.execute(new HttpGet(uri));
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300 || response.getEntity() == null) {
            // Closed before throwing because no stream is returned that could close it later.
            response.close();
            throw new Exception("Unable to download " + uri + ": HTTP status " + response.getStatusLine());
        }
        return new HttpPayloadStream(this, response.getEntity().getContent(), response);
    }

    private static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns on the JAXP secure-processing limits for the parser.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document document = factory.newDocumentBuilder().parse(in);
        // Any other root element is rejected, so callers can rely on a jnlp element.
        if (!"jnlp".equals(document.getDocumentElement().getTagName())) {
            throw new Exception("Not a JNLP descriptor: " + document.getDocumentElement().getTagName());
        }
        return document.getDocumentElement();
    }

    /**
     * The codebase as a folder, resolved against the descriptor's location.
     */
    private static URI getCodebase(Element jnlp, URI location) {
        String codebase = jnlp.getAttribute("codebase");
        if (StringUtils.isBlank(codebase)) {
            return location.resolve(".");
        }
        return location.resolve(StringUtils.appendIfMissing(codebase, "/"));
    }

    /**
     * The TLS settings of the connection (blank: the defaults) for the downloads and for the CRL
     * downloads of the verification. Any server certificate is accepted: the jars are verified.
     */
    private CloseableHttpClient createHttpClient() throws Exception {
        // Writes the TlsDefaults static fields shared with the rest of the launcher. Spaces are
        // removed before splitting, so "TLSv1.2, TLSv1.3" becomes {TLSv1.2, TLSv1.3}.
        TlsDefaults.protocols = StringUtils.isBlank(sslProtocols) ? TlsDefaults.DEFAULT_PROTOCOLS : StringUtils.split(StringUtils.remove(sslProtocols, ' '), ',');
        TlsDefaults.cipherSuites = StringUtils.isBlank(sslCipherSuites) ? TlsDefaults.DEFAULT_CIPHER_SUITES : StringUtils.split(StringUtils.remove(sslCipherSuites, ' '), ',');
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new TrustAllStrategy()).build();
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, TlsDefaults.getProtocols(TlsDefaults.protocols), TlsDefaults.getCipherSuites(TlsDefaults.cipherSuites), NoopHostnameVerifier.INSTANCE);
        // Plain HTTP and HTTPS URLs both go through the same pool.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslSocketFactory).build());
        connectionManager.setDefaultMaxPerRoute(DOWNLOAD_THREADS);
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(connectionManager);
        LaunchConfig.configureCookieSpecs(builder);
        return builder.build();
    }

    private static Element first(Element parent, String tagName) {
        List<Element> children = children(parent, tagName);
        // Null when there is no child with that tag.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The child elements with the tag name, or all of them if it is null.
     */
    private static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<Element>();
        // Looks only at direct children, in document order.
        for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
            if (parent.getChildNodes().item(i) instanceof Element && (tagName == null || tagName.equals(((Element) parent.getChildNodes().item(i)).getTagName()))) {
                children.add((Element) parent.getChildNodes().item(i));
            }
        }
        return children;
    }
}
