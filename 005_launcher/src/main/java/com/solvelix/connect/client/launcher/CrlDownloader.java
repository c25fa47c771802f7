/*
 * Fetches a certificate revocation list from a URI and parses it into a Bouncy Castle
 * X509CRLHolder. The entry point, retrieve, picks a transport by URI scheme and hands off to one
 * private method each for HTTP(S), local files, FTP and LDAP. Each transport opens its own
 * connection, parses the CRL while the stream is still open, and then closes everything in a
 * finally block. Network transports share the static timeout, and failures surface as Exceptions
 * that carry the URI and wrap the underlying cause.
 */
package com.solvelix.connect.client.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * Retrieves CRLs using the configured URI. This supports HTTP, FTP, LDAP, and local file access.
 */
final class CrlDownloader {

    // Connect, socket and data timeout in milliseconds
    private static int timeoutMillis = 60000;

    /*
     * Attempts to download and parse a CRL downloaded from the given URI.
     */
    static X509CRLHolder retrieve(URI uri) throws Exception {
        // getScheme returns null for a URI without a scheme. StringUtils.equalsIgnoreCase then
        // returns false on every branch, so such a URI ends at the exception below with "null" as
        // the scheme.
        final String scheme = uri.getScheme();

        if (StringUtils.equalsIgnoreCase(scheme, "http") || StringUtils.equalsIgnoreCase(scheme, "https")) {
            return retrieveHttp(uri);
        } else if (StringUtils.equalsIgnoreCase(scheme, "file")) {
            return retrieveFile(uri);
        } else if (StringUtils.equalsIgnoreCase(scheme, "ftp")) {
            return retrieveFtp(uri);
        } else if (StringUtils.equalsIgnoreCase(scheme, "ldap")) {
            return retrieveLdap(uri);
        }

        throw new Exception("URI scheme " + scheme + " not supported for CRL retrieval.");
    }

    /*
     * Retrieves a CRL from an HTTP or HTTPS endpoint
     */
    @SneakyThrows
    private static X509CRLHolder retrieveHttp(final URI uri) {

        // Plain HTTP is always registered. The https factory is added below only when the URI
        // itself is https, so a client built for an http URI has no way to open https connections.
        RegistryBuilder connectionRegistry = RegistryBuilder.create().register("http", PlainConnectionSocketFactory.getSocketFactory());

        // Configure SSLConnectionSocketFactory for HTTPS
        if (StringUtils.equalsIgnoreCase(uri.getScheme(), "https")) {
            try {

                String[] protocols = TlsDefaults.getProtocols(TlsDefaults.protocols);
                String[] cipherSuites = TlsDefaults.getCipherSuites(TlsDefaults.cipherSuites);
                // The default SSLContext checks server certificates against the JVM's default
                // trust material, while protocols and cipher suites are limited to those
                // TlsDefaults returns.
                SSLContext sslContext = SSLContexts.createDefault();
                SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, protocols, cipherSuites, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

                connectionRegistry.register("https", sslConnectionFactory);
            } catch (Exception ex) {
                throw new Exception("Unable to initialize SSLContext for HTTPS CRL request.", ex);
            }
        }

        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(connectionRegistry.build());
        // The socket read timeout is set on the connection manager here and again per request
        // below, both at timeoutMillis (60000 ms, one minute).
        connectionManager.setSocketConfig(SocketConfig.custom().setSoTimeout(timeoutMillis).build());

        HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(connectionManager);

        // Include all cookie specs by default (DefaultCookieSpecProvider, RFC6265CookieSpecProvider, RFC6265CookieSpecProvider(STRICT), NetscapeDraftSpecProvider, IgnoreSpecProvider)
        LaunchConfig.configureCookieSpecs(clientBuilder);
        CloseableHttpClient httpClient = clientBuilder.build();

        CloseableHttpResponse response = null;

        try {

            // Configure request timeouts
            HttpClientContext context = HttpClientContext.create();
            context.setRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build());

            // Retrieve the CRL
            HttpGet get = new HttpGet(uri);
            response = httpClient.execute(get, context);
            final StatusLine statusLine = response.getStatusLine();
            // Only 2xx responses pass, since SC_OK + 100 is 300. A 200 or 206 continues, while a
            // 301 or 404 goes to the else branch.
            if (statusLine.getStatusCode() >= HttpStatus.SC_OK && statusLine.getStatusCode() < HttpStatus.SC_OK + 100) {
                if (response.getEntity() != null) {
                    // The CRL must be parsed here, inside the try, because the finally block
                    // closes the response and with it the content stream.
                    return new X509CRLHolder(response.getEntity().getContent());
                } else {
                    throw new Exception("No entity returned from CRL HTTP request. URI: " + uri);
                }
            } else {
                throw new Exception("CRL HTTP request returned invalid response. HTTP status: " + statusLine + ", URI: " + uri);
            }
        } catch (Exception e) {

            // Everything thrown in the try, including the two messages above, is wrapped again, so
            // callers see this message with the specific reason as its cause.
            throw new Exception("Unable to retrieve valid CRL from HTTP request. URI: " + uri, e);
        } finally {

            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /*
     * Attempts to load a CRL from a file URI. The URI must have a valid path.
     */
    @SneakyThrows
    private static X509CRLHolder retrieveFile(final URI uri) {

        File crlFile = new File(uri.getPath());

        // isFile is false for a missing path or for a directory, and both go straight to the
        // exception without a cause.
        if (crlFile.isFile()) {
            FileInputStream stream = new FileInputStream(crlFile);

            try {
                // Parsing completes before the finally block closes the stream, and close errors
                // there are swallowed.
                return new X509CRLHolder(stream);
            } catch (Exception e) {

                throw new Exception("Unable to retrieve valid CRL from file. URI: " + uri, e);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        } else {
            throw new Exception("Unable to retrieve valid CRL from file. URI: " + uri);
        }
    }

    /*
     * Attempts to download a CRL from an FTP URI. The URI must have a valid path.
     */
    @SneakyThrows
    private static X509CRLHolder retrieveFtp(final URI uri) {

        // Configure credentials from the URI if necessary
        String user = "anonymous";
        String pw = null;

        if (uri.getUserInfo() != null) {
            // User info is split at the first colon: "user:pass" gives user "user" and password
            // "pass", and "u:a:b" gives user "u" and password "a:b". User info with no colon is
            // ignored, which leaves an anonymous login with a null password.
            if (uri.getUserInfo().indexOf(':') != -1) {
                user = uri.getUserInfo().substring(0, uri.getUserInfo().indexOf(':'));
                pw = uri.getUserInfo().substring(uri.getUserInfo().indexOf(':') + 1);
            }
        }

        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.setDataTimeout(timeoutMillis);
            ftpClient.setConnectTimeout(timeoutMillis);

            // getPort returns -1 when the URI has no port, in which case the client's default FTP
            // port is used.
            if (uri.getPort() > 0) {
                ftpClient.connect(uri.getHost(), uri.getPort());
            } else {
                ftpClient.connect(uri.getHost());
            }

            ftpClient.setSoTimeout(timeoutMillis);
            // A connection reply outside the 2xx range aborts before any login attempt and reports
            // the reply code.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new IOException("Ftp error: " + ftpClient.getReplyCode());
            }

            if (!ftpClient.login(user, pw)) {
                throw new IOException("Ftp error: " + ftpClient.getReplyCode());
            }

            if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw new IOException("Ftp error");
            }

            ftpClient.enterLocalPassiveMode();

            // For path "/pub/crl/ca.crl" this gives file name "ca.crl", and the next line gives
            // folder "/pub/crl". For "/ca.crl" the folder is empty, so the root "/" is used
            // instead.
            String srcFileName = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
            // A path with no slash at all, such as an empty path, makes these substring calls
            // throw, and the catch below wraps that like any other failure.
            String folderPath = uri.getPath().substring(uri.getPath().indexOf('/'), uri.getPath().lastIndexOf('/'));
            if (!ftpClient.changeWorkingDirectory(folderPath.isEmpty() ? "/" : folderPath)) {
                throw new IOException("Ftp error: " + ftpClient.getReplyCode());
            }

            return new X509CRLHolder(ftpClient.retrieveFileStream(srcFileName));
        } catch (Exception e) {
            throw new Exception("Unable to retrieve valid CRL via FTP. URI: " + uri, e);
        } finally {
            // Logout and disconnect are attempted even after a failed connect or login, and any
            // error they raise is discarded so it cannot replace the exception already in flight.
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (Exception e) {
                // Do nothing, just attempt to close
            }
        }
    }

    /*
     * Attempts to load a CRL from an LDAP endpoint.
     */
    @SneakyThrows
    private static X509CRLHolder retrieveLdap(final URI uri) {

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.REFERRAL, "follow");
        // The whole URI, including the distinguished name in its path, becomes the provider URL,
        // so getAttributes("") below reads the entry that holds the CRL.
        env.put(Context.PROVIDER_URL, uri.toString());

        // The context is created outside the try, so a connection failure propagates as the raw
        // naming exception without the wrapper message below.
        InitialLdapContext context = new InitialLdapContext(env, null);

        try {

            final Attributes attributes = context.getAttributes("");
            if (attributes != null) {
                // The ";binary" attribute option is tried first, then the plain attribute name.
                Attribute attribute = attributes.get("certificateRevocationList;binary");
                if (attribute == null) {
                    attribute = attributes.get("certificateRevocationList");
                }

                Object value;
                // Only a non-empty byte array is parsed. A missing attribute, a null value, a
                // non-byte value or a zero-length array all fall through to the exception after
                // the finally block.
                if (attribute != null && (value = attribute.get()) != null && value instanceof byte[] && ((byte[]) value).length > 0) {
                    return new X509CRLHolder(new ByteArrayInputStream((byte[]) value));
                }
            }
        } catch (Exception e) {
            throw new Exception("Unable to retrieve valid CRL from LDAP request. URI: " + uri, e);
        } finally {
            context.close();
        }

        throw new Exception("Unable to retrieve valid CRL from LDAP request. URI: " + uri);
    }
}
