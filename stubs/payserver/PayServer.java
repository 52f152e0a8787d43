/*
 * Stand-in for the game's pay server (PluginWallet's generateUrl and verifyUrl): a small HTTP
 * server on loopback, on a free port, that tests start. POST /generate issues a new invoice for the
 * product asked; POST /verify answers "success" for a purchase whose invoice it issued, "fail"
 * otherwise. The forms it was sent are kept in order.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PayServer {
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> invoices = Collections.synchronizedSet(new HashSet<>());
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/generate", this::generate);
        server.createContext("/verify", this::verify);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    /** The forms it was sent (generate and verify), in order. */
    public List<Map<String, String>> getReceived() {
        return new ArrayList<>(received);
    }

    /** A new invoice it will accept, as /generate issues; also for purchases made in an earlier run. */
    public String issueInvoice() {
        String invoice = UUID.randomUUID().toString();
        invoices.add(invoice);
        return invoice;
    }

    private void generate(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String body;
        try {
            body = new JSONObject().put("invoice", issueInvoice()).put("product", form.get("product")).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, body);
    }

    private void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        boolean verified = invoices.contains(form.get("invoice"));
        try {
            new JSONObject(form.getOrDefault("response", ""));
        } catch (JSONException e) {
            verified = false;
        }
        answer(exchange, verified ? "success" : "fail");
    }

    private Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            if (field.isEmpty()) continue;
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        received.add(form);
        return form;
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
