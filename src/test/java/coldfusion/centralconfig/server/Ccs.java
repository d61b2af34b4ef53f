/*
 * Test harness that builds a CFUSION_HOME inside a new temporary folder and appends settings to
 * its server.properties. It then launches the server's main class in a child JVM whose console
 * output goes to a log file. Calls go in this order: construct, optionally set, start, then send
 * console lines and await text in the log, or call the HTTP port. Each start opens a new log and
 * resets the read position, so await sees only the current process's output, and close destroys
 * the process.
 */
package coldfusion.centralconfig.server;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the program as the README starts it: java with CFUSION_HOME set to a fresh copy of stubs/cfusion,
 * in a working folder of its own, driven through its console.
 */
class Ccs implements AutoCloseable {

    final Path dir;
    final Path home;
    /**
     * Found by binding port 0 and closing the socket, then handed to the server as its HTTP port.
     */
    final int port = freePort();
    private Process process;
    private Writer console;
    private Path log;
    private int seen;

    /**
     * Copies the stubs tree, then appends the port line before the given settings so those
     * settings can replace any key.
     */
    Ccs(String... settings) throws IOException {
        dir = Files.createTempDirectory("ccs");
        home = dir.resolve("cfusion");
        Path stubs = Paths.get("stubs", "cfusion");
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(stubs.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!file.startsWith(stubs.resolve("lib/ccs")) || file.endsWith("server.properties")) {
                    // From lib/ccs only server.properties is copied, so no other file under that
                    // folder in stubs reaches the new home.
                    Files.copy(file, target);
                }
            }
        }
        set("port=" + port);
        set(settings);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Appends lines to server.properties; a later key wins. */
    void set(String... lines) throws IOException {
        // APPEND needs the file to exist already; it is the server.properties copied by the
        // constructor.
        Files.write(home.resolve("lib/ccs/server.properties"), (String.join("\n", lines) + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    Ccs start(String... args) throws IOException {
        // The child uses the test JVM's own java binary and class path.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CentralConfigServer.class.getName()));
        command.addAll(List.of(args));
        log = Files.createTempFile(dir, "console", ".log");
        seen = 0;
        // The working folder is dir, and stdout and stderr share the one log.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().put("CFUSION_HOME", home.toString());
        process = builder.start();
        console = new OutputStreamWriter(process.getOutputStream());
        return this;
    }

    void send(String... commands) throws IOException {
        for (String command : commands) {
            console.write(command + "\n");
        }
        console.flush();
    }

    /** Waits for text in the output printed since the last text waited for. */
    String await(String text) throws Exception {
        // Makes 300 tries 100 ms apart, so it waits about 30 seconds.
        for (int i = 0; i < 300; i++) {
            String output = new String(Files.readAllBytes(log));
            int at = output.indexOf(text, seen);
            if (at >= 0) {
                // With seen 0 and output "abc stopped x", waiting for "stopped" finds it at 4,
                // returns "abc stopped" and moves seen to 11. The same text must then be printed
                // again before it can be awaited again.
                String since = output.substring(seen, at + text.length());
                seen = at + text.length();
                return since;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("\"" + text + "\" not printed after:\n" + new String(Files.readAllBytes(log)).substring(seen));
    }

    boolean exits(int seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    HttpResponse<String> request(String method, String path, String query, String form) throws Exception {
        // The "?" is always added, so an empty query gives a path such as "/health/?".
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path + "?" + query))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception {
        // Closing a Ccs that was never started does nothing.
        if (process == null) {
            return;
        }
        process.destroy();
        // Waits up to 15 seconds for the process to end after destroy.
        process.waitFor(15, TimeUnit.SECONDS);
    }
}
