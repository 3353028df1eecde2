/*
 * Replacement for the two servers GuardX talks to, which can't be had here: the report server
 * (reports.example) and the database server (db-updates.example). It serves /db.data from the
 * file it is given and keeps, decoded, each report that /AppReports.php and /MalwareReports.php
 * receive. Runs and tests point both names at this machine with a hosts file (see README).
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReplacementServer {
    /** Each report received: "page" (the path) and its decoded query parameters. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ReplacementServer(int port, Path database) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/db.data", exchange -> answer(exchange, Files.readAllBytes(database)));
        server.createContext("/AppReports.php", this::report);
        server.createContext("/MalwareReports.php", this::report);
        server.start();
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("page", exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] field = pair.split("=", 2);
            report.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        reports.add(report);
        answer(exchange, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
