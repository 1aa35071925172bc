package dalveza.esp.proxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import junit.framework.TestCase;

import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Dispatcher;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.mortbay.jetty.servlet.WebApplicationHandler;

import stubs.CoreServerStandIn;

/** Fail-over through the proxy's filter, wired as its web.xml wires it, in Jetty 5. */
public class EspProxyFilterTest extends TestCase {

   /**
    * Written as pollingTime into the config. After stopping or restarting a server the tests sleep
    * 2 × 300 = 600 ms, so that a poll at this interval falls inside the wait.
    */
   private static final long POLLING_TIME = 300;

   private int primaryPort, backupPort, thirdPort, proxyPort;
   private CoreServerStandIn primary, backup, third;
   private Server proxy;

   protected void setUp() throws Exception {
      primaryPort = freePort();
      backupPort = freePort();
      thirdPort = freePort();
      proxyPort = freePort();
      primary = startServer("primary", primaryPort);
      backup = startServer("backup", backupPort);
      third = startServer("third", thirdPort);

      File conf = File.createTempFile("esp-proxy", ".xml");
      conf.deleteOnExit();
      FileWriter out = new FileWriter(conf);
      // The server elements go in the order primary, backup, third, and the tests expect the first
      // two to be sent the roles primary and backup.
      out.write("<config><esp-proxy pollingTime=\"" + POLLING_TIME + "\"/>"
            + server(primaryPort) + server(backupPort) + server(thirdPort) + "</config>");
      out.close();

      proxy = new Server();
      SocketListener listener = new SocketListener();
      listener.setPort(proxyPort);
      proxy.addListener(listener);
      ServletHttpContext context = (ServletHttpContext) proxy.getContext("/");
      WebApplicationHandler handler = new WebApplicationHandler();
      FilterHolder filter = handler.defineFilter("EspProxyFilter", EspProxyFilter.class.getName());
      // The filter finds its config through this init parameter, so the temporary file must exist
      // before proxy.start().
      filter.setInitParameter(EspProxyFilter.CONF_FILE_PARAM, conf.getPath());
      handler.addFilterPathMapping("/*", "EspProxyFilter", Dispatcher.__DEFAULT);
      handler.addServlet("default", "/", "org.mortbay.jetty.servlet.Default");
      context.addHandler(handler);
      proxy.start();
   }

   protected void tearDown() throws Exception {
      proxy.stop();
      primary.stop();
      backup.stop();
      third.stop();
   }

   public void testFailOverAndBack() throws Exception {
      // Only creates the connection; the request goes out at getResponseCode.
      HttpURLConnection c = get("/some/page?x=1");
      assertEquals(200, c.getResponseCode());
      assertEquals("primary", c.getHeaderField("X-Served-By"));
      assertEquals("primary /some/page?x=1", body(c));
      assertEquals("primary", primary.getStatus());
      assertEquals("backup", backup.getStatus());

      primary.stop();
      Thread.sleep(2 * POLLING_TIME);
      // No request is made after the stop, so only a poll can have sent the backup its new status.
      assertEquals("the poll promotes the backup", "primary", backup.getStatus());
      assertEquals("backup /next", body(get("/next")));

      primary = startServer("primary", primaryPort);
      Thread.sleep(2 * POLLING_TIME);
      assertEquals("primary", primary.getStatus());
      assertEquals("backup", backup.getStatus());
      assertEquals("primary /again", body(get("/again")));
      // Null means the third server was never sent any status, although it is listed in the
      // config.
      assertNull("the third server is refused", third.getStatus());
   }

   public void testBothServersDown() throws Exception {
      assertEquals(200, get("/").getResponseCode());
      primary.stop();
      backup.stop();
      assertEquals(HttpURLConnection.HTTP_BAD_GATEWAY, get("/").getResponseCode());
      backup = startServer("backup", backupPort);
      // There is no sleep after the restart, so the test expects the request itself, not a poll,
      // to make the backup serve and to send it the primary status.
      assertEquals("backup /", body(get("/")));
      assertEquals("primary", backup.getStatus());
   }

   private static String server(int port) {
      return "<server host=\"127.0.0.1:" + port + "\" directory=\"CoreServiceLifecycleServlet\"/>";
   }

   private static CoreServerStandIn startServer(String name, int port) throws IOException {
      CoreServerStandIn server = new CoreServerStandIn(name, port);
      server.start();
      return server;
   }

   /**
    * Binds port 0 so the system picks a free port, then closes the socket so a server can bind
    * that port.
    */
   private static int freePort() throws IOException {
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      return port;
   }

   private HttpURLConnection get(String path) throws IOException {
      return (HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort + path).openConnection();
   }

   private static String body(HttpURLConnection c) throws IOException {
      InputStream in = c.getInputStream();
      // The \A delimiter makes next() return the whole stream as one token. getInputStream throws
      // for an error status, and an empty body makes next() throw NoSuchElementException.
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
   }
}
