/*
 * Stand-in ColdFusion node (a ColdFusion server is the host and is not rebuilt here).
 * Listens on /centralconfigservlet, prints each call the Central Config Server makes,
 * saves the body of a module broadcast as that file in node-<port>/, and answers serverstatus.
 * Start: java stubs/ColdFusionNode.java 8500
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ColdFusionNode {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Paths.get("node-" + port));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/centralconfigservlet", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String module = query.get("module");
            System.out.println(exchange.getRequestMethod() + " " + (module != null ? "module=" + module : "action=" + query.get("action"))
                    + " serverid=" + query.get("serverid") + " param1=" + query.get("param1"));
            if (module != null) {
                Files.write(folder.resolve(Paths.get(module).getFileName()), body);
            }
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in ColdFusion node listening on port " + port);
    }
}
