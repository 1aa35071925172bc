/*
 * Forwards each servlet request to the server picked by a fail-over cluster read from an XML file
 * at init, copying the method, path, query, headers and body, then copies the answer's status,
 * headers and body back. init must run before doFilter because it builds the cluster. One HTTP
 * client with a multi-threaded connection manager serves all requests, and destroy stops the
 * cluster's polling timer.
 */
package dalveza.esp.proxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.digester.Digester;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The proxy: every request goes on to the server the fail-over cluster picks, and its answer
 * (status, headers, body) comes back as the server sent it. The servers come from the
 * configuration file named by the init parameter {@value #CONF_FILE_PARAM}.
 */
public class EspProxyFilter implements Filter {

   private static Log log = LogFactory.getLog(EspProxyFilter.class);

   public static final String CONF_FILE_PARAM = "espProxyConfFile";

   /**
    * Static, so the filter initialised last sets the path that every caller of getEspProxyConfFile
    * sees.
    */
   private static File espProxyConfFile;

   private FailOverCluster cluster;
   /**
    * The multi-threaded connection manager lets concurrent doFilter calls share this single
    * client.
    */
   private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

   public static File getEspProxyConfFile() {
      return espProxyConfFile;
   }

   public void init(FilterConfig config) throws ServletException {
      espProxyConfFile = new File(config.getInitParameter(CONF_FILE_PARAM));
      cluster = new FailOverCluster();
      try {
         // Each config/server element calls addServer on the cluster pushed above, with its host
         // and directory attributes in that order.
         Digester digester = new Digester();
         digester.push(cluster);
         digester.addCallMethod("config/server", "addServer", 2);
         digester.addCallParam("config/server", 0, "host");
         digester.addCallParam("config/server", 1, "directory");
         digester.parse(espProxyConfFile);
      } catch (Exception e) {
         // Any failure to read or parse the file stops the filter from starting, instead of
         // leaving it with an empty cluster.
         throw new ServletException("Cannot read " + espProxyConfFile + ": " + e, e);
      }
   }

   public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
         throws IOException, ServletException {
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) res;
      EspProxyClusteredServer server = cluster.nextServer();

      // Only the request URI is appended here; the query string is set separately on the method.
      String url = server.getUrl() + request.getRequestURI();
      HttpMethod method = createMethod(request.getMethod(), url);
      method.setQueryString(request.getQueryString());
      // Redirects go back to the client as they came, instead of being followed here.
      method.setFollowRedirects(false);
      for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
         String name = (String) names.nextElement();
         // Host and Content-Length are left out because the client sets Host for the target
         // server, and the length comes with the request entity below.
         if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")) {
            for (Enumeration values = request.getHeaders(name); values.hasMoreElements();) {
               method.addRequestHeader(name, (String) values.nextElement());
            }
         }
      }
      // Only the entity-enclosing methods created here, POST and PUT, get the request stream,
      // passed on with its length and content type.
      if (method instanceof EntityEnclosingMethod) {
         ((EntityEnclosingMethod) method).setRequestEntity(new InputStreamRequestEntity(
               request.getInputStream(), request.getContentLength(), request.getContentType()));
      }
      try {
         int status = client.executeMethod(method);
         response.setStatus(status);
         Header[] headers = method.getResponseHeaders();
         Set copied = new HashSet();
         for (int i = 0; i < headers.length; i++) {
            String name = headers[i].getName();
            // Transfer-Encoding and Connection describe the hop from the server, so the container
            // sets its own values for the reply.
            if (name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection")) {
               continue;
            }
            // The first value of a header name, compared without case, replaces whatever the
            // response already held; later values of that name are added alongside.
            if (copied.add(name.toLowerCase())) {
               response.setHeader(name, headers[i].getValue());
            } else {
               response.addHeader(name, headers[i].getValue());
            }
         }
         InputStream in = method.getResponseBodyAsStream();
         if (in != null) {
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            // Worked case: a 20000-byte body goes out in writes of 8192, 8192 and 3616 bytes, and
            // a read of -1 ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
               out.write(buffer, 0, n);
            }
         }
      } catch (IOException e) {
         // A failed forward answers 502 Bad Gateway with the exception message.
         log.error("Forwarding to " + url + " failed: " + e.getMessage());
         response.sendError(HttpServletResponse.SC_BAD_GATEWAY, e.getMessage());
      } finally {
         // Releases the connection back to the shared manager whether forwarding succeeded or
         // failed.
         method.releaseConnection();
      }
   }

   /**
    * Any method name not listed, such as OPTIONS, is sent on as GET.
    */
   private static HttpMethod createMethod(String name, String url) {
      if (name.equals("POST")) {
         return new PostMethod(url);
      } else if (name.equals("PUT")) {
         return new PutMethod(url);
      } else if (name.equals("DELETE")) {
         return new DeleteMethod(url);
      } else if (name.equals("HEAD")) {
         return new HeadMethod(url);
      }
      return new GetMethod(url);
   }

   public void destroy() {
      cluster.stopPolling();
   }
}
