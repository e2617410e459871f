/*
 * Stand-in for the car-check web service (https://plates.example), which can't be had here: the
 * JDK's HTTP server on 127.0.0.1. It serves the texts of stubs/settings.properties under
 * /app_service/<name>.php, looks vehicles up in stubs/vehicles.csv by plate (reg_no) or scanned code
 * (scn_no) at /app_check_reg.php, and serves each vehicle's record page at /vehicle.php?plate=.
 */
package carcheck.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

public class CarCheckServer {

    /** The served texts; a test may change them, e.g. raise "version". */
    public final Properties settings = new Properties();
    /** Rows of vehicles.csv: plate, scan_code, make, model, colour, year; the first row names them. */
    private final List<String> vehicles;
    private final HttpServer http;

    /** Starts the server on the given port of 127.0.0.1, 0 for any free one. */
    public CarCheckServer(int port) throws IOException {
        try (Reader settingsFile = Files.newBufferedReader(Paths.get("stubs/settings.properties"))) {
            settings.load(settingsFile);
        }
        vehicles = Files.readAllLines(Paths.get("stubs/vehicles.csv"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app_service/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceAll(".*/|\\.php$", "");
            String text = settings.getProperty(name);
            reply(exchange, text == null ? 404 : 200, "text/plain", text == null ? "not found" : text);
        });
        http.createContext("/app_check_reg.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String[] vehicle = query == null ? null : query.startsWith("reg_no=") ? find(0, query.substring(7))
                    : query.startsWith("scn_no=") ? find(1, query.substring(7)) : null;
            reply(exchange, 200, "text/plain", vehicle == null ? "false"
                    : address() + "/vehicle.php?plate=" + URLEncoder.encode(vehicle[0], StandardCharsets.UTF_8));
        });
        http.createContext("/vehicle.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String[] vehicle = query != null && query.startsWith("plate=") ? find(0, query.substring(6)) : null;
            if (vehicle == null) {
                reply(exchange, 404, "text/html", "<html><body><p>No such vehicle</p></body></html>");
                return;
            }
            String[] names = vehicles.get(0).split(",");
            StringBuilder page = new StringBuilder("<html><body><h1>" + vehicle[0] + "</h1><table>");
            for (int i = 0; i < names.length; i++) {
                page.append("<tr><th>").append(names[i]).append("</th><td>").append(vehicle[i]).append("</td></tr>");
            }
            reply(exchange, 200, "text/html", page.append("</table></body></html>").toString());
        });
        http.start();
    }

    /** The base address to give the app as carcheck.server. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The vehicle whose column matches the URL-encoded value, ignoring case, or null. */
    private String[] find(int column, String encoded) {
        String value = URLDecoder.decode(encoded, StandardCharsets.UTF_8).trim();
        for (String row : vehicles.subList(1, vehicles.size())) {
            String[] fields = row.split(",");
            if (fields[column].equalsIgnoreCase(value)) {
                return fields;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
