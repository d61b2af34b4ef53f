package coldfusion.centralconfig.server;

/**
 * A ColdFusion server (node) registered with the Central Config Server.
 */
public class CCSClientNode {

    private String server;
    private int port;
    private String jeeContext;
    /**
     * This holds the decrypted key, which is null when the stored value could not be decrypted.
     */
    private String secretKey;
    private boolean sslEnabled;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setJeeContext(String jeeContext) {
        this.jeeContext = jeeContext;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /**
     * @return "host:port[/context]", without the port when it is 0 and without an empty context.
     */
    public String getServerWithPort() {
        // This value is the identity used for registry lookups. For example, "h", 8500, "cf" gives
        // "h:8500/cf", while port 0 with no context gives "h".
        String address = port == 0 ? server : server + ":" + port;
        return (jeeContext == null || jeeContext.isEmpty()) ? address : address + "/" + jeeContext;
    }
}
