/*
 * Runs a Javalin HTTP/HTTPS server that serves, stores and versions settings files for registered
 * nodes, started from a command-line front end. main installs the ANSI console, derives the lib
 * folder from CFUSION_HOME, then hands control to CCSCli in interactive or non-interactive mode.
 * initServer fixes the call order: startServer reads and validates lib/ccs/server.properties and
 * starts Javalin; then the shutdown hook, the routes, and a "ccsup" call to every node. Every
 * request first passes a filter that matches the claimed node, its source address and its secret
 * key. The static fields app, lib and status are shared state between these steps and the CLI.
 */
package coldfusion.centralconfig.server;

import coldfusion.centralconfig.server.cli.CCSCli;
import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import io.javalin.Javalin;
import io.javalin.community.ssl.SslPlugin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.fusesource.jansi.AnsiConsole;

public class CentralConfigServer {

    /**
     * Null until startServer runs; stopServer checks for that, but getCCSPort dereferences it
     * without a check.
     */
    private static Javalin app;


    /**
     * Filled by setLib from main; startServer builds the config path from it, so setLib must run
     * first or the path starts with an empty folder.
     */
    private static String lib = "";
    /**
     * Captured once at class initialisation, so the startup banner shows class-load time.
     */
    private static LocalDateTime currentDateTime = LocalDateTime.now();
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds "started" or "stopped"; set by startServer and stopServer and read through getStatus.
     */
    private static String status = "stopped";

    private static Map<String,String> cachedValidHosts = new HashMap<>();

    public static void main(String[] args) throws Exception {

        System.out.print("starting ccs..."+currentDateTime.format(formatter));
        System.out.println();
        // Wraps System.out so ANSI colour codes from the CLI render; the matching systemUninstall
        // runs only after the CLI call returns normally.
        AnsiConsole.systemInstall();
        setLib();

        // check if it is non interactive mode or interactive mode
        if( args!=null && args.length > 0 ) {
            // Any argument at all selects non-interactive mode, and the full argument array is
            // passed through.
            CCSCli.nonInteractiveMode(args);
        } else {
            CCSCli.interactiveMode();
        }

        AnsiConsole.systemUninstall();
    }


    /**
     * Returns port on which Central Config Server is running.
     * @return http/https port of the running server.
     */
    public static int getCCSPort() {
        return app.port();
    }

    public static void initServer() throws Exception {
        // startServer must come first because the hook, the routes and the broadcast all rely on
        // app and the loaded properties.
        startServer();
        addShutDownHook();
        subscribeToEndpoints();
        // Nodes are told the server is up only after the routes exist.
        broadcastUpDownMessage(true);
    }

    /**
     * Sends a GET to each node's refresh servlet, with action "ccsup" when up is true and
     * "ccsdown" otherwise.
     */
    private static void broadcastUpDownMessage(boolean up) {

        try{
            String action="ccsup";
            if(!up) {
                action = "ccsdown";
            }
            JsonArray nodes = CentralConfigServerUtil.getNodes();
            for(int i = 0 ; i < nodes.length() ; i++){
                JsonObject jobj = nodes.getJsonObject(i);
                String sk= jobj.getString("ccssecretkey");
                String server = jobj.getString("server");
                String port = jobj.getString("port");
                String jee = jobj.getString("jeecontext");
                String address =  CentralConfigServerUtil.getAddress(server,jee,port);
                String protocol = CentralConfigServerUtil.getProtocol(jobj);
                // Example: going down, each node gets protocol + address +
                // "/centralconfigservlet?action=ccsdown&secretkey=" followed by that node's own
                // key.
                String url = protocol+address+"/"+CentralConfigServerConstants.REFRESH_CONTEXT+"?action="+action+"&secretkey="+sk;
                CentralConfigServerUtil.makeGet(url);
            }
        }catch (Exception e){
            CentralConfigServerUtil.logError(e);
        }
    }

    // Constant-time comparison via MessageDigest.isEqual. Returns false if
    // either value is null or empty.
    private static boolean constantTimeEquals(String a, String b) {
        // Because an empty stored key is rejected, a node registered with an empty key can never
        // pass, even when the caller sends an empty key.
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the full arrays, so the time taken does not depend on
        // where the first differing byte is; arrays of different lengths are unequal.
        return MessageDigest.isEqual(aBytes, bBytes);
    }

    /**
     * Looks up, in the internal client list, the node the caller is claiming to
     * be. Claim is made by the {@code hostname} and optional {@code context} and
     * {@code hostport} query params. Any caller can provide arbitrary values, but
     * only a matching registered node produces a non-null return.
     */
    private static CCSClientNode resolveClaimedNode(Context ctx) {
        String ip = ctx.queryParam("hostname");
        // Without hostname there is no claim to check, and the filter answers "notregistered".
        if (ip == null) {
            return null;
        }
        String context = ctx.queryParam("context");

        CCSClientNode cnode = new CCSClientNode();
        if (context != null && context.length() > 0) {
            cnode.setJeeContext(context);
        }
        cnode.setServer(ip);

        String portStr = ctx.queryParam("hostport");
        // Port stays 0 when hostport is absent or empty; a non-numeric value rejects the claim
        // outright.
        int port = 0;
        if (portStr != null && portStr.length() > 0) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // A hostname containing ':' (an IPv6 literal, for example) gets no port, so the match
        // depends on how getServerWithPort renders a bare server.
        if (!ip.contains(":")) {
            cnode.setPort(port);
        }

        CCSClientNode[] nodes = CentralConfigServerManager.getNodes(false);
        // The first node whose server-with-port string matches is returned, so duplicate
        // registrations resolve to the earliest one in the list.
        for (CCSClientNode node : nodes) {
            if (node.getServerWithPort().equals(cnode.getServerWithPort())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Confirms the request actually originated from the claimed node's host by
     * comparing the resolved address of the node's server with the resolved
     * address of the caller.
     */
    private static boolean sourceMatchesNode(Context ctx, CCSClientNode node) {
        try {
            // Both sides are resolved, so a node registered by name matches a caller whose IP
            // equals the first address that name resolves to; a host with several addresses
            // matches only on that first one.
            String expectedAddr = InetAddress.getByName(node.getServer()).getHostAddress();
            String actualAddr = InetAddress.getByName(ctx.ip()).getHostAddress();
            return expectedAddr.equals(actualAddr);
        } catch (UnknownHostException e) {
            CentralConfigServerUtil.logError(e);
            return false;
        }
    }

    private static void setLib() {
        // The environment variable wins over the system property; if neither is set, home is null
        // and the folder becomes "null" + separator + "lib".
        String home = System.getenv().get("CFUSION_HOME");
        if (null == home) {
            home = System.getProperty("CFUSION_HOME");
        }
        String lib = home + File.separator + "lib";
        // The same folder is handed to CentralConfigServerManager so both classes read from one
        // place.
        CentralConfigServerManager.libFolder = lib;
        CentralConfigServer.lib = lib;
    }

    private static void subscribeToEndpoints() {
        /*
         * Before each endpoint below receives a request, this filter checks that the
         * caller is a registered node and that its secret key matches; rejects with 403 otherwise.
         */
        app.before(ctx -> {
            CCSClientNode node = resolveClaimedNode(ctx);
            // An unknown node and a source-address mismatch both give the same "notregistered"
            // reply.
            if (node == null || !sourceMatchesNode(ctx, node)) {
                throw new ForbiddenResponse("notregistered");
            }
            String key = ctx.queryParam("secretkey");
            // The key is checked only after the node is known, against that node's own stored key.
            if (!constantTimeEquals(key, node.getSecretKey())) {
                throw new ForbiddenResponse("invalidkey");
            }
        });



        // Infra call: Listen on relative path "neo/{server}/{profile}/{version}/{filename}"<br/>
        // Will return the file data corresponding to the path parameters.<br/>
        app.get("/neo/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}/{filename}",
                ctx -> ctx.result(CentralConfigServerUtil.fetchCFSettingFile(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE), ctx.pathParam(CentralConfigServerConstants.VERSION), ctx.pathParam("filename"))));

        // Rest call: Listen on relative path "versions/{server}/{profile}"<br/>
        // Will return the version changes for the path parameters.<br/>
        app.get("/versions/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}", ctx -> ctx.result(CentralConfigServerUtil.getVersionChanges(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE)).toString()));

        // Rest call: Listen on relative path "versions/{server}/{profile}/{version}"<br/>
        // Will delete the specified version.<br/>
        app.delete("/versions/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}", ctx -> {
            // The reply is "OK" whenever deleteVersion returns without throwing.
            CentralConfigServerUtil.deleteVersion(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE), ctx.pathParam(CentralConfigServerConstants.VERSION));
            ctx.result("OK");
        });

        // Rest call: Listen on relative path "action/{server}/{profile}"<br/>
        // Will perform the requested action.<br/>
        // Also needs query params serverid and action, and form param data<br/>
        app.post("/action/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}",
                ctx -> ctx.result(CentralConfigServerUtil.doAction(ctx.pathParam(CentralConfigServerConstants.SERVER),
                                                                   ctx.pathParam(CentralConfigServerConstants.PROFILE),
                                                                   Integer.parseInt(ctx.queryParam("serverid")),
                                                                   ctx.queryParam("action"),
                                                                   ctx.formParam("data"))));

        // Rest call: Listen on relative path "health/..."<br/>
        app.get("/health/", ctx -> ctx.result("OK"));
        // The body is whatever getDownNodes returns.
        app.get("/health/nodes", ctx -> ctx.result(CentralConfigServerUtil.getDownNodes()));

        // Rest Call : Listen on path "latestversion/..."<br/>
        app.post("/latestversion/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}", ctx -> ctx.result(CentralConfigServerUtil.getLatestVersion(ctx.pathParam(CentralConfigServerConstants.SERVER), ctx.pathParam(CentralConfigServerConstants.PROFILE))));

        // Rest Call : Listen on path "/env/versions/{server}/"<br/>
        app.get("/env/versions/{" + CentralConfigServerConstants.SERVER + "}", ctx -> ctx.result(CentralConfigServerUtil.getEnvVersions(ctx.pathParam(CentralConfigServerConstants.SERVER)) ));

        // Rest call: Listen on relative path "neo/{server}/{profile}/{loadprofile}/{version}/{filename}"<br/>
        // Will store the file data corresponding to the path parameters, along with username, key, value, oldvalue, etc.<br/>
        app.post("/neo/{" + CentralConfigServerConstants.SERVER + "}/{" + CentralConfigServerConstants.PROFILE + "}/{" + CentralConfigServerConstants.LOADPROFILE + "}/{" + CentralConfigServerConstants.VERSION + "}/{filename}", ctx -> {
            // Path parameters name the target file, data/value/oldvalue come from the form body
            // and the rest from the query string; the version string returned is sent back as the
            // response.
            String version = CentralConfigServerUtil.storeCFSettingFile(ctx.pathParam(CentralConfigServerConstants.SERVER),
                                                                        ctx.pathParam(CentralConfigServerConstants.PROFILE),
                                                                        ctx.pathParam(CentralConfigServerConstants.LOADPROFILE),
                                                                        ctx.pathParam(CentralConfigServerConstants.VERSION),
                                                                        ctx.pathParam("filename"),
                                                                        ctx.formParam("data"),
                                                                        Integer.parseInt(ctx.queryParam("serverid")),
                                                                        ctx.queryParam("username"),
                                                                        ctx.queryParam("key"),
                                                                        ctx.formParam("value"),
                                                                        ctx.formParam("oldvalue"),
                                                                        ctx.queryParam("carmigrationstarted"));

            ctx.result(version);
        });

    }

    private static void addShutDownHook() {
        // On Ctrl-C or kill signal shutdown server gracefully.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopServer()));
    }

    public static void stopServer(){
        if(app == null){
            // The message text comes from CCSCli's resource bundle.
            throw new IllegalStateException(RB.getString(CCSCli.class,"CCSCli.server.notrunning"));
        }
        // The shared server flag is cleared before Javalin stops, and nodes get "ccsdown" only
        // after the stop.
        CentralConfigServerUtil.setServerStatus(false);
        app.stop();
        status="stopped";
        broadcastUpDownMessage(false);
    }

    /**
     * Collects every failing rule into one message and throws a single Exception; missing port or
     * httpsport keys make parseInt throw before any rule is checked.
     */
    public static void validateProps(Properties _props) throws Exception {
        StringBuffer errorMsg= new StringBuffer("");
        boolean enablehttpport = Boolean.parseBoolean((String) _props.get("enablehttpport"));
        int insecurePort = Integer.parseInt((String) _props.get("port"));
        boolean enablehttpsport = Boolean.parseBoolean((String) _props.get("enablehttpsport"));
        int securePort = Integer.parseInt((String) _props.get("httpsport"));
        String keystoreFromPath = (String) _props.get("sslkeystorepath");
        String keystorePass = (String) _props.get("sslkeystorepass");
        if(enablehttpport && insecurePort == 0){
            errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.httpportinvalid"));
        }
        // HTTPS needs a non-zero port, a keystore path that parses as a path and a non-empty
        // password.
        if(enablehttpsport && ((securePort == 0) || (!isValidPath(keystoreFromPath)) || keystorePass.isEmpty())){
            errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.httpsparamsinvalid"));
        }
        if(!enablehttpport && !enablehttpsport){
            errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.atleastoneprotocol"));
        }
        // Example: both protocols enabled with port=8500 and httpsport=8500 adds the
        // "bothportsame" message.
        if(enablehttpport && enablehttpsport && insecurePort == securePort){
            errorMsg.append(RB.getString(CCSCli.class,"CCSCli.props.error.bothportsame"));
        }
        // Errors are appended without a separator, so several failures run together in one string.
        if(!errorMsg.isEmpty()){
            throw new Exception(errorMsg.toString());
        }
    }

    private static boolean isValidPath(String path){
        try {
            // Paths.get only checks path syntax, not that the file exists; a null path is caught
            // and reported as invalid.
            Paths.get(path);
        } catch (InvalidPathException | NullPointerException ex) {
            return false;
        }
        return true;
    }

    public static String getStatus() {
        return status;
    }

    private static void startServer() throws Exception {

        // Resolves to <lib>/ccs/server.properties.
        String configFile = lib+File.separator+CentralConfigServerConstants.CONFIG_FOLDER+File.separator+"server.properties";

        DataInputStream ds = new DataInputStream(new FileInputStream(configFile));
        Properties _props = new Properties();
        try {
            // A read error is printed and startup continues with whatever was loaded; validation
            // then decides whether to proceed.
            _props.load(ds);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The properties reach the manager before validation, so it holds them even if
        // validateProps throws.
        CentralConfigServerManager.setProperties(_props);

        validateProps(_props);

        SslPlugin plugin = new SslPlugin(config -> {
            config.insecure = Boolean.parseBoolean((String) _props.get("enablehttpport"));
            config.insecurePort = Integer.parseInt((String) _props.get("port"));
            config.secure = Boolean.parseBoolean((String) _props.get("enablehttpsport"));
            config.securePort = Integer.parseInt((String) _props.get("httpsport"));
            // Turns off the plugin's check that a request's SNI host name matches the certificate.
            config.sniHostCheck = false;

            if (config.secure) {
                // The keystore is loaded only when HTTPS is enabled, so HTTP-only setups need no
                // keystore entries.
                config.keystoreFromPath((String) _props.get("sslkeystorepath"), (String) _props.get("sslkeystorepass"));
            }
        });

        // No port is passed to start(), so the listeners are those set up by the SSL plugin.
        app = Javalin.create(javalinConfig -> javalinConfig.registerPlugin(plugin)).start();
            CentralConfigServerUtil.setServerStatus(true);
            status = "started";

    }
}
