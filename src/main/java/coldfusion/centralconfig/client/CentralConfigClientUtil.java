package coldfusion.centralconfig.client;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class CentralConfigClientUtil {

    /**
     * The ColdFusion settings files that a version holds. Their release copies stand in CFUSION_HOME/lib,
     * but for jvm.config in CFUSION_HOME/bin and quartz.properties in CFUSION_HOME/lib/quartz.
     */
    public static final String[] cfSettingsFiles = {"neo-runtime.xml", "neo-security.xml", "neo-datasource.xml", "neo-mail.xml",
            "jvm.config", "quartz.properties"};

    /**
     * @return a client for the calls to the nodes; https nodes are trusted through the JVM's trust store (javax.net.ssl.*).
     */
    public static CloseableHttpClient getHttpClient() {
        // Proxy and javax.net.ssl settings come from JVM system properties. Each call builds a new
        // client, which the caller owns and closes.
        return HttpClients.createSystem();
    }
}
