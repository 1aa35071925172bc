package dalveza.esp.proxy;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.digester.Digester;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FailOverCluster extends EspProxyClusterContainer {
  
   /* commons-logging log */
   private static Log log = LogFactory.getLog(FailOverCluster.class);
   
   protected static final int SERVER_MAX = 2;
   public static final String PRIMARY = "PRIMARY";
   public static final String BACKUP = "BACKUP";
   
   private int numberOfServers = 0;
   private String primaryServerId;
   private String secondaryServerId;
   private String activeServerId;
   
   private static final String STATUS_RESOURCE = "CoreServiceLifecycleServlet";
   /**
    * Static, so only the first instance to register servers sets these domains; later instances
    * never overwrite them.
    */
   private static String primaryDomain = null;
   private static String backupDomain = null;
   
   private void parseConfigurationsFromFile() {
      
      try {
         Digester digester = new Digester();
         digester.setUseContextClassLoader(true);
         digester.push(this);
         
         // Runs once the second server is added, calling resetPollingTime(String) with the
         // pollingTime attribute of config/esp-proxy.
         digester.addCallMethod("config/esp-proxy", "resetPollingTime", 1);
         digester.addCallParam("config/esp-proxy", 0,  "pollingTime");
               
         digester.parse(EspProxyFilter.getEspProxyConfFile());
      } catch (Exception e) {
         log.error("ERROR while trying to parse and reset polling time " + e.getMessage());
      }
   }
   
   
   @Override
   protected EspProxyClusteredServer createNewServer(String hostName, String directory) {
      /**
       * The user has an option to enter either an IP Address or Domain Name 
       * In addition the directory to hit (status servlet)
       * If the user enters more than 2 servers, the extra ones are rejected
       */
      if (numberOfServers == SERVER_MAX) {
         log.error("The maximum number of Universal Type Servers you can add is " +
               SERVER_MAX + ".  Please revise the xml configuration.");
         return null;
      }
      
      // The host name doubles as the server id, so two entries with the same host share one id.
      String serverId = hostName;
      EspProxyClusteredServer server = new EspProxyClusteredServer(hostName, directory, serverId);
      
      // Only the first two entries get roles; a third is rejected above and returns null.
      if ( (null == primaryServerId) && (0 == numberOfServers) ) {
         //first entry in the xml is the One
         primaryServerId = serverId;
         if (primaryDomain == null) {
            primaryDomain = hostName;
         }
      } else if ( (null == secondaryServerId) && (1 == numberOfServers) ) {
         //secondary entry in the xml is the other
         secondaryServerId = serverId;
         if (backupDomain == null) {
            backupDomain = hostName;
         }
      }
   
      //increment count
      numberOfServers++;
      
      //intercept two being entered and start the polling time
      if (numberOfServers == SERVER_MAX) {
         //look up and set polling time
         parseConfigurationsFromFile();
      }
      
      log.debug("Created new server(" + hostName + ", " + directory + ")");
      return server;
   }
   
   /**
    * Overriding the getNextServer as it is required for using this implementation
    * of FailOverCluster - Primary/Backup fail over redundancy clustering
    */
   @Override
   protected EspProxyClusteredServer getNextServer(boolean loginfo) {
      EspProxyClusteredServer result = null;
      final EspProxyClusteredServer primaryServer = (EspProxyClusteredServer) servers
               .get(primaryServerId);
      /**
       * TBD: Need some sort of indication that the servlet on this
       * server is ok How do we know? Big question
       */
      if (null == activeServerId) {
         // With no active server yet, the backup is told to stand by and the primary is notified,
         // even before its online state is checked.
         notifyServer(secondaryServerId, false);
         notifyServer(primaryServerId, true);
      }
      
      if (primaryServer.online()) {
         //This notifies only when the primary server goes down and 
         //comes back up again
         if (primaryServerId.equals(activeServerId)) {
            if (loginfo) {
               log.info("PRIMARY Universal Type Server still active.");
            }
         } else {
            // The backup is told to stand by before the primary is promoted, so both are never
            // told to be primary at once.
            notifyServer(secondaryServerId, false);
            notifyServer(primaryServerId, true);
         }
         result = primaryServer;
      } else {
         final EspProxyClusteredServer secondaryServer = (EspProxyClusteredServer) servers
               .get(secondaryServerId);
         if (null != secondaryServer && secondaryServer.online()) {
            //notify backup as active if primary online check fails
            if (secondaryServerId.equals(activeServerId)) {
               if (loginfo) {
                  log.info("PRIMARY still down, BACKUP Universal Type Server is active.");
               }
            } else {
               notifyServer(secondaryServerId, true);
            }
            result = secondaryServer;
         } else {
            // TBD: Decide what action to take if both servers are offline
            activeServerId = null;
            result = primaryServer;
         }
      }
      
      log.debug("Returning " + result.getServerId());
      return result;
   }
   
   public void resetPollingTime(final String polltime) {
      log.info("Resetting polling time to: " + polltime);
      
      // A non-numeric value throws NumberFormatException; when called through the digester it is
      // caught and logged in parseConfigurationsFromFile.
      resetPollingTime(Long.parseLong(polltime));
   }
   
   /**
    * This method sends the HTTP get with the following query string
    * ?status=primary OR ?status=backup
    * 
    * @param serverId
    * @param primary
    */
   private final void notifyServer(String serverId, boolean primary) {
      // A configuration with one server has no backup to notify.
      if (null == serverId) {
         return;
      }
      // The connection is closed when it is released, so no socket stays open after the call.
      HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
      
      //Create the target URL
      GetMethod m = new GetMethod(getUpdatePostUrlForServerId(serverId));
      
      if (primary) {
         m.setQueryString("status=primary");
      } else {
         m.setQueryString("status=backup");
      }
      
      boolean success = true;
      try {
         int code = client.executeMethod(m);
         // Any status other than 200, including redirects, counts as a failed notification.
         if (HttpServletResponse.SC_OK != code) {
            log.debug("notifcation failed: " + code);
            success = false;
         }           
      } catch (HttpException e) {
         log.error("Fatal protocol violation: " + e.getMessage());
         success = false;
      } catch (IOException e) {
         log.error("Fatal transport error: " + e.getMessage());
         success = false;
      } finally {
         m.releaseConnection();
      }

      if (primary && success) {
         // Only a successful primary notification changes the active server; on failure it stays
         // as it was, so the next call retries the notification.
         activeServerId = serverId;
         log.info(getServerRole(serverId) + " Universal Type Server is currently active.");
      } else if (success) {
         log.info(getServerRole(serverId) + " Universal Type Server is ready when needed.");
      }
  }
   
  private String getUpdatePostUrlForServerId(String serverId) {
      EspProxyClusteredServer targetServer = (EspProxyClusteredServer) servers.get(serverId);
      return new StringBuilder("http://").append(targetServer.getDomainName()).append("/").append(STATUS_RESOURCE).toString();
  }
   
  
  public static String getPrimaryServerDomain() {
     return primaryDomain;
  }
  
  public static String getBackupServerDomain() {
     return backupDomain;
  }
  
  public static String getServerRole(String serverdomain) {
     // Roles are matched by substring, so any id that does not contain the first configured host
     // name is reported as BACKUP.
     return serverdomain.contains(primaryDomain) ? PRIMARY : BACKUP;
  }
}
