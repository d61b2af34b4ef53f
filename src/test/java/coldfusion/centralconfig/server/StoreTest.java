/*
 * Starts one server for the whole class with audit logging and a 1-second node health check, and
 * registers two nodes. One is an in-process HttpServer with key KEY that queues every call it
 * gets; the other is a free port where nothing listens. The tests share that server, so each one
 * uses its own environment name where it stores, fetches or deletes. Node calls are read from the
 * queue with nodeCall, console lines with ccs.await, and versions from files under the working
 * folder's ccsstore tree.
 */
package coldfusion.centralconfig.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.restfb.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settings store over HTTP, against the running server with two registered nodes:
 * an in-test listener with key KEY and a node that is not running.
 */
class StoreTest {

    /**
     * The listener's threads fill the queue and nodeCall drains it in the test thread, so a
     * blocking queue is used.
     */
    private static final BlockingQueue<String> nodeCalls = new LinkedBlockingQueue<>();
    private static HttpServer node;
    private static Ccs ccs;
    private static String credentials;
    private static int downPort;

    @BeforeAll
    static void startServerWithNodes() throws Exception {
        node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each call is recorded as "METHOD rawquery body", which nodeCall matches against.
        node.createContext("/centralconfigservlet", exchange -> {
            nodeCalls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        node.start();
        int nodePort = node.getAddress().getPort();
        // Nothing is bound to this port, so the node registered there stays down for the health
        // test.
        downPort = Ccs.freePort();
        // Query naming the listener node and its key KEY; get and store attach it to every
        // request.
        credentials = "hostname=127.0.0.1&hostport=" + nodePort + "&secretkey=KEY";
        ccs = new Ccs("loglevel=audit", "nodeshealthcheckinterval=1").start();
        ccs.send("startserver", "addnode 127.0.0.1:" + nodePort + " KEY", "addnode 127.0.0.1:" + downPort + " DOWN");
        ccs.await("Node added.");
        ccs.await("Node added.");
    }

    @AfterAll
    static void stop() throws Exception {
        ccs.close();
        node.stop(0);
    }

    /** Waits for the call to the node that holds the text. */
    private static String nodeCall(String text) throws InterruptedException {
        // Calls without the text are taken off the queue and dropped. After 20 seconds with no
        // call, the loop ends and the assertion fails.
        for (String call = nodeCalls.poll(20, TimeUnit.SECONDS); call != null; call = nodeCalls.poll(20, TimeUnit.SECONDS)) {
            if (call.contains(text)) {
                return call;
            }
        }
        throw new AssertionError("The node got no call with " + text);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return ccs.request("GET", path, credentials, null);
    }

    /** Stores after the two seconds that make the next store a new version. */
    private static HttpResponse<String> store(String env, String file, String key, String data) throws Exception {
        Thread.sleep(2100);
        // The path names the environment twice, then -1 and the file. The packet goes URL-encoded
        // in the data form field.
        return ccs.request("POST", "/neo/cfusion/" + env + "/" + env + "/-1/" + file, "serverid=1&username=admin&key=" + key + "&" + credentials,
                "value=2&oldvalue=1&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
    }

    private static String packet(String vars) {
        return "<wddxPacket version='1.0'><header/><data><struct>" + vars + "</struct></data></wddxPacket>";
    }

    private Path version(String env, int version) {
        // Versions are folders numbered from 1 under ccsstore in the server's working folder.
        return ccs.dir.resolve("ccsstore/cfusion/" + env + "/" + version);
    }

    @Test
    void fetchCopiesReleaseFilesIntoFirstVersion() throws Exception {
        String release = new String(Files.readAllBytes(ccs.home.resolve("lib/neo-runtime.xml")));
        // The first fetch of an environment with no versions answers with the release file and
        // creates version 1 from the release copies.
        assertEquals(release, get("/neo/cfusion/fetching/-1/neo-runtime.xml").body());
        for (String file : new String[] {"neo-runtime.xml", "neo-security.xml", "neo-mail.xml", "jvm.config", "quartz.properties"}) {
            assertTrue(Files.exists(version("fetching", 1).resolve(file)), file);
        }
    }

    @Test
    void storeMakesVersionAndBroadcastsIt() throws Exception {
        // The euro sign checks that non-ASCII text survives the round trip as UTF-8.
        String changed = packet("<var name='timeoutRequests'><boolean value='false'/></var><var name='sign'><string>\u20ac</string></var>");
        String version = store("development", "neo-runtime.xml", "k1", changed).body();
        assertNotEquals("1", version);
        assertEquals(changed, new String(Files.readAllBytes(version("development", Integer.parseInt(version)).resolve("neo-runtime.xml"))));
        assertTrue(Files.exists(version("development", Integer.parseInt(version)).resolve("changes.txt")));
        // The stored packet is pushed to the listener node along with its key, and it ends the
        // call's body.
        assertTrue(nodeCall("module=neo-runtime.xml&serverid=1&secretkey=KEY").endsWith(changed));
        // With loglevel audit, each store is printed to the console.
        ccs.await("Server : cfusion,Env : development,filename : neo-runtime.xml,Author : admin, key : k1, oldvalue : 1, value:2");

        // The same store sent again without waiting returns "-2", and the file keeps the earlier
        // content.
        assertEquals("-2", ccs.request("POST", "/neo/cfusion/development/development/-1/neo-runtime.xml",
                "serverid=1&username=admin&key=k1&" + credentials, "value=2&oldvalue=1&data=" + URLEncoder.encode(changed, StandardCharsets.UTF_8)).body());
        assertEquals(changed, get("/neo/cfusion/development/-1/neo-runtime.xml").body());
    }

    @Test
    void storeOfAFileNoVersionHoldsAddsIt() throws Exception {
        // neo-cron.xml is not among the release files of version 1, yet storing it makes a version
        // 2 that holds it.
        assertEquals("2", store("adding", "neo-cron.xml", "k", packet("")).body());
        assertEquals(packet(""), get("/neo/cfusion/adding/-1/neo-cron.xml").body());
    }

    @Test
    void versionsAreListed() throws Exception {
        assertEquals("2", store("listing", "neo-mail.xml", "port", packet("")).body());
        JsonObject changes = new JsonObject(get("/versions/cfusion/listing").body());
        // The versions answer is keyed by version number and lists the keys changed in each
        // version.
        assertEquals("port", changes.getJsonObject("2").getJsonArray("changes").getJsonObject(0).getString("key"));
        assertEquals("2", ccs.request("POST", "/latestversion/cfusion/listing", credentials, null).body());
        JsonObject envs = new JsonObject(get("/env/versions/cfusion").body());
        // Every configured environment appears, with an empty array when it has no versions.
        assertEquals("[1,2]", envs.getJsonArray("listing").toString());
        assertEquals("[]", envs.getJsonArray("staging").toString());
    }

    @Test
    void deleteRemovesVersionButRefusesTraversal() throws Exception {
        get("/neo/cfusion/deleting/-1/neo-mail.xml");
        // "%2e%2e" is ".." encoded; the request must fail and version 1 must stay.
        assertNotEquals(200, ccs.request("DELETE", "/versions/cfusion/deleting/%2e%2e", credentials, null).statusCode());
        assertTrue(Files.exists(version("deleting", 1)));
        assertEquals("OK", ccs.request("DELETE", "/versions/cfusion/deleting/1", credentials, null).body());
        assertTrue(Files.notExists(version("deleting", 1)));
    }

    @Test
    void actionReachesTheNodes() throws Exception {
        ccs.request("POST", "/action/cfusion/development", "serverid=1&action=clearcache&" + credentials, "data=templates");
        // The form's data reaches the node as param1.
        nodeCall("action=clearcache&serverid=1&param1=templates&secretkey=KEY");
    }

    @Test
    void protectedSecuritySettingsAreNotStored() throws Exception {
        String rds = "<var name='rds.enabled'><boolean value='%s'/></var><var name='rds.security.enabled'><boolean value='true'/></var>"
                + "<var name='allowedAdminIPList'><string></string></var>";
        // A packet turning rds.enabled on is rejected, and no version 2 is made.
        assertNotEquals(200, store("secure", "neo-security.xml", "rds.enabled", packet(String.format(rds, "true"))).statusCode());
        assertTrue(Files.notExists(version("secure", 2)));
        // With rds.enabled false, the same file is stored and makes version 2.
        assertEquals("2", store("secure", "neo-security.xml", "other", packet(String.format(rds, "false") + "<var name='other'><string>x</string></var>")).body());
    }

    @Test
    void stopAndStartAreAnnouncedToTheNodes() throws Exception {
        ccs.send("stopserver");
        // Stopping and starting the server are each sent to the nodes as an action.
        nodeCall("action=ccsdown&secretkey=KEY");
        ccs.send("startserver");
        nodeCall("action=ccsup&secretkey=KEY");
        ccs.await("Central config server started.");
    }

    @Test
    void healthListsTheDownNode() throws Exception {
        assertEquals("OK", get("/health/").body());
        // Polls up to 100 times, 200 ms apart, for the 1-second health check to mark the down
        // node.
        for (int i = 0; i < 100 && !get("/health/nodes").body().contains(":" + downPort); i++) {
            Thread.sleep(200);
        }
        // Only the down node is listed, followed by a space.
        assertEquals("127.0.0.1:" + downPort + " ", get("/health/nodes").body());
    }
}
