package dalveza.esp.proxy;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * One server behind the proxy: its host (name or address, with the port), the directory of its
 * status servlet, and the id the cluster keeps it under.
 */
public class EspProxyClusteredServer {

   private static final int TIMEOUT = 3000;

   private final String domainName;
   private final String directory;
   private final String serverId;

   public EspProxyClusteredServer(String domainName, String directory, String serverId) {
      this.domainName = domainName;
      this.directory = directory;
      this.serverId = serverId;
   }

   public String getDomainName() {
      return domainName;
   }

   public String getServerId() {
      return serverId;
   }

   /** The base address requests are forwarded to. */
   public String getUrl() {
      return "http://" + domainName;
   }

   /** True when the server's status servlet answers 200. */
   public boolean online() {
      // The connection is closed when it is released, so no socket stays open after the call.
      HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
      client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
      client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
      GetMethod m = new GetMethod(getUrl() + "/" + directory);
      try {
         return client.executeMethod(m) == HttpServletResponse.SC_OK;
      } catch (IOException e) {
         return false;
      } finally {
         m.releaseConnection();
      }
   }
}
