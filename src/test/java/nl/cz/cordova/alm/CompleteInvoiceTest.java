/*
 * Tests the completeInvoice action end to end. setUp stores two encrypted documents under the test
 * key, and each test then sends them through a CordovaHost to an InvoiceServer on a free port. The
 * tests check either what the server received or the error that was answered. The create, photo
 * and finalize steps are run in sequence, in parallel, with a failing or empty step, and as
 * overlapping calls. One test checks ItemTypeAdapterFactory directly.
 */
package nl.cz.cordova.alm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import invoiceserver.InvoiceServer;

import nl.cz.cordova.alm.model.InvoiceResponse;
import nl.cz.cordova.alm.rest.ItemTypeAdapterFactory;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CompleteInvoiceTest {
    private static final String KEY = "geheim";
    /**
     * The summary JSON that must reach the server unchanged; its Token equals KEY.
     */
    private static final String SUMMARY = "{\"IsAccident\":true,\"PayCustomer\":false,\"Token\":\"geheim\"}";
    /**
     * Comma-separated encrypted names, one for each prefix, matching the files setUp writes with
     * the suffix added.
     */
    private static final String NAMES = "fczrekp1.jpgz,rptczyq1.pdfz";
    private static final byte[] PHOTO = {1, 2, 3, 4};
    private static final byte[] REPORT = {5, 6, 7};

    private CordovaHost host;
    private InvoiceServer server;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        // Port 0 lets the system pick a free port, which getPort reads back for the endpoint.
        server = new InvoiceServer(0, null);
        endpoint = "http://localhost:" + server.getPort() + "/";
        // These two calls write fczrekp1.jpgz and rptczyq1.pdfz, the names listed in NAMES.
        host.call("base64ToEncrypt", args(KEY, Base64.encodeToString(PHOTO, Base64.NO_WRAP), "fczrekp1.jpg"));
        host.call("base64ToEncrypt", args(KEY, Base64.encodeToString(REPORT, Base64.NO_WRAP), "rptczyq1.pdf"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String args(Object... values) {
        return new JSONArray(Arrays.asList(values)).toString();
    }

    /**
     * The status is checked before the message is parsed, so a wrong status fails as an assertion
     * rather than as a JSON error.
     */
    private static JSONObject answer(PluginResult result, int status) throws Exception {
        assertEquals(status, result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /**
     * A server that answers the request whose path ends with step with 204 and no body, and any
     * other with invoice 1.
     */
    private static HttpServer answeringEmptyAt(String step) throws IOException {
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(step) ? new byte[0] : "{\"Id\":1,\"Status\":200}".getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which a 204 answer requires; the
            // write after it then writes nothing.
            exchange.sendResponseHeaders(body.length == 0 ? 204 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        return empty;
    }

    @Test
    public void sequentialSendCreatesUploadsAndFinalizes() throws Exception {
        // Five arguments are key, names, version name, summary and endpoint, with no message
        // arguments; the answer carries status 200, the plug-in's own message and the invoiceId.
        JSONObject answer = answer(host.call("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, endpoint)), PluginResult.Status.OK.ordinal());
        assertEquals(200, answer.getInt("status"));
        assertEquals("Je declaratie is verstuurd.", answer.getString("message"));

        InvoiceServer.Invoice invoice = server.getInvoice(answer.getInt("invoiceId"));
        assertEquals(KEY, invoice.token);
        // Documents arrive in the order of NAMES, with the .jpg marked base64data and the .pdf
        // marked base64.pdf.
        assertEquals("base64data", invoice.documents.get(0).marker);
        assertArrayEquals(PHOTO, invoice.documents.get(0).content);
        assertEquals("base64.pdf", invoice.documents.get(1).marker);
        assertArrayEquals(REPORT, invoice.documents.get(1).content);
        // Both sides are re-serialised through JSONObject, so content is compared and formatting
        // is not.
        assertEquals(new JSONObject(SUMMARY).toString(), new JSONObject(invoice.summary).toString());
        // Every request carried "1.2.3" as its VersionName header.
        assertEquals(Set.of("1.2.3"), Set.copyOf(server.versionNames));
    }

    @Test
    public void parallelSendUploadsEveryDocument() throws Exception {
        // The sixth and seventh arguments replace the success and failure messages, and false as
        // the eighth is the case this test calls a parallel send.
        JSONObject answer = answer(host.call("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, endpoint, "Verstuurd", "Mislukt", false)), PluginResult.Status.OK.ordinal());
        assertEquals("Verstuurd", answer.getString("message"));

        InvoiceServer.Invoice invoice = server.getInvoice(answer.getInt("invoiceId"));
        // In a parallel send the upload order is not fixed, so the markers are compared as a set.
        assertEquals(Set.of("base64data", "base64.pdf"), invoice.documents.stream().map(document -> document.marker).collect(Collectors.toSet()));
        assertNotNull(invoice.summary);
    }

    @Test
    public void failuresAnswerAnError() throws Exception {
        // With only three arguments the answer is ERROR with a plain string message, not JSON.
        PluginResult missing = host.call("completeInvoice", args(KEY, NAMES, "1.2.3"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertEquals("missing argument", missing.getStrMessage());

        // For an unknown file the invoice is still created, so invoiceId points at it, but no
        // summary reaches the server.
        JSONObject noFile = answer(host.call("completeInvoice", args(KEY, "fczrekp9.jpgz", "1.2.3", SUMMARY, endpoint)), PluginResult.Status.ERROR.ordinal());
        assertEquals(500, noFile.getInt("status"));
        assertEquals("Verzenden is helaas mislukt", noFile.getString("message"));
        assertNull(server.getInvoice(noFile.getInt("invoiceId")).summary);

        int closedPort;
        // Binding a socket and then closing it gives a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        JSONObject noServer = answer(host.call("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, "http://localhost:" + closedPort + "/")), PluginResult.Status.ERROR.ordinal());
        assertEquals(500, noServer.getInt("status"));
        // Nothing was created, so invoiceId is 0.
        assertEquals(0, noServer.getInt("invoiceId"));
    }

    @Test
    public void emptyAnswersFromTheServerAnswerAnError() throws Exception {
        // Each pass uses a server that answers 204 with no body only at that step, so every step's
        // empty answer must end in status 500.
        for (String step : new String[] {"/api/invoice", "/photo", "/finalize"}) {
            HttpServer empty = answeringEmptyAt(step);
            PluginResult result = host.call("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, "http://localhost:" + empty.getAddress().getPort() + "/"));
            // Stopping before the asserts means a failing assert does not leave the server bound.
            empty.stop(0);
            assertNotNull(step, result);
            assertEquals(step, 500, answer(result, PluginResult.Status.ERROR.ordinal()).getInt("status"));
        }
    }

    @Test
    public void overlappingSendsAnswerTheirOwnCallbacks() throws Exception {
        // exec returns at once, so both sends run at the same time; each answer is looked up by
        // its own callback id.
        String first = host.exec("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, endpoint, "Eerste"));
        String second = host.exec("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, endpoint, "Tweede"));
        assertEquals("Eerste", answer(host.answer(first), PluginResult.Status.OK.ordinal()).getString("message"));
        assertEquals("Tweede", answer(host.answer(second), PluginResult.Status.OK.ordinal()).getString("message"));
    }

    @Test
    public void resultShowsAsNotificationWhenPausedDuringTheSend() throws Exception {
        // The send starts and the app is paused before the answer is read, so the result arrives
        // while paused.
        String callbackId = host.exec("completeInvoice", args(KEY, NAMES, "1.2.3", SUMMARY, endpoint, "Verstuurd"));
        host.pause();
        host.answer(callbackId);

        // A result that arrives while paused shows as a notification with the message as its text,
        // on a channel that exists.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Verstuurd", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void itemTypeAdapterFactoryReadsWrappedAndPlainResponses() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ItemTypeAdapterFactory()).create();
        // A response wrapped in data and a plain one both read their Id into the same type.
        assertEquals(3, gson.fromJson("{\"data\":{\"Id\":3,\"Status\":200}}", InvoiceResponse.class).getId());
        assertEquals(4, gson.fromJson("{\"Id\":4,\"Status\":650}", InvoiceResponse.class).getId());
    }
}
