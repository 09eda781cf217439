// Stand-in for the engine download site (https://downloads.goapp.example/engines/...), which cannot
// be had here. A small HTTPS server on a loopback port, with a certificate for downloads.goapp.example
// that the JDK's keytool makes at start; port() is a loopback proxy that answers each CONNECT by
// passing its bytes to and from that server. The app reaches the site unchanged when the JVM's https
// proxy settings point at port() (https.proxyHost=127.0.0.1, https.proxyPort=port()) and its
// HttpsURLConnection default socket factory comes from clientContext, which trusts that certificate.
// It serves, for any architecture folder /engines/ARCH/:
//   /engines/ARCH/           an index page linking to gnugo.zip (what the settings WebView loads)
//   /engines/ARCH/gnugo.zip  an engine package: cmd.txt ("gnugo --mode gtp") and the starter
//                            script "gnugo", which runs Debian's /usr/games/gnugo
// Run from a test: EngineSite site = EngineSite.start(0); ... site.stop();
package enginesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EngineSite {
    public static final String PACKAGE_NAME = "gnugo.zip";
    public static final String CMD_TXT = "# engine command line: executable in this package, then its arguments\n"
            + "gnugo --mode gtp\n";
    public static final String STARTER = "#!/bin/sh\n"
            + "# Starter from the engine site stand-in: runs Debian's GNU Go with the given arguments.\n"
            + "exec /usr/games/gnugo \"$@\"\n";

    public static final String HOST = "downloads.goapp.example";

    public final HttpsServer server;
    public final ServerSocket proxy;
    /** A TLS context whose trust is the site's certificate alone. */
    public final SSLContext clientContext;

    private EngineSite(HttpsServer server, ServerSocket proxy, SSLContext clientContext) {
        this.server = server;
        this.proxy = proxy;
        this.clientContext = clientContext;
    }

    /** Starts the site and its proxy on the loopback address; port 0 gives the proxy a free port. */
    public static EngineSite start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        char[] password = "stand-in".toCharArray();
        File store = File.createTempFile("enginesite", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "site", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stand-in")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0)
            throw new IOException("keytool: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("site", keys.getCertificate("site"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/engines/", EngineSite::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, loopback);
        int sitePort = server.getAddress().getPort();
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, sitePort));
                }
            } catch (IOException closed) {
                // stop() closed the proxy
            }
        });
        return new EngineSite(server, proxy, clientContext);
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers the client's CONNECT request, whatever host it names, and joins it to the site. */
    private static void tunnel(Socket client, int sitePort) {
        try (Socket c = client; Socket site = new Socket(InetAddress.getLoopbackAddress(), sitePort)) {
            InputStream in = c.getInputStream();
            // the request head ends with an empty line: four line-end bytes in a row
            for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; )
                ends = (b == '\r' || b == '\n') ? ends + 1 : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            daemon(() -> {
                try {
                    in.transferTo(site.getOutputStream());
                    site.shutdownOutput();
                } catch (IOException closed) {
                    // the other direction ended first
                }
            });
            site.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // the client or the site went away
        }
    }

    /** The zip the site serves: cmd.txt and the starter script. */
    public static byte[] enginePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cmd.txt"));
            zip.write(CMD_TXT.getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("gnugo"));
            zip.write(STARTER.getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        int status = 200;
        byte[] body;
        String type;
        if (parts.length == 2 && path.endsWith("/")) {
            body = ("<html><body><h1>Engines</h1><ul><li><a href=\"" + PACKAGE_NAME + "\">GNU Go (GTP)</a></li></ul>"
                    + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (parts.length == 3 && parts[2].equals(PACKAGE_NAME)) {
            body = enginePackage();
            type = "application/zip";
        } else {
            status = 404;
            body = "not found\n".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
