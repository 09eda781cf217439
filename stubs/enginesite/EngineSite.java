// Stand-in for the engine download site (http://downloads.goapp.example/engines/...), which cannot
// be had here. A small HTTP server on a loopback port; the app reaches it unchanged when the JVM's
// http proxy settings point at it (http.proxyHost=127.0.0.1, http.proxyPort=port()), as a proxy
// sees absolute request URLs. It serves, for any architecture folder /engines/ARCH/:
//   /engines/ARCH/           an index page linking to gnugo.zip (what the settings WebView loads)
//   /engines/ARCH/gnugo.zip  an engine package: cmd.txt ("gnugo --mode gtp") and the starter
//                            script "gnugo", which runs Debian's /usr/games/gnugo
// Run from a test: EngineSite site = EngineSite.start(0); ... site.stop();
package enginesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EngineSite {
    public static final String PACKAGE_NAME = "gnugo.zip";
    public static final String CMD_TXT = "# engine command line: executable in this package, then its arguments\n"
            + "gnugo --mode gtp\n";
    public static final String STARTER = "#!/bin/sh\n"
            + "# Starter from the engine site stand-in: runs Debian's GNU Go with the given arguments.\n"
            + "exec /usr/games/gnugo \"$@\"\n";

    public final HttpServer server;

    private EngineSite(HttpServer server) {
        this.server = server;
    }

    /** Starts the site on the loopback address; port 0 picks a free port. */
    public static EngineSite start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/engines/", EngineSite::handle);
        server.start();
        return new EngineSite(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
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
