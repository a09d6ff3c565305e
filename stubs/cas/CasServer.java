/*
 * A stand-in for a CAS server, JDK only, for trying the library and for its tests; not a real one.
 * Under /sso: a login form that issues single-use service tickets, CAS 3.0 ticket validation at
 * /p3/serviceValidate, and a logout that posts a SAML logoutRequest to each service signed in to.
 * Start: java stubs/cas/CasServer.java [port], by default 7055.
 */
package cas;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer {
    /** A service ticket: the service it was issued for, the user and the user's attributes. */
    private static class Ticket {
        String service;
        String user;
        Map<String, String> attributes;
    }

    // Tickets not validated yet; each is removed by its first validation.
    private static final Map<String, Ticket> unused = new ConcurrentHashMap<>();
    // CASTGC cookie value to the tickets issued under it, for single sign-out.
    private static final Map<String, Map<String, String>> signedIn = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7055;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sso/login", CasServer::login);
        server.createContext("/sso/p3/serviceValidate", CasServer::serviceValidate);
        server.createContext("/sso/logout", CasServer::logout);
        server.start();
        System.out.println("CAS stand-in on http://localhost:" + port + "/sso");
    }

    /**
     * Unlike a real CAS server, this checks no password: any non-empty username signs in with
     * whatever attributes the form carries. A GET always shows the form, even when a CASTGC cookie
     * is present, where real CAS would issue a ticket straight away.
     */
    private static void login(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            String service = query(exchange).getOrDefault("service", "");
            send(exchange, 200, "text/html", form(service));
            return;
        }
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String service = form.getOrDefault("service", "");
        String user = form.getOrDefault("username", "").trim();
        if (user.isEmpty()) {
            send(exchange, 200, "text/html", form(service));
            return;
        }
        Ticket ticket = new Ticket();
        ticket.service = service;
        ticket.user = user;
        ticket.attributes = new LinkedHashMap<>();
        for (String line : form.getOrDefault("attributes", "").split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                ticket.attributes.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        String id = "ST-" + UUID.randomUUID();
        // Tickets here never expire, unlike real CAS, where an unvalidated service ticket times
        // out.
        unused.put(id, ticket);
        String tgc = cookie(exchange);
        // Any CASTGC value the browser sends is reused as given, where real CAS would first check
        // that the ticket-granting ticket exists.
        if (tgc == null) {
            tgc = "TGT-" + UUID.randomUUID();
        }
        signedIn.computeIfAbsent(tgc, k -> new ConcurrentHashMap<>()).put(id, service);
        exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgc + "; Path=/sso; HttpOnly");
        exchange.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + id);
        send(exchange, 302, "text/plain", "");
    }

    private static void serviceValidate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Ticket ticket = unused.remove(query.getOrDefault("ticket", ""));
        String service = query.getOrDefault("service", "").replaceAll(";jsessionid=[^?#]*", "");
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n");
        // A ticket presented for the wrong service also gets INVALID_TICKET here, where the CAS
        // protocol answers INVALID_SERVICE. Proxy parameters such as pgtUrl are ignored.
        if (ticket == null || !ticket.service.equals(service)) {
            xml.append("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:authenticationFailure>\n");
        } else {
            xml.append("<cas:authenticationSuccess>\n<cas:user>").append(escape(ticket.user)).append("</cas:user>\n<cas:attributes>\n");
            for (Map.Entry<String, String> attribute : ticket.attributes.entrySet()) {
                xml.append("<cas:").append(attribute.getKey()).append('>').append(escape(attribute.getValue()))
                    .append("</cas:").append(attribute.getKey()).append(">\n");
            }
            xml.append("</cas:attributes>\n</cas:authenticationSuccess>\n");
        }
        send(exchange, 200, "application/xml", xml.append("</cas:serviceResponse>\n").toString());
    }

    private static void logout(HttpExchange exchange) throws IOException {
        String tgc = cookie(exchange);
        Map<String, String> tickets = tgc == null ? null : signedIn.remove(tgc);
        if (tickets != null) {
            HttpClient client = HttpClient.newHttpClient();
            for (Map.Entry<String, String> ticket : tickets.entrySet()) {
                String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                    + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + UUID.randomUUID()
                    + "\" Version=\"2.0\" IssueInstant=\"" + java.time.Instant.now() + "\">"
                    + "<saml:NameID>@NOT_USED@</saml:NameID><samlp:SessionIndex>" + ticket.getKey()
                    + "</samlp:SessionIndex></samlp:LogoutRequest>";
                try {
                    client.send(HttpRequest.newBuilder(URI.create(ticket.getValue()))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("logoutRequest=" + URLEncoder.encode(request, StandardCharsets.UTF_8)))
                        .build(), HttpResponse.BodyHandlers.discarding());
                } catch (IOException | InterruptedException | IllegalArgumentException e) {
                    System.out.println("logoutRequest to " + ticket.getValue() + " failed: " + e);
                }
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/sso; Max-Age=0");
        send(exchange, 200, "text/html", "<html><body>signed out</body></html>");
    }

    private static String form(String service) {
        return "<html><body><form method=\"post\" action=\"/sso/login\">"
            + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
            + "<p>username <input name=\"username\"></p>"
            + "<p>attributes, a key=value a line<br><textarea name=\"attributes\" rows=\"6\" cols=\"40\"></textarea></p>"
            + "<button>sign in</button></form></body></html>";
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String cookie = pair.trim();
                if (cookie.startsWith("CASTGC=") && cookie.length() > 7) {
                    return cookie.substring(7);
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
