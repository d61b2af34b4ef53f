/*
 * Keeps the server's log level, environment list and health check interval in static fields, and
 * the node registry as a JSON array in a file under the lib folder. Every change reads the whole
 * array, edits it and writes it back inside static synchronized methods, so changes hold the class
 * lock one at a time. Nodes are found by their "host:port[/context]" text, compared without regard
 * to case. Their secret keys are stored encrypted by CentralConfigSecretCodec and decrypted again
 * whenever an entry is turned into a CCSClientNode.
 */
package coldfusion.centralconfig.server;

import coldfusion.centralconfig.CentralConfigSecretCodec;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the settings of the Central Config Server and the registry of its nodes,
 * which is kept in lib/ccs/nodes.properties as a JSON array.
 */
public class CentralConfigServerManager {

    public static String libFolder;
    public static String logLevel = "info";
    public static String environments = "development,staging,production";
    public static long nodesHealthCheckInterval = 60;

    public static String getLib() {
        return libFolder;
    }

    /**
     * Takes loglevel, environments and nodeshealthcheckinterval from server.properties, keeping the defaults for those not set.
     */
    public static void setProperties(Properties props) {
        logLevel = props.getProperty("loglevel", logLevel);
        environments = props.getProperty("environments", environments);
        // A value that is not a whole number throws NumberFormatException. By then the log level
        // and environments are already set, and the interval keeps its old value.
        nodesHealthCheckInterval = Long.parseLong(props.getProperty("nodeshealthcheckinterval", "" + nodesHealthCheckInterval));
    }

    public static synchronized void addNode(String ip, String port, String jee, String key, boolean sslEnabled) throws Exception {
        JsonObject node = new JsonObject();
        node.put("server", ip);
        // Parsing rejects a non-numeric port before anything is written. It also stores the number
        // in plain form, so "08500" is kept as "8500" and matches lookups of "host:8500".
        node.put("port", "" + Integer.parseInt(port));
        // A null context is stored as empty, and getServerWithPort then leaves it out of the
        // node's address.
        node.put("jeecontext", jee == null ? "" : jee);
        node.put("sslenabled", sslEnabled);
        node.put("ccssecretkey", CentralConfigSecretCodec.encrypt(key));
        node.put("enabled", true);
        // The entry is appended to the file's current array without a duplicate check, so callers
        // that must avoid doubles look the node up first.
        JsonArray nodes = readNodes();
        nodes.put(node);
        writeNodes(nodes);
    }

    /**
     * Registers a node discovered in the form "host:port:secretkey", unless it is registered already.
     */
    public static synchronized void addDiscoveredNode(String node) {
        String[] split = node.split(":");
        try {
            // The lookup uses "host:port" only, so a node registered with a context does not count
            // as this node.
            if (getClientNode(split[0] + ":" + split[1]) == null) {
                addNode(split[0], split[1], null, CentralConfigServerUtil.getSecretkey(node), false);
            }
        } catch (Exception e) {
            // Failures from parsing, encryption or the file are logged and not passed to the
            // caller.
            CentralConfigServerUtil.logError(e);
        }
    }

    /**
     * @param node "host:port[/context]"
     * @return the registered node, enabled or not, or null.
     */
    public static CCSClientNode getClientNode(String node) {
        JsonArray nodes = readNodes();
        // The file is read again on each call, so the answer reflects changes made through the
        // other methods.
        int index = indexOf(nodes, node);
        return index < 0 ? null : toClientNode(nodes.getJsonObject(index));
    }

    /**
     * @param includeDisabled false for the enabled nodes only.
     */
    public static CCSClientNode[] getNodes(boolean includeDisabled) {
        List<CCSClientNode> clientNodes = new ArrayList<>();
        JsonArray nodes = readNodes();
        for (int i = 0; i < nodes.length(); i++) {
            JsonObject node = nodes.getJsonObject(i);
            // Entries without an enabled flag count as enabled.
            if (includeDisabled || node.optBoolean("enabled", true)) {
                clientNodes.add(toClientNode(node));
            }
        }
        return clientNodes.toArray(new CCSClientNode[0]);
    }

    /**
     * @return "host:port[/context]" of each registered node.
     */
    public static Set<String> getNodesIPAndPort() {
        Set<String> nodes = new TreeSet<>();
        for (CCSClientNode clientNode : getNodes(true)) {
            nodes.add(clientNode.getServerWithPort());
        }
        return nodes;
    }

    public static void enableNode(String node, String user, String password, boolean sslEnabled) {
        setEnabled(node, true);
    }

    public static void disableNode(String node, String user, String password, boolean sslEnabled) {
        setEnabled(node, false);
    }

    public static synchronized void deleteNode(String node, String user, String password, boolean sslEnabled) {
        JsonArray nodes = readNodes();
        nodes.remove(indexOf(nodes, node));
        writeNodes(nodes);
    }

    private static synchronized void setEnabled(String node, boolean enabled) {
        JsonArray nodes = readNodes();
        nodes.getJsonObject(indexOf(nodes, node)).put("enabled", enabled);
        writeNodes(nodes);
    }

    private static int indexOf(JsonArray nodes, String node) {
        for (int i = 0; i < nodes.length(); i++) {
            if (toClientNode(nodes.getJsonObject(i)).getServerWithPort().equalsIgnoreCase(node)) {
                return i;
            }
        }
        return -1;
    }

    private static CCSClientNode toClientNode(JsonObject node) {
        CCSClientNode clientNode = new CCSClientNode();
        clientNode.setServer(node.getString("server"));
        clientNode.setPort(Integer.parseInt(node.getString("port")));
        clientNode.setJeeContext(node.optString("jeecontext", ""));
        clientNode.setSslEnabled(node.optBoolean("sslenabled"));
        // The secret is null when the stored value cannot be decrypted with the current key file.
        clientNode.setSecretKey(CentralConfigSecretCodec.decrypt(node.getString("ccssecretkey")));
        return clientNode;
    }

    private static File nodesFile() {
        return new File(getLib() + File.separator + CentralConfigServerConstants.CONFIG_FOLDER + File.separator + "nodes.properties");
    }

    private static JsonArray readNodes() {
        try {
            String nodes = nodesFile().exists() ? new String(Files.readAllBytes(nodesFile().toPath())) : "";
            // A missing file and an empty file both give an empty registry.
            return nodes.isEmpty() ? new JsonArray() : new JsonArray(nodes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeNodes(JsonArray nodes) {
        try {
            // The whole file is replaced with the array's JSON. Both reading and writing use the
            // platform's default charset.
            Files.write(nodesFile().toPath(), nodes.toString().getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
