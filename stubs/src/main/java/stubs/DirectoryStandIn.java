/*
 * Stand-in for a directory service (LDAP) for a manual run: UnboundID's in-memory directory,
 * loaded from an LDIF file, listening on 127.0.0.1.
 * Usage: DirectoryStandIn <ldif file> <port> <base DN> [<bind DN> <bind password>]
 */
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class DirectoryStandIn {

   public static void main(String[] args) throws Exception {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(args[2]);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"),
            Integer.parseInt(args[1]), null));
      config.setSchema(null);
      if (args.length > 4) {
         config.addAdditionalBindCredentials(args[3], args[4]);
      }
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      server.importFromLDIF(true, args[0]);
      server.startListening();
      System.out.println("directory " + args[2] + " listening on ldap://127.0.0.1:" + args[1]);
   }
}
