/*
 * Stand-in for one of the two core servers behind the fail-over proxy: a small HTTP server that
 * answers /CoreServiceLifecycleServlet with 200 (remembering the status= it was told) and every
 * other path with its own name and the path.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CoreServerStandIn {

   private final String name;
   private final HttpServer server;
   private volatile String status;

   public CoreServerStandIn(String name, int port) throws IOException {
      this.name = name;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", this::handle);
   }

   public void start() {
      server.start();
   }

   public void stop() {
      server.stop(0);
   }

   public String getStatus() {
      return status;
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getQuery();
      String body;
      if (path.equals("/CoreServiceLifecycleServlet")) {
         if (query != null && query.startsWith("status=")) {
            status = query.substring("status=".length());
            System.out.println(name + " told status=" + status);
         }
         body = "OK";
      } else {
         body = name + " " + exchange.getRequestURI();
      }
      byte[] bytes = body.getBytes("UTF-8");
      exchange.getResponseHeaders().add("X-Served-By", name);
      exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
   }

   /** Usage: CoreServerStandIn name port */
   public static void main(String[] args) throws IOException {
      new CoreServerStandIn(args[0], Integer.parseInt(args[1])).start();
      System.out.println(args[0] + " listening on port " + args[1]);
   }
}
