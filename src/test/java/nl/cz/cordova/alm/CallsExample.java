/*
 * Replays a script of plug-in calls against a CordovaHost while an InvoiceServer listens on the
 * chosen port, printing each call's status and message. Lines run in order, so a pause or resume
 * takes effect between the calls around it. The server is stopped in the finally block even when a
 * call throws.
 */
package nl.cz.cordova.alm;

import invoiceserver.InvoiceServer;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the exec calls of a file through the host stand-in, with the invoice server
 * stand-in on loopback, and prints every answer. Each line is "ACTION JSON-ARRAY" as JavaScript
 * passes it, or "pause" or "resume"; "{port}" stands for the server's port. Settings: calls (the
 * file, default example/calls.txt) and invoice.port (default 8089).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    @Test
    public void run() throws Exception {
        String port = String.valueOf(Integer.getInteger("invoice.port", 8089));
        File folder = new File("target/example-invoices");
        folder.mkdirs();
        InvoiceServer server = new InvoiceServer(Integer.parseInt(port), folder);
        CordovaHost host = new CordovaHost();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
                // Splitting with limit 2 keeps the JSON arguments whole even when they contain
                // spaces. A blank line trims to an empty action and is skipped below.
                String[] call = line.trim().replace("{port}", port).split(" ", 2);
                if (call[0].equals("pause")) {
                    host.pause();
                    System.out.println("pause -> done");
                } else if (call[0].equals("resume")) {
                    host.resume();
                    System.out.println("resume -> done");
                } else if (!call[0].isEmpty()) {
                    // Without argument text the call gets an empty array. A null result means no
                    // answer came within the host's timeout.
                    PluginResult result = host.call(call[0], call.length > 1 ? call[1] : "[]");
                    // getStatus returns an ordinal, which is mapped back to the enum name for
                    // printing.
                    System.out.println(call[0] + " -> " + (result == null ? "no answer"
                            : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()));
                }
            }
            System.out.println("documents that reached the invoice server: " + folder.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
