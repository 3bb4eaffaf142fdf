/*
 * Stand-in for the host application's servlet container: Jetty runs src/main/webapp (its
 * WEB-INF/web.xml) at the root context. The host's one start-up step for the KMS module owner is
 * done here: the setting kms.module.refreshtoken, when set, becomes the module's refresh token.
 *
 * Start: java host.WebServer <port> [webapp folder, default src/main/webapp]
 */
package host;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.AgentConfiguration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {

    public static Server start(int port, String webapp) throws Exception {
        String moduleRefreshToken = Configuration.getString("kms.module.refreshtoken");
        if (moduleRefreshToken != null) {
            AgentConfiguration.setKMSModuleRefreshToken(moduleRefreshToken);
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(webapp, "/");
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "src/main/webapp");
        System.out.println("Web application on " + server.getURI());
        server.join();
    }
}
