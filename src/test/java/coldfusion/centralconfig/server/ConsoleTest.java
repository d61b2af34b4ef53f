/*
 * Drives the server end to end through Ccs. It covers console commands with the server stopped and
 * running, refusal of bad server.properties settings, serving HTTPS when started from a program
 * argument, the node registry across restarts, and registration of a discovered node. Commands are
 * sent in batches and their replies awaited one after another. Because each await moves past the
 * text it finds, the awaits must follow the order in which the console prints. Health requests
 * over HTTP show the registry from outside: "OK" for an enabled node with its key, and
 * "notregistered" or 403 otherwise.
 */
package coldfusion.centralconfig.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.centralconfig.server.cli.CCSCli;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class ConsoleTest {

    private static final String NODE = "hostname=127.0.0.1&hostport=8500&secretkey=";

    @Test
    void consoleStartsAndStopsTheServerAndQuits() throws Exception {
        try (Ccs ccs = new Ccs().start()) {
            Path status = ccs.home.resolve("lib/ccs/status");
            // The commands that need a running server come before startserver, so each of them
            // prints the not-running message.
            ccs.send("help", "status", "frobnicate", "cls", "stopserver", "deletenode 127.0.0.1:8500", "addnode 127.0.0.1:8500 KEY", "status");
            ccs.await("Delete a node.");
            // The first "stopped" is the status reply; the invalid command's reply comes next.
            ccs.await("stopped");
            ccs.await("Invalid command.");
            ccs.await("Delete a node.");
            ccs.await("Central config server is not running.");
            ccs.await("Central config server is not running.");
            ccs.await("Central config server is not running.");
            ccs.await("stopped");

            ccs.send("startserver", "status");
            ccs.await("Central config server started.");
            ccs.await("started");
            assertTrue(Files.exists(status));
            // An empty query names no registered node, so the running server answers
            // "notregistered".
            assertEquals("notregistered", ccs.request("GET", "/health/", "", null).body());

            ccs.send("stopserver", "quit");
            ccs.await("Central config server stopped.");
            ccs.await("Bye");
            // The status file exists only while the server runs.
            assertFalse(Files.exists(status));
            assertTrue(ccs.exits(15));
        }
    }

    @Test
    void startserverRefusesBadProperties() throws Exception {
        // With enablehttpport=false and HTTPS not enabled in these settings, startserver is
        // refused and the server stays stopped.
        try (Ccs ccs = new Ccs("enablehttpport=false").start()) {
            ccs.send("startserver", "status");
            ccs.await("Enable at least one of HTTP and HTTPS.");
            ccs.await("stopped");
        }
        try (Ccs ccs = new Ccs()) {
            // The HTTPS port is set to the HTTP port from the constructor, which startserver
            // rejects.
            ccs.set("enablehttpsport=true", "httpsport=" + ccs.port, "sslkeystorepath=ks.p12", "sslkeystorepass=secret");
            ccs.start("startserver").await("HTTP and HTTPS cannot use the same port.");
        }
    }

    @Test
    void startserverArgumentServesHttpsUntilStopped() throws Exception {
        try (Ccs ccs = new Ccs()) {
            Path keystore = ccs.dir.resolve("ks.p12");
            int httpsPort = Ccs.freePort();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ccs",
                    "-keyalg", "RSA", "-keystore", keystore.toString(), "-storepass", "secret", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            ccs.set("enablehttpsport=true", "httpsport=" + httpsPort, "sslkeystorepath=" + keystore, "sslkeystorepass=secret");
            // Started with the startserver program argument instead of a console command.
            ccs.start("startserver").await("Central config server started.");

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(new FileInputStream(keystore.toFile()), "secret".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // The client trusts only the certificate just made.
            ssl.init(null, trust.getTrustManagers(), null);
            HttpResponse<String> response = HttpClient.newBuilder().sslContext(ssl).build().send(
                    HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + httpsPort + "/health/")).build(), HttpResponse.BodyHandlers.ofString());
            // A health request without node parameters gets 403 on HTTPS, and on HTTP alike.
            assertEquals(403, response.statusCode());
            assertEquals(403, ccs.request("GET", "/health/", "", null).statusCode());
            // The process keeps running after it starts.
            assertFalse(ccs.exits(2));
            assertTrue(Files.exists(ccs.home.resolve("lib/ccs/status")));
            // The status file is gone once the process has been destroyed.
            ccs.close();
            assertFalse(Files.exists(ccs.home.resolve("lib/ccs/status")));
        }
    }

    @Test
    void nodeRegistryPersistsAndGuardsRequests() throws Exception {
        try (Ccs ccs = new Ccs().start()) {
            // The second node has the context cf and an extra true argument.
            ccs.send("startserver", "addnode 127.0.0.1:8500 KEY", "addnode 127.0.0.1:8600/cf KEY2 true");
            ccs.await("Node added.");
            ccs.await("Node added.");
            ccs.send("addnode 127.0.0.1:8500 KEY", "addnode 127.0.0.1 KEY", "listnodes", "stopserver", "quit");
            ccs.await("Node 127.0.0.1:8500 is already added.");
            // listnodes prints the addresses sorted, each followed by a space.
            assertFalse(ccs.await("ccsserver>127.0.0.1:8500 127.0.0.1:8600/cf \n").contains("Node added."));
            assertTrue(ccs.exits(15));

            // A new process still lists both nodes, so the registry lives in the file rather than
            // in memory.
            ccs.start().send("listnodes", "startserver");
            ccs.await("ccsserver>127.0.0.1:8500 127.0.0.1:8600/cf \n");
            ccs.await("Central config server started.");
            assertEquals("OK", ccs.request("GET", "/health/", NODE + "KEY", null).body());
            // A node with a context identifies itself through the context parameter.
            assertEquals("OK", ccs.request("GET", "/health/", "hostname=127.0.0.1&hostport=8600&context=cf&secretkey=KEY2", null).body());
            HttpResponse<String> wrongKey = ccs.request("GET", "/health/", NODE + "KEY2", null);
            assertEquals(403, wrongKey.statusCode());
            assertEquals("invalidkey", wrongKey.body());
            // Port 8501 matches no node, even with a valid key.
            assertEquals("notregistered", ccs.request("GET", "/health/", "hostname=127.0.0.1&hostport=8501&secretkey=KEY", null).body());

            ccs.send("disablenode 127.0.0.1:8500");
            ccs.await("Node disabled.");
            // A disabled node is answered as if it had never been registered.
            assertEquals("notregistered", ccs.request("GET", "/health/", NODE + "KEY", null).body());
            ccs.send("enablenode 127.0.0.1:8500");
            ccs.await("Node enabled.");
            assertEquals("OK", ccs.request("GET", "/health/", NODE + "KEY", null).body());
            // Deleting twice, and enabling or disabling an unknown address, each report that the
            // node was never added.
            ccs.send("deletenode 127.0.0.1:8500", "deletenode 127.0.0.1:8500", "enablenode 127.0.0.1:9", "disablenode 127.0.0.1:9");
            ccs.await("Node deleted.");
            ccs.await("Node 127.0.0.1:8500 was never added.");
            ccs.await("Node 127.0.0.1:9 was never added.");
            ccs.await("Node 127.0.0.1:9 was never added.");
            assertEquals("notregistered", ccs.request("GET", "/health/", NODE + "KEY", null).body());
        }
    }

    @Test
    void discoveredNodeIsRegistered() throws Exception {
        try (Ccs ccs = new Ccs()) {
            // Runs in this JVM instead of a child process: CFUSION_HOME comes from a system
            // property, and the Ccs process is never started, so close does nothing.
            System.setProperty("CFUSION_HOME", ccs.home.toString());
            CentralConfigServer.main(new String[] {"startserver"});
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            try {
                // Discovery text has the form host:port:key.
                CentralConfigServerUtil.addDiscoveredNodes("127.0.0.1:8700:KEY3");
                assertEquals("OK", ccs.request("GET", "/health/", "hostname=127.0.0.1&hostport=8700&secretkey=KEY3", null).body());
                System.setOut(new PrintStream(printed, true));
                // The CLI reads commands from the Scanner, and its output is captured by swapping
                // System.out. stopserver ends the in-process server.
                CCSCli.takeCommands(new Scanner("listnodes\nstopserver\n"));
            } finally {
                System.setOut(out);
            }
            // The discovered node shows up in listnodes with the port it came with.
            assertTrue(printed.toString().contains("127.0.0.1:8700 "), printed.toString());
        }
    }
}
