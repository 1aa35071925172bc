package dalveza.esp.proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the servers behind the proxy by id, and polls the choice of the next server every polling
 * time so that a server going down or coming back is noticed between requests.
 */
public abstract class EspProxyClusterContainer {

   private static Log log = LogFactory.getLog(EspProxyClusterContainer.class);

   protected final Map servers = new HashMap();

   private Timer timer;

   protected abstract EspProxyClusteredServer createNewServer(String hostName, String directory);

   protected abstract EspProxyClusteredServer getNextServer(boolean loginfo);

   /** Adds a server; returns it, or null when the cluster refused it. */
   public synchronized EspProxyClusteredServer addServer(String hostName, String directory) {
      EspProxyClusteredServer server = createNewServer(hostName, directory);
      if (server != null) {
         servers.put(server.getServerId(), server);
      }
      return server;
   }

   /** The server the next request goes to. */
   public synchronized EspProxyClusteredServer nextServer() {
      return getNextServer(false);
   }

   /** (Re)starts polling every pollingTime milliseconds, the first poll one polling time from now. */
   public synchronized void resetPollingTime(long pollingTime) {
      stopPolling();
      timer = new Timer("esp-proxy-polling", true);
      timer.schedule(new TimerTask() {
         public void run() {
            try {
               synchronized (EspProxyClusterContainer.this) {
                  getNextServer(true);
               }
            } catch (RuntimeException e) {
               log.error("Polling failed: " + e);
            }
         }
      }, pollingTime, pollingTime);
   }

   public synchronized void stopPolling() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }
}
