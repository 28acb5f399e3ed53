/*
 * Stand-in for the web site that served the applet and took its usage reports; the real one
 * can't be had. Bound to localhost, it serves DIR's files to GET and, for each POST, prints the
 * path and the decoded form fields on one line and answers 200.
 *
 * Run: java stubs/SiteServer.java DIR PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SiteServer {

    /** Starts the server on PORT (0 takes a free one); POSTs are printed to out. */
    public static HttpServer start(File dir, int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (exchange.getRequestMethod().equals("POST"))
                    post(exchange, out);
                else
                    get(exchange, dir);
            }
        });
        server.start();
        return server;
    }

    private static void post(HttpExchange exchange, PrintStream out) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        StringBuilder line = new StringBuilder("POST " + exchange.getRequestURI().getPath());
        for (String pair : body.split("&")) {
            if (!pair.isEmpty())
                line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
        }
        out.println(line);
        exchange.sendResponseHeaders(200, -1);
    }

    private static void get(HttpExchange exchange, File dir) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/SiteServer.java DIR PORT");
            System.exit(2);
        }
        start(new File(args[0]), Integer.parseInt(args[1]), System.out);
        System.out.println("serving " + args[0] + " on http://localhost:" + args[1] + "/");
    }
}
