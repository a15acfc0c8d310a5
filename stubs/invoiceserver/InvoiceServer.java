package invoiceserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the invoice REST server, which can't be had here: a small working server on
 * loopback for the three calls of InvoiceService, keeping its invoices in memory.
 */
public class InvoiceServer {
    private static final Pattern PATH = Pattern.compile("/api/invoice(?:/(\\d+)/(photo|finalize))?");
    private static final String[] MARKERS = {"base64.pdf", "base64data"};

    /**
     * One document as it arrived: its type marker and its decoded content.
     */
    public static class Document {
        public final String marker;
        public final byte[] content;

        Document(String marker, byte[] content) {
            this.marker = marker;
            this.content = content;
        }
    }

    public static class Invoice {
        public final int id;
        public final String token;
        public final List<Document> documents = Collections.synchronizedList(new ArrayList<>());
        public volatile String summary;

        Invoice(int id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    /**
     * The VersionName header of each request, in order.
     */
    public final List<String> versionNames = Collections.synchronizedList(new ArrayList<>());

    private final Map<Integer, Invoice> invoices = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final HttpServer server;
    private final File folder;

    /**
     * Starts the server on the loopback port (0 for a free one); with a folder, each document is
     * also written there.
     */
    public InvoiceServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/invoice", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Invoice getInvoice(int id) {
        return invoices.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        versionNames.add(exchange.getRequestHeaders().getFirst("VersionName"));
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
            respond(exchange, 404, null);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.group(1) == null) {
            create(exchange, JsonParser.parseString(body).getAsJsonObject());
            return;
        }
        Invoice invoice = invoices.get(Integer.parseInt(path.group(1)));
        if (invoice == null) {
            respond(exchange, 404, null);
        } else if (path.group(2).equals("photo")) {
            addPhoto(exchange, invoice, JsonParser.parseString(body).getAsJsonObject());
        } else {
            finalize(exchange, invoice, body);
        }
    }

    private void create(HttpExchange exchange, JsonObject request) throws IOException {
        String token = request.has("Token") ? request.get("Token").getAsString() : "";
        if (token.isEmpty()) {
            respond(exchange, 200, answer(0, 400, "Geen token"));
            return;
        }
        Invoice invoice = new Invoice(lastId.incrementAndGet(), token);
        invoices.put(invoice.id, invoice);
        respond(exchange, 200, answer(invoice.id, 200, "Declaratie aangemaakt"));
    }

    private void addPhoto(HttpExchange exchange, Invoice invoice, JsonObject request) throws IOException {
        String imageData = request.has("ImageData") ? request.get("ImageData").getAsString() : "";
        for (String marker : MARKERS) {
            if (imageData.startsWith(marker)) {
                byte[] content;
                try {
                    content = Base64.getDecoder().decode(imageData.substring(marker.length()));
                } catch (IllegalArgumentException e) {
                    break;
                }
                Document document = new Document(marker, content);
                synchronized (invoice.documents) {
                    invoice.documents.add(document);
                    if (folder != null) {
                        String name = invoice.id + "-" + invoice.documents.size() + (marker.endsWith("pdf") ? ".pdf" : ".data");
                        Files.write(new File(folder, name).toPath(), content);
                    }
                }
                respond(exchange, 200, answer(invoice.id, 200, "Document ontvangen"));
                return;
            }
        }
        respond(exchange, 200, answer(invoice.id, 400, "Geen geldig document"));
    }

    private void finalize(HttpExchange exchange, Invoice invoice, String summary) throws IOException {
        if (invoice.documents.isEmpty()) {
            respond(exchange, 200, answer(invoice.id, 400, "Declaratie zonder documenten"));
            return;
        }
        invoice.summary = summary;
        respond(exchange, 200, answer(invoice.id, 200, "Declaratie " + invoice.id + " ontvangen met " + invoice.documents.size() + " document(en)"));
    }

    private static Map<String, Object> answer(int id, int status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Id", id);
        answer.put("Status", status);
        answer.put("Message", message);
        return answer;
    }

    private static void respond(HttpExchange exchange, int code, Map<String, Object> answer) throws IOException {
        byte[] body = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
